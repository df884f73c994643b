/*
 * Builds the final settlement bill for a payment-out contract and keeps its amounts in step with
 * that contract. Picking a contract resets the form, rejects a second final settlement for the
 * same contract and any contract with pending bills, copies the contract's cumulative amounts and
 * tax rate, and then builds one card row per listing model with a tree of listing items under
 * each. Editing a settlement amount in the tree adds the change to the item's parent, re-totals
 * every card row from its leaf items, and writes the signed card totals into the header. Header
 * totals come from the card rows only when the contract is settled on its listing; otherwise they
 * come from the contract's settled amounts.
 */
package kd.pmgt.pmct.formplugin.contsettle;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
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
import kd.bos.exception.KDBizException;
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
import kd.pmgt.pmbs.common.enums.StatusEnum;
import kd.pmgt.pmbs.common.utils.DetailBillUtils;
import kd.pmgt.pmct.formplugin.base.AbstractPmctBillPlugin;

/**
 * Form plugin for the final settlement bill, and the listener that filters the contract selection
 * list.
 */
public class OutFinalSettleBillPlugin extends AbstractPmctBillPlugin implements BeforeF7SelectListener {

    /**
     * Replaces the default detail view of the contract and project fields with the contract bill
     * form and the project detail form. Each view event is cancelled first, so only the
     * replacement form opens.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit contract = this.getView().getControl("contract");
        // The contract control is checked for null, so layouts without it skip its listeners.
        if (contract != null) {
            contract.addBeforeF7SelectListener(this);
            contract.addBeforeF7ViewDetailListener(beforeF7ViewDetailEvent -> {
                beforeF7ViewDetailEvent.setCancel(true);
                getView().showForm(DetailBillUtils.viewDetail("pmct_outcontract", beforeF7ViewDetailEvent.getPkId()));
            });
        }
        // The project control is used without a null check, so the layout must contain it.
        BasedataEdit project = this.getView().getControl("project");
        project.addBeforeF7ViewDetailListener(beforeF7ViewDetailEvent -> {
            beforeF7ViewDetailEvent.setCancel(true);
            getView().showForm(ProjectHelper.getProjectDetailShowParameter(beforeF7ViewDetailEvent.getPkId()));
        });
    }

    /**
     * Defaults the bill date to the current time, but only when the new bill has no date yet.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // 单据日期
        if (getModel().getValue("bizdate") == null) {
            getModel().setValue("bizdate", new Date());
        }
    }

    /**
     * On every load, hides the budget entry when no contract is set or the contract has no budget
     * rows. For a saved bill it then brings the tax rate up to the contract's latest rate.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        DynamicObject contract = (DynamicObject) getModel().getValue("contract");
        if (contract == null) {
            this.getView().setVisible(Boolean.FALSE, "entryentity");
        } else {
            // 预算信息
            QFilter filter = new QFilter("contract", "=", contract.getPkValue());
            // Only the number of budget rows is used here. The field list just shapes what is
            // loaded.
            DynamicObject[] contBudgetInfo = BusinessDataServiceHelper.load("pmbs_contractbudget",
                    "contract, projectcurrency, contractcurrency, budgetitem, occupyamt, performamt, contractsubmitamt, contractauditamt, "
                            + "settlesubmitamt, settleauditamt, payapplysubmitamt, payapplyauditamt, actualsubmitamt, actualauditamt, "
                            + "occupyamtex, performamtex, contractsubmitamtex, contractauditamtex, settlesubmitamtex, settleauditamtex, "
                            + "payapplysubmitamtex, payapplyauditamtex, actualsubmitamtex, actualauditamtex", filter.toArray());
            // With no budget rows the entry stays hidden, but the rate check below still runs.
            if (contBudgetInfo.length <= 0) {
                this.getView().setVisible(Boolean.FALSE, "entryentity");
            }
            // The contract is loaded in full because the reference held by the model may not carry
            // the latest rate fields.
            DynamicObject singleContract = BusinessDataServiceHelper.loadSingle(contract.getPkValue(), "pmct_outcontract");
            boolean isLastRate = true;
            // When opened, a saved bill (not yet submitted or audited) is brought in line with the
            // contract's latest rate and saved right away, so the prompt is shown only when
            // something was really changed and persisted.
            boolean isSavedBill = "A".equals(getModel().getValue("billstatus"));
            // A single-rate contract is compared on its latest tax rate record, a multi-rate
            // contract on its latest average rate.
            if (!singleContract.getBoolean("ismultirate")) {
                DynamicObject contractRateDyn = singleContract.getDynamicObject("lsttaxrate");
                DynamicObject settleRateDyn = getModel().getDataEntity().getDynamicObject("taxrate");
                // Only bills in status "A" are changed. For submitted or audited bills, or when
                // either rate is missing, the stored rate is kept.
                if(isSavedBill && contractRateDyn!=null && settleRateDyn!=null){
                    BigDecimal contractRate = contractRateDyn.getBigDecimal("taxrate");
                    BigDecimal settleRate = settleRateDyn.getBigDecimal("taxrate");
                    // compareTo ignores scale, so 13 and 13.00 count as the same rate and trigger
                    // no save.
                    if (contractRate.compareTo(settleRate) != 0) {
                        getModel().setValue("taxrate",contractRateDyn);
                        isLastRate = false;
                        // The update writes the bill immediately, so the rate change is kept even
                        // if the user closes without saving.
                        SaveServiceHelper.update(getModel().getDataEntity());
                    }
                }
            } else {
                // Multi-rate contracts carry only an average rate, which is compared and copied as
                // a plain number.
                BigDecimal contractAvgRate = singleContract.getBigDecimal("lstavgtaxrate");
                BigDecimal settleAvgRate = getModel().getDataEntity().getBigDecimal("avgtaxrate");
                if(isSavedBill && contractAvgRate!=null && settleAvgRate!=null) {
                    if (contractAvgRate.compareTo(settleAvgRate) != 0) {
                        getModel().setValue("avgtaxrate", contractAvgRate);
                        isLastRate = false;
                        SaveServiceHelper.update(getModel().getDataEntity());
                    }
                }
            }
            // isLastRate turns false only after an update was written, so the notice appears only
            // then.
            if(!isLastRate){
                getView().showConfirm(ResManager.loadKDString("税率已更新为合同最新税率。","OutFinalSettleBillPlugin_18","pmgt-pmct-formplugin",new Object[0]), MessageBoxOptions.OK);
            }
        }
    }

    /**
     * Routes field changes. Contract and project changes reload or clear the bill. Any of the four
     * tree settlement amounts rolls up to the parent item, every card row and the header.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        // Only the first entry of the change set is read, so each event is treated as a
        // single-cell edit.
        Object propValue = e.getChangeSet()[0].getNewValue();
        Object oldValue = e.getChangeSet()[0].getOldValue();
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        if (StringUtils.equalsIgnoreCase(key, "contract")) {
            contractChange();
        } else if (StringUtils.equalsIgnoreCase(key, "project")) {
            projectChanged(propValue);
        } else if (StringUtils.equalsIgnoreCase(key, "listfinalsettle") ||
                StringUtils.equalsIgnoreCase(key, "listfinalsettletax") ||
                StringUtils.equalsIgnoreCase(key, "sublistfinalsettle") ||
                StringUtils.equalsIgnoreCase(key, "listfinalsettlesub")) {
            BigDecimal oldVal = oldValue == null ? BigDecimal.ZERO : (BigDecimal) oldValue;//旧值
            // A cleared cell counts as zero, so its old amount is taken off the parent.
            BigDecimal newVal = propValue == null ? BigDecimal.ZERO : (BigDecimal) propValue;
            //向上汇总
            sumToParent(key, newVal, oldVal, rowIndex);
            //汇总到卡片行
            int size = getModel().getEntryRowCount("cardentry");
            // Every card row is re-totalled, not just the one being edited, so each card stays
            // consistent after the roll-up.
            for (int i = 0; i < size; i++) {
                sumListModelEntry(i);
            }
            //汇总到表头
            sumHeadAmount();
        }
    }

    /**
     * Clears the contract when the new project differs from the contract's project, or when the
     * project is cleared. Because contractChange itself sets the project from the contract, the
     * ids then match and the contract is kept.
     */
    protected void projectChanged(Object newValue) {
        DynamicObject contract = (DynamicObject) getModel().getValue("contract");
        if (contract != null) {
            DynamicObject contractProject = contract.getDynamicObject("project");
            // Projects are compared by id: the two values are distinct objects.
            if (newValue != null && (contractProject == null
                    || !((DynamicObject) newValue).getPkValue().equals(contractProject.getPkValue()))) {
                // A contract without a project is also dropped once any project is chosen.
                getModel().setValue("contract", null);
            } else if (newValue == null) {
                getModel().setValue("contract", null);
            }
        }
    }

    /**
     * Reloads the whole bill from the chosen contract. Order matters: amounts and entries are
     * cleared first, the flags are set before the listing is built because it reads isonlist, and
     * the header is summed last from both.
     */
    public void contractChange() {
        IDataModel model = this.getModel();
        // Clearing comes first, so nothing from a previous contract remains if a check below
        // rejects the new one.
        this.cleandata();
        DynamicObject contract = (DynamicObject) model.getValue("contract");
        if (contract == null) {
            model.setValue("ismultirate", Boolean.FALSE);
            model.setValue("ismulticurrency", Boolean.FALSE);
            model.setValue("isonlist", Boolean.FALSE);
            model.setValue("contattr", null);
            model.setValue("taxrate", null);
            model.setValue("cbudgetitem", null);
            this.getView().setVisible(Boolean.FALSE, "entryentity");
        } else {
            // Only one final settlement may exist per contract. An existing bill blocks the choice
            // unless it is this bill being edited.
            QFilter filter = new QFilter("contract", "=", contract.getPkValue());
            DynamicObject[] existedBills = BusinessDataServiceHelper.load("pmct_outfinalsettle", "billno", filter.toArray());
            DynamicObject dataEntity = this.getModel().getDataEntity();
            // Only the first bill found is compared. With none found, or with this bill's own id,
            // processing goes on.
            if (existedBills.length > 0 && !existedBills[0].getString("id").equals(dataEntity.getString("id"))) {
                throw new KDBizException(String.format(ResManager.loadKDString("已存在支出合同决算单%s，无法创建新的决算单。","OutFinalSettleBillPlugin_19","pmgt-pmct-formplugin",new Object[0]),
                        existedBills[0].getString("billno")));
            }
            // The full contract is needed for its rates, project, contract type and list rows.
            DynamicObject singleContract = BusinessDataServiceHelper.loadSingle(contract.getPkValue(), "pmct_outcontract");
            boolean existBill = this.checkContBill(singleContract);
            // Pending bills leave the contract empty. checkContBill has already told the user
            // which bill is pending.
            if (existBill) {
                model.setValue("contract", null);
            } else {
                // Exactly one of taxrate and avgtaxrate is filled, matching the contract's
                // multi-rate flag. The other is cleared.
                if (!singleContract.getBoolean("ismultirate")) {
                    model.setValue("taxrate", singleContract.getDynamicObject("lsttaxrate"));
                    model.setValue("avgtaxrate", null);
                } else {
                    model.setValue("taxrate", null);
                    model.setValue("avgtaxrate", singleContract.getBigDecimal("lstavgtaxrate"));
                }
                // The contract's id is read as a Long. This copies the cumulative amounts that
                // sumHeadAmount falls back on when the contract is not settled on its listing.
                this.autoFetchAmountPerform((Long) contract.get("id"));
                // The flags are read from the selected reference, while the project is read from
                // the fully loaded contract.
                model.setValue("ismulticurrency", contract.getBoolean("ismulticurrency"));
                model.setValue("ismultirate", contract.getBoolean("ismultirate"));
                model.setValue("isonlist", contract.getBoolean("isonlist"));
                if (singleContract.getDynamicObject("project") != null) {
                    model.setValue("project", singleContract.getDynamicObject("project").getPkValue());
                } else {
                    model.setValue("project", null);
                }
                // The contract's budget item goes to the header budget item field.
                model.setValue("cbudgetitem", contract.getDynamicObject("budgetitem"));
                // Builds the card rows and tree items. It needs isonlist, which is set just above.
                this.loadContractListing(singleContract);
                // Fills the header totals from the new card rows or from the settled amounts set
                // above.
                sumHeadAmount();
            }
        }
    }

    /**
     * Returns true when the contract has any bill in one of five types that is not yet audited.
     * Every type is queried, but only the first non-empty one, in the order revision, change,
     * claim, performance record, settlement, is reported, with its first bill number.
     */
    private boolean checkContBill(DynamicObject contract) {
        boolean existBill = false;
        QFilter filter = new QFilter("contract", "=", contract.getPkValue());
        // The same filter, contract id and status not audited, is used for all five bill types.
        filter.and(new QFilter("billstatus", "!=", StatusEnum.CHECKED.getValue()));
        DynamicObject[] reviseBill = BusinessDataServiceHelper.load("pmct_contractrevision", "billno", filter.toArray());
        DynamicObject[] changeBill = BusinessDataServiceHelper.load("pmct_outcontractrevision", "billno", filter.toArray());
        DynamicObject[] claimBill = BusinessDataServiceHelper.load("pmct_outclaimbill", "billno", filter.toArray());
        DynamicObject[] performBill = BusinessDataServiceHelper.load("pmct_outperformrecords", "billno", filter.toArray());
        DynamicObject[] settleBill = BusinessDataServiceHelper.load("pmct_outcontract_settle", "billno", filter.toArray());
        // Each message names the contract's billname and one pending bill number, then the check
        // stops.
        if (reviseBill.length > 0) {
            this.getView().showTipNotification(String.format(ResManager.loadKDString("合同%1$s存在未审核的合同修订单，单据编号是%2$s，请等待单据审核后再进行操作。","OutFinalSettleBillPlugin_13","pmgt-pmct-formplugin",new Object[0]),
                    contract.getString("billname"), reviseBill[0].getString("billno")));
            existBill = true;
        } else if(changeBill.length > 0){
            this.getView().showTipNotification(String.format(ResManager.loadKDString("合同%1$s存在未审核的合同变更单，单据编号是%2$s，请等待单据审核后再进行操作。","OutFinalSettleBillPlugin_14","pmgt-pmct-formplugin",new Object[0]),
                    contract.getString("billname"), changeBill[0].getString("billno")));
            existBill = true;
        } else if (claimBill.length > 0) {
            this.getView().showTipNotification(String.format(ResManager.loadKDString("合同%1$s存在未审核的合同索赔单，单据编号是%2$s，请等待单据审核后再进行操作。","OutFinalSettleBillPlugin_15","pmgt-pmct-formplugin",new Object[0]),
                    contract.getString("billname"), claimBill[0].getString("billno")));
            existBill = true;
        } else if (performBill.length > 0) {
            this.getView().showTipNotification(String.format(ResManager.loadKDString("合同%1$s存在未审核的履约事务登记单，单据编号是%2$s，请等待单据审核后再进行操作。","OutFinalSettleBillPlugin_16","pmgt-pmct-formplugin",new Object[0]),
                    contract.getString("billname"), performBill[0].getString("billno")));
            existBill = true;
        } else if (settleBill.length > 0) {
            this.getView().showTipNotification(String.format(ResManager.loadKDString("合同%1$s存在未审核的合同结算单，单据编号是%2$s，请等待单据审核后再进行操作。","OutFinalSettleBillPlugin_17","pmgt-pmct-formplugin",new Object[0]),
                    contract.getString("billname"), settleBill[0].getString("billno")));
            existBill = true;
        }
        return existBill;
    }

    /**
     * Resets every header amount that the contract fills in and removes all rows of the budget
     * entry, the listing tree and the card entry, so a new or cleared contract starts empty.
     */
    private void cleandata() {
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
        // Cards are removed together with the tree rows, since each card owns a tree of items.
        this.getModel().deleteEntryData("entryentity");
        this.getModel().deleteEntryData("treesubentryentity");
        this.getModel().deleteEntryData("cardentry");
    }

    /**
     * Copies the contract's cumulative amounts into the header, deriving each tax as the
     * tax-inclusive amount minus the tax-exclusive one.
     */
    private void autoFetchAmountPerform(Long id) {
        DynamicObject contract = BusinessDataServiceHelper.loadSingle(id, "pmct_outcontract");
        IDataModel model = getModel();
        // The original amounts are copied as they are. The change amount below adds claims,
        // revisions and additions, e.g. 50 + 120 + 30 gives 200.
        model.setValue("initamount", contract.get("originalamount"));
        model.setValue("inittax", contract.get("taxamount"));
        model.setValue("inittaxamount", contract.get("originaloftaxamount"));
        //合同变更金额=累计合同索赔金额+累计合同变更金额+累计合同补充金额
        BigDecimal totalchangeamount = contract.getBigDecimal("totalclaimamount").add(contract.getBigDecimal("totalrevisionamount")).add(contract.getBigDecimal("totaladditionamount"));
        model.setValue("changeamount", totalchangeamount);
        //变更含税金额=累计合同变更含税金额+累计合同索赔含税金额+累计合同补充含税金额
        BigDecimal totalchangeoftaxamount = contract.getBigDecimal("totalrevisionoftaxamount").add(contract.getBigDecimal("totalclaimoftaxamount")).add(contract.getBigDecimal("totaladditionoftaxamt"));
        model.setValue("changetaxamount", totalchangeoftaxamount);
        model.setValue("amount", contract.getBigDecimal("totalamount"));
        // With a cumulative total of 1130 including tax and 1000 excluding it, the tax is 130.
        model.setValue("tax", contract.getBigDecimal("totaloftaxamount").subtract(contract.getBigDecimal("totalamount")));
        model.setValue("taxamount", contract.get("totaloftaxamount"));
        model.setValue("settleamount", contract.get("totalsettleamount"));
        // Settled tax follows the same rule: settled amount with tax minus settled amount without
        // tax.
        model.setValue("settletax", contract.getBigDecimal("totalsettleoftaxamount").subtract(contract.getBigDecimal("totalsettleamount")));
        model.setValue("settletaxamount", contract.get("totalsettleoftaxamount"));
        model.setValue("invoicetaxamount", contract.get("totalinvoiceoftaxamount"));
        BigDecimal totalInvoiceAmount = contract.getBigDecimal("totalinvoiceamount");
        model.setValue("invoicetax", contract.getBigDecimal("totalinvoiceoftaxamount").subtract(totalInvoiceAmount));
        model.setValue("paytaxamount", contract.get("totalrealoftaxamount"));
        // Remaining amount is the contract total with tax less the total settled with tax, e.g.
        // 1130 − 800 gives 330.
        model.setValue("remaintaxamount", contract.getBigDecimal("totaloftaxamount").subtract(contract.getBigDecimal("totalsettleoftaxamount")));
        model.setValue("performtaxamount", contract.get("performtaxamount"));
    }

    /**
     * Narrows the contract selection list to payment-out contracts whose status suits this bill
     * type.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        super.beforeF7Select(beforeF7SelectEvent);
        String key = beforeF7SelectEvent.getProperty().getName();
        if (StringUtils.equalsIgnoreCase("contract", key)) {
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            // ContractHelper adjusts the list parameter in place, using this bill's entity and the
            // OUT direction.
            ContractHelper.getContractByStatus("pmct_outfinalsettle", showParameter, PayDirectionEnum.OUT.getValue());
        }
    }

    // 加载合同清单
    private void loadContractListing(DynamicObject contract) {
        // Builds the card rows and their listing trees from the contract's listing. Without
        // listing configs for the contract type the cards stay empty and the method returns before
        // refreshing the view.
        getModel().deleteEntryData("cardentry");
        // The listing configs come from the contract type and define the cards that can appear.
        DynamicObjectCollection listConfigs = ContractTypeUtils.getListConfigs(contract.getDynamicObject("contracttype"));
        if (listConfigs == null || listConfigs.isEmpty()) {
            return;
        }
        // Contract ids are stored as strings in the contract list, hence the string comparison
        // value.
        QFilter qFilter = new QFilter("contractid", "=", contract.getPkValue() + "");
        DynamicObjectCollection contractList = QueryServiceHelper.query("pmct_contractlist", "listingmodel",
                new QFilter[]{qFilter});
        // Distinct listing model ids used by this contract. A config with no rows on the contract
        // gets no card.
        Set<Object> listModelIds = contractList.stream()
                .map(obj -> obj.getLong("listingmodel"))
                .collect(Collectors.toSet());
        //填充清单卡片
        for (DynamicObject listConfig : listConfigs) {
            // Cards follow the order of the configs, not the order of the contract list rows.
            if (listModelIds.contains(listConfig.getPkValue())) {
                String tabName = listConfig.getString("tabname");
                String cmpRule = listConfig.getString("computerule");
                int rowIndex = getModel().createNewEntryRow("cardentry");
                getModel().setValue("modelname", tabName, rowIndex);
                getModel().setValue("listmodelid", listConfig.getPkValue(), rowIndex);
                // Rule codes map to the sign used when totalling the header. An unknown code
                // leaves cmptype empty, which sumHeadAmount then adds as positive.
                if ("00".equals(cmpRule)) {
                    //00标准(+)
                    getModel().setValue("cmptype", "(+)", rowIndex);
                } else if ("01".equals(cmpRule)) {
                    //01反向(-)
                    getModel().setValue("cmptype", "(-)", rowIndex);
                } else if ("02".equals(cmpRule)) {
                    //02不参与(0)
                    getModel().setValue("cmptype", "(0)", rowIndex);
                }
            }
        }
        // isonlist must already hold the contract's flag. Cards are still created when it is
        // false, but they get no tree items.
        Boolean isOnList = (Boolean) getModel().getValue("isonlist");
        DynamicObjectCollection listModelEntry = getModel().getEntryEntity("cardentry");
        // The tree rows are built in memory for each card, then attached in one step with
        // listModel.set.
        if(listModelEntry.size()>0 && isOnList){
            DynamicObjectType sublistDy = getModel().getEntryEntity("treesubentryentity").getDynamicObjectType();
            for(DynamicObject listModel :listModelEntry){
                // The new collection is tied to the card row as its parent, so its items belong to
                // that card.
                DynamicObjectCollection sublistEntries = new DynamicObjectCollection(sublistDy,listModel);
                String listModelId = listModel.getString("listmodelid");
                //填充清单树形分录数据
                QFilter contFilter = (new QFilter("contractid", "=", contract.getString("id"))).and("listingmodel", "=", listModelId);
                String allProperty = "modifier, createtime, modifytime, number, name, status, creator, enable, masterid, level, "
                        + "longnumber, fullname, isleaf, parent, sysnumber, measureunit, qty, taxprice, taxrate, rateobj, amount, price, "
                        + "tax, oftax, desc, lstsettleqty, lstsettleoftaxamount, changeqty, chgeffectqty, chgoftaxamount, totalqty, "
                        + "curtaxprice, lstoftaxamount, avgtaxprice, ischanged, isaddnew, material, sequence, entryid, currency, "
                        + "listparentid, listingmodel, contractid, paydirection,listingbudgetitem,latestamount";
                // Sorted by sysnumber descending and read from the end, so items are added in
                // ascending sysnumber order. sumToParent relies on this, because it looks for a
                // parent only above the edited row.
                DynamicObject[] listEntries = BusinessDataServiceHelper.load("pmct_contractlist", allProperty, new QFilter[]{contFilter},"sysnumber desc");
                //合同清单数据
                if (null != listEntries && listEntries.length > 0) {
                    //原清单id与新分录id对应关系
                    Map<Long, Long> idToOldIdMap = new HashMap<>(listEntries.length);
                    // The collection is new here; clearing it makes sure the card starts with no
                    // items.
                    sublistEntries.clear();
                    BigDecimal rowOfTax = BigDecimal.ZERO;
                    BigDecimal rowTax = BigDecimal.ZERO;
                    // One new id per list row. Tree rows get fresh ids, so the parent links must
                    // be rewritten afterwards.
                    long[] ids = DB.genLongIds("t_pmct_settle_treelist", listEntries.length);
                    // 按合同清单排序
                    for (int i = listEntries.length - 1;i >= 0;i--) {
                        // Reading from the last index gives ascending sysnumber order.
                        DynamicObject listEntry = listEntries[i];
                        DynamicObject item = sublistEntries.addNew();
                        Long oldId = listEntry.getLong("id");
                        // Despite its name, the map goes from the old list row id to the new tree
                        // row id.
                        idToOldIdMap.put(oldId, ids[i]);
                        item.set("id", ids[i]);
                        item.set("listnumber", listEntry.getString("number"));
                        item.set("listname", listEntry.getString("name"));
                        item.set("measureunit", listEntry.getDynamicObject("measureunit"));
                        item.set("qty", listEntry.getBigDecimal("totalqty"));
                        item.set("taxprice", listEntry.getBigDecimal("curtaxprice"));
                        BigDecimal lstOfTaxAmount = listEntry.getBigDecimal("lstoftaxamount");
                        // oftax holds the contract listing amount with tax. It is used below to
                        // derive the leaf adjustment.
                        item.set("oftax", lstOfTaxAmount);
                        item.set("rateobj", listEntry.getDynamicObject("rateobj"));
                        item.set("isleaf", listEntry.getBoolean("isleaf"));
                        item.set("rateobj", listEntry.getDynamicObject("rateobj"));
                        // An empty parent id leaves pid unset, which the roll-up reads as 0, a
                        // root.
                        String pidStr = listEntry.getString("listparentid");
                        if(StringUtils.isNotEmpty(pidStr)){
                            item.set("pid", Long.parseLong(pidStr));
                        }
                        item.set("seq", listEntry.getInt("sequence"));
                        item.set("listingbudgetitem", listEntry.getDynamicObject("listingbudgetitem"));

                        //最新最终结算数量
                        item.set("lstsettleqty", listEntry.getBigDecimal("lstsettleqty"));
                        //最新最终结算金额(含税)
                        item.set("lstsettleoftaxamount", listEntry.getBigDecimal("lstsettleoftaxamount"));
                        //清单决算金额(含税)
                        item.set("listfinalsettle", listEntry.getBigDecimal("lstsettleoftaxamount"));
                        // 清单决算税额
                        BigDecimal lstSettleOfTaxAmt = listEntry.getBigDecimal("lstsettleoftaxamount");
                        // With no rate object or a zero rate, the whole settled amount is treated
                        // as tax-exclusive and the tax stays 0.
                        BigDecimal tax = BigDecimal.ZERO;
                        BigDecimal ofTaxAmount = lstSettleOfTaxAmt;
                        BigDecimal taxRate = BigDecimal.ZERO;
                        DynamicObject rateObj = listEntry.getDynamicObject("rateobj");
                        if(rateObj != null){
                            taxRate = rateObj.getBigDecimal("taxrate");
                        }
                        if(taxRate != null){
                            // The rate is stored as a percentage, e.g. 13 becomes 0.13. The final
                            // settle includes tax: 1130 gives tax = 1130 × 0.13 / 1.13 = 130 and an
                            // amount of 1000 here.
                            taxRate = taxRate.divide(BigDecimal.valueOf(100));
                            if(taxRate.compareTo(BigDecimal.ZERO)!=0){
                                tax = lstSettleOfTaxAmt.multiply(taxRate).divide(BigDecimal.ONE.add(taxRate), 2, RoundingMode.HALF_UP);
                                ofTaxAmount = lstSettleOfTaxAmt.subtract(tax);
                            }
                        }
                        item.set("listfinalsettletax", tax);
                        // 清单决算金额(不含税)
                        item.set("sublistfinalsettle", ofTaxAmount);
                        //子项决算调差（含税）
                        if(item.getBoolean("isleaf")){
                            // The leaf adjustment is the settled amount less the listing amount,
                            // e.g. 1200 − 1130 gives 70.
                            item.set("listfinalsettlesub",listEntry.getBigDecimal("lstsettleoftaxamount").subtract(lstOfTaxAmount));
                            // The card totals add up only leaf rows, the same as sumListModelEntry.
                            rowOfTax = rowOfTax.add(lstSettleOfTaxAmt);
                            rowTax = rowTax.add(tax);
                        } else {
                            // Parents start from zero and take their amounts from the roll-up below.
                            item.set("listfinalsettle", BigDecimal.ZERO);
                            // Parent tax and exclusive amounts are zeroed too, so that after the
                            // roll-up they hold only leaf sums.
                            item.set("listfinalsettletax", BigDecimal.ZERO);
                            item.set("sublistfinalsettle", BigDecimal.ZERO);
                        }
                    }
                    //处理pid关联关系
                    for (DynamicObject entry : sublistEntries) {
                        // A pid of 0 marks a root and is left as it is.
                        long oldPid = entry.getLong("pid");
                        if (oldPid != 0) {
                            // A parent outside this listing model maps to 0, so that item becomes
                            // a root of the card's tree.
                            Long newPid = idToOldIdMap.getOrDefault(oldPid, 0L);
                            entry.set("pid", newPid);
                        }
                    }
                    // 向上汇总
                    for (DynamicObject entry : sublistEntries) {
                        // Only leaves push amounts upward. Each leaf adds its own values to every
                        // ancestor, so a parent ends up with the sum of all leaves below it, not
                        // of its direct children.
                        boolean isLeaf = entry.getBoolean("isleaf");
                        BigDecimal childFinalSettle = entry.getBigDecimal("listfinalsettle");
                        BigDecimal childFinalSettleTax = entry.getBigDecimal("listfinalsettletax");
                        BigDecimal childSubListFinalSettle = entry.getBigDecimal("sublistfinalsettle");
                        BigDecimal childListFinalSettleSub = entry.getBigDecimal("listfinalsettlesub");
                        // Parents are skipped here because they start at zero and are filled only
                        // by their leaves.
                        if(isLeaf){
                            long pid = entry.getLong("pid");
                            DynamicObject father;
                            // Walks up one level per pass. It stops at a root (pid 0) or when the
                            // parent is not among this card's rows.
                            while(pid != 0){
                                father = null;
                                // The parent is found by a linear search over the card's rows,
                                // since there is no index by id.
                                for(DynamicObject findFather :sublistEntries){
                                    long id = findFather.getLong("id");
                                    if(id == pid){
                                        father = findFather;
                                        break;
                                    }
                                }
                                // A missing parent ends the walk without error. Ancestors above it
                                // get nothing from this leaf.
                                if(father == null){
                                    break;
                                }
                                BigDecimal fatherFinalSettle = father.getBigDecimal("listfinalsettle");
                                BigDecimal fatherFinalSettleTax = father.getBigDecimal("listfinalsettletax");
                                BigDecimal fatherSublistFinalSettle = father.getBigDecimal("sublistfinalsettle");
                                BigDecimal fatherListFinalSettleSub = father.getBigDecimal("listfinalsettlesub");
                                // For a leaf of 565 under a parent holding 1130 from another leaf,
                                // the parent becomes 1695, and so does each higher ancestor that
                                // has no other leaves.
                                father.set("listfinalsettle", fatherFinalSettle.add(childFinalSettle));
                                father.set("listfinalsettletax", fatherFinalSettleTax.add(childFinalSettleTax));
                                father.set("sublistfinalsettle", fatherSublistFinalSettle.add(childSubListFinalSettle));
                                father.set("listfinalsettlesub", childListFinalSettleSub.add(fatherListFinalSettleSub));
                                // Moving to the parent's pid continues with the grandparent.
                                pid = father.getLong("pid");
                            }
                        }
                    }
                    // Cards whose model has no list rows keep an empty tree and no totals from
                    // this loop.
                    listModel.set("treesubentryentity",sublistEntries);
                    // Totals use leaf rows only. Leaves of 1130 and 565 at 13% give 1695 with tax,
                    // 195 tax and 1500 without tax.
                    listModel.set("totaloftaxamount",rowOfTax);
                    listModel.set("totaltax",rowTax);
                    listModel.set("totalamount",rowOfTax.subtract(rowTax));
                }
            }
        }
        // Rows and totals were set on entity objects, not through the model, so the views are
        // refreshed by hand.
        getView().updateView("treesubentryentity");
        getView().updateView("cardentry");
        getView().updateView("apptaxamount");
        getView().updateView("apptax");
        getView().updateView("appamount");
        //默认展开节点
        TreeSubEntryGrid entryGrid = this.getView().getControl("treesubentryentity");
        // The tree is expanded so that every level is visible after loading.
        entryGrid.setCollapse(Boolean.FALSE);
        CardEntry cardEntry = (CardEntry) this.getControl("cardentry");
        // Selecting and clicking the first card shows its tree items at once.
        cardEntry.selectRows(0);
        cardEntry.entryRowClick(0);
    }

    //树形分录汇总到父级
    private void sumToParent(String propName,BigDecimal newAmount,BigDecimal oldAmount,int index){
        // Adds the change in one tree amount to the edited row's direct parent, using the amount
        // field named by propName.
        String parentId;
        // The tree rows are read from the model as a collection and indexed by the row number from
        // the change event.
        DynamicObjectCollection treeEntries = (DynamicObjectCollection) getModel().getValue("treesubentryentity");
        DynamicObject treeEntry = treeEntries.get(index);
        parentId = treeEntry.getString("pid");
        // Roots have an empty or zero pid, so nothing is added above them.
        if(StringUtils.isEmpty(parentId) || "0".equals(parentId)){
            return;
        }
        // Only rows above the edited one are searched. This works because parents are loaded
        // before their children.
        for (int i = index-1;i >= 0;i--) {
            String curRowId = getModel().getEntryRowEntity("treesubentryentity", i).getString("id");
            // Ids are compared as strings, matching how pid was read. With a parent of 1000 and a
            // child changed from 300 to 500, the parent becomes 500 + 1000 − 300 = 1200.
            if(parentId.equals(curRowId)){
                //父级行
                BigDecimal curAmount = (BigDecimal)getModel().getValue(propName,i);
                //设置父级行
                getModel().setValue(propName,newAmount.add(curAmount).subtract(oldAmount),i);
                // Setting the parent raises its own property change, so the same delta climbs one
                // level per event until a root is reached.
                break;
            }
        }
    }

    //树形分录汇总到卡片行
    private void sumListModelEntry(int rowIndex){
        // Re-totals one card row from the leaf items of its tree. Parent rows are skipped because
        // they already include their leaves.
        DynamicObject modelEntry = getModel().getEntryRowEntity("cardentry",rowIndex);
        DynamicObjectCollection subListEntries = modelEntry.getDynamicObjectCollection("treesubentryentity");
        BigDecimal oftax = BigDecimal.ZERO;
        BigDecimal tax = BigDecimal.ZERO;
        // An empty tree gives zero totals for the card.
        for(DynamicObject subListEntry : subListEntries){
            // Only leaf items count, the same as when the tree was first loaded.
            boolean isTreeLeaf = subListEntry.getBoolean("isleaf");
            if(!isTreeLeaf){
                continue;
            }
            // 清单决算金额（含税）
            BigDecimal rowOftax = subListEntry.getBigDecimal("listfinalsettle");
            if(rowOftax == null){
                rowOftax = BigDecimal.ZERO;
            }
            oftax = oftax.add(rowOftax);
            // 清单决算税额
            BigDecimal rowAmount = subListEntry.getBigDecimal("listfinalsettletax");
            if(rowAmount == null){
                rowAmount = BigDecimal.ZERO;
            }
            tax = tax.add(rowAmount);
        }
        // 清单决算金额（不含税）
        BigDecimal amount = oftax.subtract(tax);
        // The amount without tax is derived rather than summed: 1695 with tax less 195 tax gives
        // 1500.
        getModel().setValue("totalamount", amount, rowIndex);
        // 清单决算税额
        getModel().setValue("totaltax", tax, rowIndex);
        // 清单决算金额（含税）
        getModel().setValue("totaloftaxamount", oftax, rowIndex);
    }

    //卡片行和树形分录汇总到表头
    private void sumHeadAmount(){
        // Writes the header settlement amounts. They are the signed sum of the card rows when the
        // contract is settled on its listing, otherwise the contract's settled amounts.
        IDataModel model = this.getModel();
        int rowCount = model.getEntryRowCount("cardentry");
        BigDecimal originalOftaxAmount = BigDecimal.ZERO;
        BigDecimal originalAmount = BigDecimal.ZERO;
        BigDecimal avgTaxrate = BigDecimal.ZERO;
        // Each card row adds its three totals with a coefficient taken from its sign rule.
        for(int i = 0;i < rowCount;i++){
            String cmpType = (String)model.getValue("cmptype",i);
            BigDecimal coefficient = BigDecimal.ONE;
            // "(0)" cards are left out entirely.
            if("(0)".equals(cmpType)){
                continue;
            }
            // "(-)" cards are subtracted. Cards of 1130 "(+)" and 226 "(-)" give 904 with tax. An
            // empty cmptype counts as "(+)".
            if("(-)".equals(cmpType)){
                coefficient = BigDecimal.valueOf(-1);
            }
            //决算金额（含税）
            BigDecimal rowOftax = (BigDecimal)model.getValue("totaloftaxamount",i);
            rowOftax = rowOftax.multiply(coefficient);
            originalOftaxAmount = originalOftaxAmount.add(rowOftax);
            //决算金额（不含税）
            BigDecimal rowAmount = (BigDecimal)model.getValue("totalamount",i);
            rowAmount = rowAmount.multiply(coefficient);
            originalAmount = originalAmount.add(rowAmount);
            //决算税额
            BigDecimal rowTax = (BigDecimal)model.getValue("totaltax",i);
            rowTax = rowTax.multiply(coefficient);
            avgTaxrate = avgTaxrate.add(rowTax);
        }
        // Without listing settlement the card sums are thrown away and replaced by the settled
        // amounts copied from the contract.
        Boolean isOnList = (Boolean)model.getValue("isonlist");
        // isonlist is unboxed here, so it must hold a value. contractChange and an empty contract
        // both set it.
        if(!isOnList){
            originalOftaxAmount = (BigDecimal)model.getValue("settletaxamount");
            originalAmount = (BigDecimal)model.getValue("settleamount");
            avgTaxrate = (BigDecimal)model.getValue("settletax");
        }
        // beginInit and endInit make these writes skip change handling, so the views are refreshed
        // explicitly below.
        model.beginInit();
        //决算金额（含税）
        model.setValue("apptaxamount",originalOftaxAmount);
        //决算金额（不含税）
        model.setValue("appamount",originalAmount);
        //决算税额
        model.setValue("apptax",avgTaxrate);
        model.endInit();
        // The three header fields are refreshed so the values written during init show on the
        // form.
        this.getView().updateView("apptaxamount");
        this.getView().updateView("appamount");
        this.getView().updateView("apptax");
    }

}
