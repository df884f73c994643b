/*
 * Runs the form of a final settlement bill for an incoming contract. Choosing a contract clears
 * the bill and copies in the contract's rate, amounts, flags and project. It then builds one card
 * row per signed listing model, each holding a tree of listing rows whose settle amounts are split
 * into tax and excluding-tax parts and summed up to their parents. Editing a settle amount moves
 * the difference into the parent row, then re-totals every card from its leaves and the header
 * from the cards. Opening a saved bill resets its rate to the contract's latest rate and saves it
 * at once.
 */
package kd.pmgt.pmct.formplugin.contsettle;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.TreeSubEntryGrid;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pmgt.pmbs.business.helper.ContractHelper;
import kd.pmgt.pmbs.business.helper.ProjectHelper;
import kd.pmgt.pmbs.business.utils.ContractTypeUtils;
import kd.pmgt.pmbs.common.enums.PayDirectionEnum;
import kd.pmgt.pmbs.common.utils.DetailBillUtils;
import kd.pmgt.pmct.formplugin.base.AbstractPmctBillPlugin;

/**
 * Registers itself as the F7 select listener of the contract field, so beforeF7Select below runs
 * whenever that picker opens.
 */
public class InFinalSettleBillPlugin extends AbstractPmctBillPlugin implements BeforeF7SelectListener {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit contract = (BasedataEdit) this.getView().getControl("contract");
        if (null != contract) {
            contract.addBeforeF7SelectListener(this);
            // Opening the chosen contract shows it as a pmct_incontract bill built by
            // DetailBillUtils from its primary key.
            contract.addBeforeF7ViewDetailListener(beforeF7ViewDetailEvent -> {
                beforeF7ViewDetailEvent.setCancel(true);
                this.getView().showForm(DetailBillUtils.viewDetail("pmct_incontract", beforeF7ViewDetailEvent.getPkId()));
            });
        }
        BasedataEdit project = (BasedataEdit) this.getView().getControl("project");
        project.addBeforeF7ViewDetailListener(beforeF7ViewDetailEvent -> {
            beforeF7ViewDetailEvent.setCancel(true);
            this.getView().showForm(ProjectHelper.getProjectDetailShowParameter(beforeF7ViewDetailEvent.getPkId()));
        });
    }

    @Override
    public void afterCreateNewData(EventObject e){
        if (this.getModel().getValue("bizdate") == null){ // 业务日期默认当前日期
            this.getModel().setValue("bizdate", new Date());
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        DynamicObject contract = (DynamicObject) this.getModel().getValue("contract");
        if (contract == null) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"entryentity"});
        } else {
            QFilter filter = new QFilter("contract", "=", contract.getPkValue());
            // Only the number of rows this load returns decides whether the budget entry stays
            // visible.
            DynamicObject[] contBudgetInfo = BusinessDataServiceHelper.load("pmbs_contractbudget",
                    "contract, projectcurrency, contractcurrency, budgetitem, occupyamt, performamt," +
                            " contractsubmitamt, contractauditamt, settlesubmitamt, settleauditamt, payapplysubmitamt," +
                            " payapplyauditamt, actualsubmitamt, actualauditamt, occupyamtex, performamtex, " +
                            "contractsubmitamtex, contractauditamtex, settlesubmitamtex, settleauditamtex, payapplysubmitamtex," +
                            " payapplyauditamtex, actualsubmitamtex, actualauditamtex", new QFilter[]{filter});
            if (contBudgetInfo.length <= 0){ // 没有预算数据，则隐藏
                this.getView().setVisible(Boolean.FALSE, new String[]{"entryentity"});
            }
            DynamicObject singleContract = BusinessDataServiceHelper.loadSingle(contract.getPkValue(), "pmct_incontract");
            // Stays true unless one of the branches below replaces a rate, and only then is the
            // notice shown.
            boolean isLastRate = true;
            // Only a saved bill, not yet submitted or audited, takes the contract's latest rate.
            boolean isSavedBill = "A".equals(this.getModel().getValue("billstatus"));
            if (!singleContract.getBoolean("ismultirate")) {
                DynamicObject contractRateDyn = singleContract.getDynamicObject("lsttaxrate");
                DynamicObject settleRateDyn = this.getModel().getDataEntity().getDynamicObject("taxrate");
                if (isSavedBill && contractRateDyn != null && settleRateDyn != null) {
                    BigDecimal contractRate = contractRateDyn.getBigDecimal("taxrate");
                    BigDecimal settleRate = settleRateDyn.getBigDecimal("taxrate");
                    // compareTo ignores scale, so rates such as 13 and 13.00 count as equal and
                    // cause no update.
                    if (contractRate.compareTo(settleRate) != 0) {
                        this.getModel().setValue("taxrate", contractRateDyn);
                        // The bill is saved as soon as its rate changes, so reopening it finds
                        // equal rates and shows no notice again.
                        SaveServiceHelper.update(this.getModel().getDataEntity());
                        isLastRate = false;
                    }
                }
            } else {
                // A null average rate on either side skips the update, as a missing taxrate
                // basedata does in the single-rate branch.
                BigDecimal contractAvgRate = singleContract.getBigDecimal("lstavgtaxrate");
                BigDecimal settleAvgRate = this.getModel().getDataEntity().getBigDecimal("avgtaxrate");
                if(isSavedBill && contractAvgRate != null && settleAvgRate != null && contractAvgRate.compareTo(settleAvgRate) != 0){
                    this.getModel().setValue("avgtaxrate", contractAvgRate);
                    SaveServiceHelper.update(this.getModel().getDataEntity());
                    isLastRate = false;
                }
            }
            if (!isLastRate) {
                this.getView().showConfirm(ResManager.loadKDString("税率已更新为合同最新税率。", "InFinalSettleBillPlugin_0", "pmgt-pmct-formplugin"), MessageBoxOptions.OK);
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        Object propValue = e.getChangeSet()[0].getNewValue();
        Object oldValue = e.getChangeSet()[0].getOldValue();
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        if (StringUtils.equalsIgnoreCase(key, "contract")) {
            this.contractChange();
        } else if(StringUtils.equalsIgnoreCase(key, "project")) {
            projectChanged(propValue);
        } else if (StringUtils.equalsIgnoreCase(key, "listfinalsettle") ||
                StringUtils.equalsIgnoreCase(key, "listfinalsettletax") || StringUtils.equalsIgnoreCase(key, "sublistfinalsettle") || StringUtils.equalsIgnoreCase(key, "listfinalsettlesub")) {
            //累加本次确认金额的汇总
            BigDecimal oldVal = oldValue == null ? BigDecimal.ZERO : (BigDecimal) oldValue;
            // A cleared amount counts as zero, so the parent and header totals are still updated.
            if(propValue == null){ // 清空值时按零处理
                propValue = BigDecimal.ZERO;
            }
            // The edited row's parent receives only new minus old. After that every card row, not
            // just the edited one, is re-totalled, and then the header.
            sumToParent(key, (BigDecimal) propValue, oldVal, rowIndex);
            int size = this.getModel().getEntryRowCount("cardentry");
            for (int i = 0; i < size; i++) {
                sumListModelEntry(i);
            }
            sumHeadAmount();
        }
    }

    /**
     * The contract is kept only when the new project is the contract's own project. A cleared
     * project, a contract with no project, or a different project id clears the contract.
     */
    protected void projectChanged(Object newValue) {
        DynamicObject contract = (DynamicObject) this.getModel().getValue("contract");
        if (contract != null) {
            DynamicObject contractProject = contract.getDynamicObject("project");
            // Projects are compared by id: the two values are distinct objects.
            if (newValue != null && (contractProject == null
                    || !((DynamicObject) newValue).getPkValue().equals(contractProject.getPkValue()))) {
                this.getModel().setValue("contract", null);
            } else if (newValue == null) {
                this.getModel().setValue("contract", null);
            }
        }
    }

    /**
     * Each run starts from a bill cleared by cleandata, so nothing from a previous contract
     * remains. A null contract resets the flags, rate and budget item and hides the budget entry.
     * Otherwise the full contract is loaded, and its rate, amounts, flags, project and budget item
     * are copied before the listing cards and header totals are built.
     */
    private void contractChange() {
        this.cleandata();
        IDataModel model = this.getModel();
        DynamicObject contract = (DynamicObject) this.getModel().getValue("contract");
        if (contract == null) {
            this.getModel().setValue("ismultirate", Boolean.FALSE);
            this.getModel().setValue("ismulticurrency", Boolean.FALSE);
            this.getModel().setValue("isonlist", Boolean.FALSE);
            this.getModel().setValue("contattr", null);
            this.getModel().setValue("taxrate", null);
            model.setValue("cbudgetitem", null);
            this.getView().setVisible(Boolean.FALSE, new String[]{"entryentity"});
        } else {
            DynamicObject singleContract = BusinessDataServiceHelper.loadSingle(contract.getPkValue(), "pmct_incontract");
            // A single-rate contract fills taxrate and clears avgtaxrate; a multi-rate one does
            // the reverse, so only one of the two ever holds a value.
            if (!singleContract.getBoolean("ismultirate")) {
                this.getModel().setValue("taxrate", singleContract.getDynamicObject("lsttaxrate"));
                this.getModel().setValue("avgtaxrate", null);
            } else {
                this.getModel().setValue("taxrate", null);
                this.getModel().setValue("avgtaxrate", singleContract.getBigDecimal("lstavgtaxrate"));
            }
            // autoFetch loads the contract again by this id to copy its amounts into the header.
            this.autoFetch((Long) contract.get("id"));
            this.getModel().setValue("ismulticurrency", Boolean.valueOf(contract.getBoolean("ismulticurrency")));
            this.getModel().setValue("ismultirate", Boolean.valueOf(contract.getBoolean("ismultirate")));
            // isonlist must be in the model before loadContractListing and sumHeadAmount run,
            // because both read it from there.
            this.getModel().setValue("isonlist", Boolean.valueOf(contract.getBoolean("isonlist")));
            if (singleContract.getDynamicObject("project") != null){
                this.getModel().setValue("project", singleContract.getDynamicObject("project").getPkValue());
            } else {
                this.getModel().setValue("project", null);
            }
            model.setValue("cbudgetitem", contract.getDynamicObject("budgetitem"));
            this.loadContractListing(singleContract);
            // The header totals come from the cards when the contract is on list, and otherwise
            // from the settle amounts that autoFetch wrote.
            this.sumHeadAmount();
        }
    }

    // 初始化单据数据
    private void cleandata() {
        // Clears every header amount that autoFetch and sumHeadAmount fill, then empties the
        // budget, tree and card entries.
        this.getModel().setValue("initamount", null);
        this.getModel().setValue("inittax", null);
        this.getModel().setValue("inittaxamount", null);
        this.getModel().setValue("changeamount", null);
        this.getModel().setValue("changetaxamount", null);
        this.getModel().setValue("amount", null);
        this.getModel().setValue("tax", null);
        this.getModel().setValue("taxamount", null);
        this.getModel().setValue("settleamount", null);
        this.getModel().setValue("settletax", null);
        this.getModel().setValue("settletaxamount", null);
        this.getModel().setValue("invoicetaxamount", null);
        this.getModel().setValue("invoicetax", null);
        this.getModel().setValue("paytaxamount", null);
        this.getModel().setValue("remaintaxamount", null);
        this.getModel().setValue("performtaxamount", null);
        this.getModel().setValue("appamount", null);
        this.getModel().setValue("apptaxamount", null);
        this.getModel().setValue("apptax", null);
        this.getModel().deleteEntryData("entryentity");
        this.getModel().deleteEntryData("treesubentryentity");
        this.getModel().deleteEntryData("cardentry");
    }

    // 获取合同信息，带出默认合同金额
    private void autoFetch(Long id) {
        // The change amount adds the claim, revision and addition totals, both with and without
        // tax. Example: original 1000 with claims 50, revisions 30 and additions 20 gives a change
        // of 100 and an amount of 1100; a total with tax of 1243 then gives tax 1243 − 1100 = 143.
        // These contract fields are added without null checks, so they must hold numbers.
        DynamicObject contract = BusinessDataServiceHelper.loadSingle(id, "pmct_incontract");
        this.getModel().setValue("initamount", contract.get("originalamount"));
        this.getModel().setValue("inittax", contract.get("taxamount"));
        this.getModel().setValue("inittaxamount", contract.get("originaloftaxamount"));
        BigDecimal totalchangeamount = contract.getBigDecimal("totalclaimamount").add(contract.getBigDecimal("totalrevisionamount")).add(contract.getBigDecimal("totaladditionamount"));
        this.getModel().setValue("changeamount", totalchangeamount);
        BigDecimal totalchangeoftaxamount = contract.getBigDecimal("totalrevisionoftaxamount").add(contract.getBigDecimal("totalclaimoftaxamount")).add(contract.getBigDecimal("totaladditionoftaxamt"));
        this.getModel().setValue("changetaxamount", totalchangeoftaxamount);
        this.getModel().setValue("amount", contract.getBigDecimal("originalamount").add(totalchangeamount));
        this.getModel().setValue("tax", contract.getBigDecimal("totaloftaxamount").subtract(contract.getBigDecimal("originalamount").add(totalchangeamount)));
        this.getModel().setValue("taxamount", contract.get("totaloftaxamount"));
        this.getModel().setValue("settleamount", contract.get("totalsettleamount"));
        // Settle tax and invoice tax are each a total with tax minus the matching total without
        // tax, e.g. 904 − 800 = 104.
        this.getModel().setValue("settletax", contract.getBigDecimal("totalsettleoftaxamount").subtract(contract.getBigDecimal("totalsettleamount")));
        this.getModel().setValue("settletaxamount", contract.get("totalsettleoftaxamount"));
        this.getModel().setValue("invoicetaxamount", contract.get("totalinvoiceoftaxamount"));
        BigDecimal totalInvoiceAmount = contract.getBigDecimal("totalinvoiceamount");
        this.getModel().setValue("invoicetax", contract.getBigDecimal("totalinvoiceoftaxamount").subtract(totalInvoiceAmount));
        this.getModel().setValue("paytaxamount", contract.get("totalrealoftaxamount"));
        // The remaining amount is the contract total with tax minus what has been settled with
        // tax, e.g. 1243 − 904 = 339.
        this.getModel().setValue("remaintaxamount", contract.getBigDecimal("totaloftaxamount").subtract(contract.getBigDecimal("totalsettleoftaxamount")));
        this.getModel().setValue("performtaxamount", contract.get("performtaxamount"));
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        super.beforeF7Select(beforeF7SelectEvent);
        String key = beforeF7SelectEvent.getProperty().getName();
        if (StringUtils.equalsIgnoreCase("contract", key)) {
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            DynamicObject contract = (DynamicObject) this.getModel().getValue("contract");
            if (null != contract) { // 合同
                List<QFilter> qFilters = showParameter.getListFilterParameter().getQFilters();
                qFilters.add(new QFilter("id", "!=", contract.getPkValue()));
            }
            ContractHelper.getContractByStatus("pmct_infinalsettle", showParameter, PayDirectionEnum.IN.getValue());
        }
    }
    // 回写清单模型数据
    private void loadContractListing(DynamicObject contract) {
        this.getModel().deleteEntryData("cardentry");
        DynamicObjectCollection listConfigs = ContractTypeUtils.getListConfigs(contract.getDynamicObject("contracttype"));
        if (listConfigs != null && !listConfigs.isEmpty()) {
            QFilter qFilter = new QFilter("contractid", "=", String.valueOf(contract.getPkValue()));
            DynamicObjectCollection contractList = QueryServiceHelper.query("pmct_contractlist", "listingmodel", new QFilter[]{qFilter});
            // 签约清单模型Id集合
            Set<Object> listModelIds = (Set) contractList.stream().map(obj -> obj.getLong("listingmodel")).collect(Collectors.toSet());
            for (DynamicObject listConfig: listConfigs) {
                if (!listModelIds.contains(listConfig.getPkValue())){
                    continue;
                }
                String tabName = listConfig.getString("tabname");
                String cmpRule = listConfig.getString("computerule");
                int rowIndex = this.getModel().createNewEntryRow("cardentry");
                this.getModel().setValue("modelname", tabName, rowIndex);
                this.getModel().setValue("listmodelid", listConfig.getPkValue(), rowIndex);
                // A rule other than 00, 01 or 02 leaves cmptype empty, and sumHeadAmount then adds
                // that card like a (+) card.
                if ("00".equals(cmpRule)) {
                    this.getModel().setValue("cmptype", "(+)", rowIndex);
                } else if ("01".equals(cmpRule)) {
                    this.getModel().setValue("cmptype", "(-)", rowIndex);
                } else if ("02".equals(cmpRule)) {
                    this.getModel().setValue("cmptype", "(0)", rowIndex);
                }
            }
            // isonlist is unboxed in the condition below, so contractChange sets it before calling
            // this method.
            Boolean isOnList = (Boolean) this.getModel().getValue("isonlist");
            DynamicObjectCollection listModelEntry = this.getModel().getEntryEntity("cardentry");
            if (listModelEntry.size() > 0 && isOnList) {
                DynamicObjectType sublistDy = this.getModel().getEntryEntity("treesubentryentity").getDynamicObjectType();
                for (DynamicObject listModel : listModelEntry) {
                    // The new collection belongs to this card row and replaces the card's tree
                    // entries once it is filled.
                    DynamicObjectCollection sublistEntries = new DynamicObjectCollection(sublistDy, listModel);
                    String listModelId = listModel.getString("listmodelid");
                    QFilter contFilter = new QFilter("contractid", "=",
                            contract.getString("id")).and("listingmodel", "=", listModelId);
                    String allProperty = "modifier, createtime, modifytime, number, name, status, creator, enable, " +
                            "masterid, level, longnumber, fullname, isleaf, parent, sysnumber, measureunit, qty, " +
                            "taxprice, taxrate, rateobj, amount, price, tax, oftax, desc, lstsettleqty, " +
                            "lstsettleoftaxamount, changeqty, chgeffectqty, chgoftaxamount, totalqty, curtaxprice, " +
                            "lstoftaxamount, avgtaxprice, ischanged, isaddnew, material, sequence, entryid, currency," +
                            " listparentid, listingmodel, contractid, paydirection,listingbudgetitem,latestamount";
                    // Rows come back in descending sysnumber, and the loop below walks them from
                    // the end, so the tree is built in ascending sysnumber order.
                    DynamicObject[] listEntries = BusinessDataServiceHelper.load("pmct_contractlist", allProperty, new QFilter[]{contFilter}, "sysnumber desc");
                    if (null != listEntries && listEntries.length > 0) {
                        sublistEntries.clear();
                        // Maps each source row's id to the new id given to its copy, so that
                        // parent links can be moved to the new ids afterwards.
                        Map<Long, Long> idToOldIdMap = new HashMap<>(listEntries.length);
                        BigDecimal rowOfTax = BigDecimal.ZERO;
                        BigDecimal rowTax = BigDecimal.ZERO;
                        // One new id is drawn per source row before the loop; index i pairs each
                        // source row with its own id.
                        long[] ids = DB.genLongIds("t_pmct_settle_treelist", listEntries.length);
                        for(int i = listEntries.length - 1;i >= 0;i--){
                            DynamicObject listEntry = listEntries[i];
                            DynamicObject item = sublistEntries.addNew();
                            Long oldId = listEntry.getLong("id");
                            idToOldIdMap.put(oldId, ids[i]);
                            item.set("id", ids[i]); // 新生成的分录id
                            item.set("listnumber", listEntry.getString("number"));
                            item.set("listname", listEntry.getString("name"));
                            item.set("measureunit", listEntry.getDynamicObject("measureunit"));
                            item.set("qty", listEntry.getBigDecimal("totalqty"));
                            item.set("taxprice", listEntry.getBigDecimal("curtaxprice"));
                            BigDecimal lstOfTaxAmount = listEntry.getBigDecimal("lstoftaxamount");
                            item.set("oftax", lstOfTaxAmount);
                            item.set("rateobj", listEntry.getDynamicObject("rateobj"));
                            item.set("isleaf", listEntry.getBoolean("isleaf"));
                            item.set("rateobj", listEntry.getDynamicObject("rateobj"));
                            // The parent id copied here is still the source row's id; the pass
                            // after the loop swaps it for the new one.
                            String pidStr = listEntry.getString("listparentid");
                            if (StringUtils.isNotEmpty(pidStr)) {//防止清单为空导致根节点直接变成0，从而拼接到父节点上
                                item.set("pid", Long.parseLong(pidStr));
                            }
                            item.set("seq", listEntry.getInt("sequence"));
                            item.set("listingbudgetitem", listEntry.getDynamicObject("listingbudgetitem"));
                            item.set("lstsettleqty",listEntry.getBigDecimal("lstsettleqty"));
                            item.set("lstsettleoftaxamount",listEntry.getBigDecimal("lstsettleoftaxamount"));
                            item.set("listfinalsettle", listEntry.getBigDecimal("lstsettleoftaxamount")); // 默认初始化，上次结转金额=初始本次结转金额
                            // 本次确认金额默认初始化，按税率拆分税额与不含税金额
                            BigDecimal lstSettleOfTaxAmt = listEntry.getBigDecimal("lstsettleoftaxamount");
                            BigDecimal tax = BigDecimal.ZERO;
                            BigDecimal ofTaxAmount = lstSettleOfTaxAmt;
                            BigDecimal taxRate = BigDecimal.ZERO;
                            DynamicObject rateObj = listEntry.getDynamicObject("rateobj");
                            if (rateObj != null) {
                                taxRate = rateObj.getBigDecimal("taxrate");
                            }
                            if (taxRate != null) {
                                // Rates are stored as percentages, so 13 becomes 0.13. The amount
                                // includes tax: 1130 × 0.13 / 1.13 = 130 tax, and 1130 − 130 = 1000
                                // excluding tax. A zero or missing rate leaves tax at 0, and the
                                // full amount counts as excluding tax.
                                taxRate = taxRate.divide(BigDecimal.valueOf(100L));
                                if (taxRate.compareTo(BigDecimal.ZERO) != 0) {
                                    tax = lstSettleOfTaxAmt.multiply(taxRate).divide(BigDecimal.ONE.add(taxRate), 2, RoundingMode.HALF_UP);
                                    ofTaxAmount = lstSettleOfTaxAmt.subtract(tax);
                                }
                            }
                            item.set("listfinalsettletax", tax);
                            item.set("sublistfinalsettle", ofTaxAmount);
                            if (item.getBoolean("isleaf")) {
                                // Only leaves get this difference: the settle amount with tax
                                // minus the row's lstoftaxamount, e.g. 1130 − 1200 = −70.
                                item.set("listfinalsettlesub", listEntry.getBigDecimal("lstsettleoftaxamount").subtract(lstOfTaxAmount));
                                // These row totals add only leaf rows, as parents carry their children's sums.
                                rowOfTax = rowOfTax.add(lstSettleOfTaxAmt);
                                rowTax = rowTax.add(tax);
                            } else {
                                // Parents start from zero and take their amounts from the roll-up below.
                                item.set("listfinalsettle", BigDecimal.ZERO);
                                item.set("listfinalsettletax", BigDecimal.ZERO);
                                item.set("sublistfinalsettle", BigDecimal.ZERO);
                            }
                        }
                        // 将父级id替换为新生成的id
                        for(DynamicObject entry : sublistEntries){
                            // A parent id with no copied row maps to 0, which turns that row into
                            // a root.
                            long  oldPid = entry.getLong("pid");
                            if (oldPid != 0L) {
                                Long newPid = idToOldIdMap.getOrDefault(oldPid, 0L);
                                entry.set("pid", newPid);
                            }
                        }
                        // 向上汇总到父级
                        for(DynamicObject entry : sublistEntries) {
                            boolean isLeaf = entry.getBoolean("isleaf");
                            BigDecimal childFinalSettle = entry.getBigDecimal("listfinalsettle");
                            BigDecimal childFinalSettleTax = entry.getBigDecimal("listfinalsettletax");
                            BigDecimal childSubListFinalSettle = entry.getBigDecimal("sublistfinalsettle");
                            BigDecimal childListFinalSettleSub = entry.getBigDecimal("listfinalsettlesub");
                            if (isLeaf) {
                                long pid = entry.getLong("pid");
                                // Each leaf adds its values to every ancestor up the chain. A
                                // parent therefore ends with the values of all leaves below it.
                                // The walk stops at a root, or when a pid matches no row.
                                while (pid != 0L) {
                                    DynamicObject father = null;
                                    // The parent is found by a linear scan of the card's rows, so
                                    // each step up the chain costs one pass over them.
                                    for (DynamicObject findFather : sublistEntries) {
                                        long id = findFather.getLong("id");
                                        if (id == pid) {
                                            father = findFather;
                                            break;
                                        }
                                    }
                                    if (father == null) {
                                        break;
                                    }
                                    BigDecimal fatherFinalSettle = father.getBigDecimal("listfinalsettle");
                                    BigDecimal fatherFinalSettleTax = father.getBigDecimal("listfinalsettletax");
                                    BigDecimal fatherSublistFinalSettle = father.getBigDecimal("sublistfinalsettle");
                                    BigDecimal fatherListFinalSettleSub = father.getBigDecimal("listfinalsettlesub");
                                    father.set("listfinalsettle", fatherFinalSettle.add(childFinalSettle));
                                    father.set("listfinalsettletax", fatherFinalSettleTax.add(childFinalSettleTax));
                                    father.set("sublistfinalsettle", fatherSublistFinalSettle.add(childSubListFinalSettle));
                                    // The same addition as the three lines above, with the
                                    // operands in the other order.
                                    father.set("listfinalsettlesub", childListFinalSettleSub.add(fatherListFinalSettleSub));
                                    pid = father.getLong("pid");
                                }
                            }
                        }
                        // Card totals: with tax and tax are the sums over leaves, and excluding
                        // tax is their difference, e.g. 1130 with 130 tax gives 1000.
                        listModel.set("treesubentryentity", sublistEntries);
                        listModel.set("totaloftaxamount", rowOfTax);
                        listModel.set("totaltax", rowTax);
                        listModel.set("totalamount", rowOfTax.subtract(rowTax));
                    }
                }
            }
            // Views are refreshed even when the bill is not on list and no trees were built.
            this.getView().updateView("treesubentryentity");
            this.getView().updateView("cardentry");
            this.getView().updateView("apptaxamount");
            this.getView().updateView("apptax");
            this.getView().updateView("appamount");
            TreeSubEntryGrid entryGrid = (TreeSubEntryGrid) this.getView().getControl("treesubentryentity");
            // The tree grid starts fully expanded.
            entryGrid.setCollapse(false); // 默认展开
            CardEntry cardEntry = (CardEntry) getControl("cardentry");
            // Selects the first card and raises its row click, as a user's click on that row
            // would.
            cardEntry.selectRows(0);
            cardEntry.entryRowClick(0);
        }
    }

    // 修改金额通用逻辑
    private void sumToParent(String propName, BigDecimal newAmount, BigDecimal oldAmount, int index) {
        DynamicObjectCollection treeEntries = (DynamicObjectCollection) this.getModel().getValue("treesubentryentity");
        DynamicObject treeEntry = (DynamicObject) treeEntries.get(index);
        String parentId = treeEntry.getString("pid");
        if (StringUtils.isEmpty(parentId) || "0".equals(parentId)) {
            return; // 没有父，直接return
        }
        // 由index开始向上找id，如果找到，就进行加和，找不到就循环到头
        for (int i = index - 1; i >= 0; i--) {
            String curRowId = this.getModel().getEntryRowEntity("treesubentryentity", i).getString("id");
            if (parentId.equals(curRowId)) {
                BigDecimal curAmount = (BigDecimal) this.getModel().getValue(propName, i);
                this.getModel().setValue(propName, newAmount.add(curAmount).subtract(oldAmount), i);
                return; // 找到并修改成功，可以直接return
            }
        }
    }

    // 对清单模型进行汇总
    private void sumListModelEntry(int rowIndex) {
        DynamicObject modelEntry = this.getModel().getEntryRowEntity("cardentry", rowIndex);
        DynamicObjectCollection subListEntries = modelEntry.getDynamicObjectCollection("treesubentryentity");
        BigDecimal oftax = BigDecimal.ZERO;
        BigDecimal tax = BigDecimal.ZERO;
        for (DynamicObject subListEntry : subListEntries) {
            boolean isTreeLeaf = subListEntry.getBoolean("isleaf");
            if (!isTreeLeaf) { // 只能累加叶子行
                continue;
            }
            BigDecimal rowOftax = subListEntry.getBigDecimal("listfinalsettle");
            if (rowOftax == null) {
                rowOftax = BigDecimal.ZERO;
            }
            oftax = oftax.add(rowOftax);
            BigDecimal rowAmount = subListEntry.getBigDecimal("listfinalsettletax");
            if (rowAmount == null) {
                rowAmount = BigDecimal.ZERO;
            }
            tax = tax.add(rowAmount);
        }
        BigDecimal amount = oftax.subtract(tax);
        this.getModel().setValue("totalamount", amount, rowIndex);
        this.getModel().setValue("totaltax", tax, rowIndex);
        this.getModel().setValue("totaloftaxamount", oftax, rowIndex);
    }

    // 对单头金额进行汇总
    private void sumHeadAmount() {
        IDataModel model = this.getModel();
        int rowCount = model.getEntryRowCount("cardentry");
        BigDecimal originalOftaxAmount = BigDecimal.ZERO;
        BigDecimal originalAmount = BigDecimal.ZERO;
        BigDecimal avgTaxrate = BigDecimal.ZERO;
        for (int i = 0; i < rowCount; i++) {
            String cmpType = (String) model.getValue("cmptype", i);
            BigDecimal coefficient = BigDecimal.ONE;
            if ("(0)".equals(cmpType)) { // 非累计，直接跳过
                continue;
            } else if ("(-)".equals(cmpType)) { // 扣减
                coefficient = BigDecimal.valueOf(-1L);
            }
            // Card totals are multiplied without null checks, so each counted card must already
            // hold its three totals.
            BigDecimal rowOftax = (BigDecimal) model.getValue("totaloftaxamount", i);
            rowOftax = rowOftax.multiply(coefficient);
            originalOftaxAmount = originalOftaxAmount.add(rowOftax);
            BigDecimal rowAmount = (BigDecimal) model.getValue("totalamount", i);
            rowAmount = rowAmount.multiply(coefficient);
            originalAmount = originalAmount.add(rowAmount);
            BigDecimal rowTax = (BigDecimal) model.getValue("totaltax", i);
            rowTax = rowTax.multiply(coefficient);
            avgTaxrate = avgTaxrate.add(rowTax);
        }
        // isonlist is unboxed here, so it has to hold a value before this method runs.
        boolean isOnList = (Boolean) model.getValue("isonlist");
        if (!isOnList) {
            originalOftaxAmount = (BigDecimal) model.getValue("settletaxamount");
            originalAmount = (BigDecimal) model.getValue("settleamount");
            avgTaxrate = (BigDecimal) model.getValue("settletax");
        }
        // The three header values are written between beginInit and endInit, and the view is then
        // refreshed for each of them explicitly.
        model.beginInit();
        model.setValue("apptaxamount", originalOftaxAmount); // 本次决算金额
        model.setValue("appamount", originalAmount);
        model.setValue("apptax", avgTaxrate);
        model.endInit();
        this.getView().updateView("apptaxamount");
        this.getView().updateView("appamount");
        this.getView().updateView("apptax");
    }
}
