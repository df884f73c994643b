/*
 * Drives the edit form of a settlement bill for outgoing (pay direction OUT) contracts, on top of
 * AbstractContractSettleEditUI. Choosing a contract runs onChangeContract. It blocks the choice
 * while another unaudited settlement of that contract exists, rebuilds the pay item entry from
 * fixed pay items, copies the contract's flags, tax rate and party B, and rebuilds the listing
 * cards through loadContractListing. Edits to a listing row's quantity, amount, tax, tax-inclusive
 * amount or rate are handled in propertyChanged. It recomputes that row's three amounts in init
 * mode and then the card and header totals. A change of period reloads claim-sourced item amounts
 * from audited claim bills, and beforeF7Select narrows every lookup it handles to the bill's
 * project, contract or contract parties.
 */
package kd.pmgt.pmct.formplugin;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.pmgt.pmbs.business.helper.ContractHelper;
import kd.pmgt.pmbs.business.helper.ProjectHelper;
import kd.pmgt.pmbs.business.utils.ContractTypeUtils;
import kd.pmgt.pmbs.common.enums.PayDirectionEnum;
import kd.pmgt.pmbs.common.utils.DetailBillUtils;
import kd.pmgt.pmbs.common.utils.EcPeriodUtils;
import kd.pmgt.pmct.business.helper.ContractSettleHelper;
import kd.pmgt.pmct.business.service.ProjectBudgetItemService;
import kd.pmgt.pmct.common.enums.ComputeSourceEnum;
import kd.pmgt.pmct.common.enums.PayItemTypeEnum;

/**
 * 支出合同结算-编辑插件.
 */
public class OutContractSettleEditUI extends AbstractContractSettleEditUI {
    private static final Log logger = LogFactory.getLog(OutContractSettleEditUI.class);

    /**
     * Registers this plugin for card row clicks and for F7 selection on four basedata fields,
     * whose lookup filters are built in beforeF7Select. The detail view of the project and of the
     * contract is replaced by forms of this module.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        // 清单模型分录行点击事件
        CardEntry cardEntry = getView().getControl("listmodelentry");
        // Row clicks on the listing cards go to entryRowClick, which only calls the parent.
        cardEntry.addRowClickListener(this);

        //预算科目F7事件
        BasedataEdit outBudget = this.getControl("outbudget");
        outBudget.addBeforeF7SelectListener(this);
        //合同乙方
        BasedataEdit contPartB = this.getControl("contpartb");
        contPartB.addBeforeF7SelectListener(this);

        // 付款科目
        BasedataEdit paymentItemF7 = this.getView().getControl("paybudgetitem");
        paymentItemF7.addBeforeF7SelectListener(this);
        //详细预算科目
        BasedataEdit detailBudgetItem = this.getControl("detailbudgetitem");
        detailBudgetItem.addBeforeF7SelectListener(this);

        // 查看项目详情
        BasedataEdit project = getView().getControl("project");
        project.addBeforeF7ViewDetailListener(beforeF7ViewDetailEvent -> {
            // Cancelling the default detail view stops the platform form from opening; the project
            // detail form built by ProjectHelper from the picked key opens instead.
            beforeF7ViewDetailEvent.setCancel(true);
            getView().showForm(ProjectHelper.getProjectDetailShowParameter(beforeF7ViewDetailEvent.getPkId()));
        });

        // 查看合同详情
        BasedataEdit contract = getView().getControl("contract");
        contract.addBeforeF7ViewDetailListener(beforeF7ViewDetailEvent -> {
            // Opens the outgoing contract bill for the picked key, in place of the default
            // basedata view.
            beforeF7ViewDetailEvent.setCancel(true);
            getView().showForm(DetailBillUtils.viewDetail("pmct_outcontract", beforeF7ViewDetailEvent.getPkId()));
        });
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        super.entryRowClick(evt);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // The parent fills its defaults first; the current period and its begin and end dates are
        // then written over them. When EcPeriodUtils returns no period, those three fields keep
        // whatever the parent set.
        super.afterCreateNewData(e);
        DynamicObject period = EcPeriodUtils.getCurrentPeriod();
        if (period != null) {
            this.getModel().setValue("period", period.getPkValue());
            this.getModel().setValue("begindate", period.getDate("begindate"));
            this.getModel().setValue("enddate", period.getDate("enddate"));
        }

        // On a new bill the three groups of summary fields (tax-inclusive, tax-exclusive and tax)
        // are hidden. The three flex panels that hold them are then refreshed so the hidden state
        // is shown.
        this.getView().setVisible(false, new String[]{"sumamountfield_org_pro"});
        this.getView().setVisible(false, new String[]{"sumnotcaloftaxamt_org_pro"});
        this.getView().setVisible(false, new String[]{"sumsettleoftaxamt_org_pro"});

        this.getView().setVisible(false, new String[]{"sumcalofamt"});
        this.getView().setVisible(false, new String[]{"sumnotcalofamt"});
        this.getView().setVisible(false, new String[]{"sumsettleofamt"});

        this.getView().setVisible(false, new String[]{"sumcaltaxamt"});
        this.getView().setVisible(false, new String[]{"sumnotcaltaxamt"});
        this.getView().setVisible(false, new String[]{"sumsettletaxamt"});

        this.getView().updateView("flexpanelap2");
        this.getView().updateView("flexpanelap21");
        this.getView().updateView("flexpanelap22");
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
    }

    /**
     * 操作后调用
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // The parent handles the change first; this method then reacts only to five listing row
        // fields, and every other property falls through the switch with amtChangeFlag false.
        super.propertyChanged(e);

        String propName = e.getProperty().getName();
        ChangeData[] valueSet = e.getChangeSet();
        // Only the first entry of the change set is read, so in a multi-row change only that row
        // is recomputed here.
        Object propValue = valueSet[0].getNewValue();
        int curIndex = valueSet[0].getRowIndex();
        int parentRowIndex = valueSet[0].getParentRowIndex();
        DynamicObject parentRow, currentRow = null;
        // A row is found only when the change sits in the listentry subentry under a card of
        // listmodelentry. A header field gives negative indexes, and currentRow stays null.
        if(parentRowIndex >= 0 && curIndex >= 0){
            parentRow = getModel().getEntryRowEntity("listmodelentry", parentRowIndex);
            if(parentRow != null){
                currentRow = parentRow.getDynamicObjectCollection("listentry").get(curIndex);
            }
        }
        // Each case fills only some of these values. Anything left unset stays zero and is written
        // back as zero by the block after the switch, for example all three amounts when a
        // quantity row has a zero tax-inclusive price.
        BigDecimal qty = BigDecimal.ZERO;
        BigDecimal amount = BigDecimal.ZERO;
        BigDecimal tax = BigDecimal.ZERO;
        BigDecimal ofTaxAmount = BigDecimal.ZERO;
        BigDecimal preAmount = BigDecimal.ZERO;
        BigDecimal taxRate = BigDecimal.ZERO;
        DynamicObject currency = (DynamicObject) getModel().getValue("currency");
        // 计算精度取币别金额精度，无币别时按10位
        int amtPrecision = currency==null?10:currency.getInt("amtprecision");

        boolean amtChangeFlag = false;
        switch (propName) {
            // The quantity is checked against the remaining quantity. For example, total 10 with 7
            // already measured leaves 3, so 4 is rejected unless the contract is open-ended.
            // Otherwise the cumulative quantity is set and the amounts are derived from the
            // tax-inclusive unit price.
            case "thisqty":
                amtChangeFlag = true;
                qty = (BigDecimal) propValue;
                if (currentRow != null) {
                    BigDecimal totalQty = currentRow.getBigDecimal("totalqty");
                    BigDecimal preQty = currentRow.getBigDecimal("preqty");
                    preAmount = currentRow.getBigDecimal("preamout");
                    BigDecimal balanceQty = totalQty.subtract(preQty);
                    DynamicObject contract = (DynamicObject) getModel().getValue("contract");
                    // 是否是开口合同，开口合同不需要校验该规则
                    boolean openedContract = contract.getBoolean("openedcontract");
                    // 本期计量数量>总数量-期初累计计量数量 校验
                    if (qty.compareTo(balanceQty) > 0 && !openedContract) {
                        this.getView().showMessage(ResManager.loadKDStringExt("本期计量数量不能超过（总数量-期初累计计量数量）。", "OutContractSettleEditUI_2", "pmgt-pmct-formplugin", new Object[0]));
                        // 让本期为0
                        getModel().setValue("thisqty", BigDecimal.ZERO, curIndex, parentRowIndex);
                        // After the quantity is reset to zero, the return skips all amount and
                        // total recalculation for the rejected input.
                        return;
                    }
                    // 累计计量数量
                    getModel().setValue("lstqty", preQty.add(qty), curIndex, parentRowIndex);

                    BigDecimal taxPrice = currentRow.getBigDecimal("curtaxprice");
                    // A zero tax-inclusive price derives nothing, so this row's amounts and tax
                    // end up zero.
                    if(taxPrice.compareTo(BigDecimal.ZERO) != 0){
                        DynamicObject rateObj = currentRow.getDynamicObject("listrate");
                        if(rateObj != null){
                            taxRate = rateObj.getBigDecimal("taxrate");
                        }
                        // taxRate starts at zero and becomes null only if the rate object holds a
                        // null rate. Without a rate object, the zero rate makes the tax-exclusive
                        // amount equal the tax-inclusive one.
                        if(taxRate != null){
                            // The stored rate is a percentage and is turned into a fraction (13
                            // becomes 0.13). Division by 100 always terminates, so the unscaled
                            // divide cannot throw. Example: price 113, quantity 2 gives 226; at
                            // currency precision 2 that splits into 200.00 plus tax 26.00.
                            taxRate = taxRate.divide(BigDecimal.valueOf(100));
                            ofTaxAmount =  taxPrice.multiply(qty);
                            // 按币别精度计算不含税金额
                            amount = ofTaxAmount.divide(BigDecimal.ONE.add(taxRate), amtPrecision,RoundingMode.HALF_UP);
                            tax = ofTaxAmount.subtract(amount);
                        }
                    }
                    //本期+
                    getModel().setValue("lstamount",preAmount.add(amount),curIndex,parentRowIndex);
                }
                break;
            case "thisamount":
                // Here the tax-exclusive amount is the input, and the tax-inclusive amount is
                // amount × (1 + rate) with no rounding. For example 200 at 13% gives 226 and tax
                // 26; with a zero or missing rate the two amounts are equal and tax stays zero.
                amtChangeFlag = true;
                if(currentRow != null){
                    BigDecimal thisAmount = (BigDecimal) propValue;
                    DynamicObject rateObj = currentRow.getDynamicObject("listrate");
                    if(rateObj != null){
                        taxRate = rateObj.getBigDecimal("taxrate");
                    }
                    preAmount = currentRow.getBigDecimal("preamout");
                    if(taxRate != null){
                        taxRate = taxRate.divide(BigDecimal.valueOf(100));
                        if(taxRate.compareTo(BigDecimal.ZERO) != 0){
                            ofTaxAmount = thisAmount.multiply(BigDecimal.ONE.add(taxRate));
                            tax = ofTaxAmount.subtract(thisAmount);
                        }else{
                            ofTaxAmount = thisAmount;
                        }
                    }
                    amount = thisAmount;
                    //本期+
                    getModel().setValue("lstamount",preAmount.add(amount),curIndex,parentRowIndex);
                }
                break;
            case "thistax":
                // The edited tax is taken as given and the stored tax-inclusive amount is kept.
                // The tax-exclusive amount is their difference, for example 226 − 20 = 206, and
                // the rate is not consulted.
                amtChangeFlag = true;
                if(currentRow != null){
                    tax = (BigDecimal) propValue;
                    ofTaxAmount = currentRow.getBigDecimal("thisoftaxmount");
                    preAmount = currentRow.getBigDecimal("preamout");
                    amount = ofTaxAmount.subtract(tax);
                }
                break;
            case "thisoftaxmount":
                // The tax-inclusive amount is the input and is split by the row rate, rounded half
                // up to 10 decimal places. For example 226 at 13% gives 200.0000000000 and tax
                // 26.0000000000; a zero rate keeps the whole sum as the tax-exclusive amount.
                amtChangeFlag = true;
                if(currentRow != null){
                    ofTaxAmount = (BigDecimal) propValue;
                    DynamicObject rateObj = currentRow.getDynamicObject("listrate");
                    if(rateObj != null){
                        taxRate = rateObj.getBigDecimal("taxrate");
                    }
                    preAmount = currentRow.getBigDecimal("preamout");
                    if(taxRate != null){
                        taxRate = taxRate.divide(BigDecimal.valueOf(100));
                        if(taxRate.compareTo(BigDecimal.ZERO) != 0){
                            amount = ofTaxAmount.divide(BigDecimal.ONE.add(taxRate), 10,RoundingMode.HALF_UP);
                            tax = ofTaxAmount.subtract(amount);
                        }else{
                            amount = ofTaxAmount;
                        }
                    }
                    //本期+
                    getModel().setValue("lstamount",preAmount.add(amount),curIndex,parentRowIndex);
                }
                break;
            case "listrate":
                // The new rate comes from the change itself, not from the row. The stored
                // tax-exclusive amount is held fixed while the tax-inclusive amount and tax follow
                // the new rate. Clearing the rate leaves it at zero, so tax becomes zero.
                amtChangeFlag = true;
                if(currentRow != null){
                    DynamicObject rateObj = (DynamicObject) propValue;
                    if(rateObj != null){
                        taxRate = rateObj.getBigDecimal("taxrate");
                    }
                    BigDecimal thisAmount = currentRow.getBigDecimal("thisamount");
                    preAmount = currentRow.getBigDecimal("preamout");
                    if(taxRate != null){
                        taxRate = taxRate.divide(BigDecimal.valueOf(100));
                        if(taxRate.compareTo(BigDecimal.ZERO) != 0){
                            ofTaxAmount = thisAmount.multiply(BigDecimal.ONE.add(taxRate));
                            tax = ofTaxAmount.subtract(thisAmount);
                        }else{
                            ofTaxAmount = thisAmount;
                        }
                    }
                    amount = thisAmount;
                    //本期+
                    getModel().setValue("lstamount",preAmount.add(amount),curIndex,parentRowIndex);
                }
                break;
        }


        if(amtChangeFlag){
            // Writing in init mode keeps these three setValue calls from re-entering the cases
            // above, since each case would again recompute the other two amounts. The entry is
            // refreshed afterwards because values set in init mode are not pushed to the view.
            this.getModel().beginInit();
            getModel().setValue("thisamount",amount,curIndex,parentRowIndex);
            getModel().setValue("thisoftaxmount",ofTaxAmount,curIndex,parentRowIndex);
            getModel().setValue("thistax",tax,curIndex,parentRowIndex);
            this.getModel().endInit();
            this.getView().updateView("listentry");

            getModel().setValue("lstamount",preAmount.add(amount), curIndex);

            // The card totals are summed before the header totals, and the item entry's enabled
            // state is reset last.
            sumListModelAmount();
            sumHeadAmount();

            ContractSettleHelper.setEnableItementry(this.getView());
        }
    }

    /**
     * Rebuilds the listing cards from the list configuration of the contract's type. Each card
     * gets the configured tab name and config id, plus a sign marker chosen from the compute rule:
     * 00 gives (+), 01 gives (-), 02 gives (0), and any other code leaves cmptype empty.
     */
    private void loadContractListing(DynamicObject contract){
        DynamicObject  contractType = contract.getDynamicObject("contracttype");
        // 获取清单列表配置
        DynamicObjectCollection listConfigs = ContractTypeUtils.getListConfigs(contractType);
        // The previous contract's card rows are cleared first, so a contract type with no list
        // configuration leaves no cards.
        getModel().deleteEntryData("listmodelentry");
        if(null==listConfigs||listConfigs.isEmpty()){
            return;
        }

        for (DynamicObject listConfig : listConfigs) {
            String tabName = listConfig.getString("tabname");
            String cmpRule = listConfig.getString("computerule");
            int rowIndex = this.getModel().createNewEntryRow("listmodelentry");
            getModel().setValue("modelname", tabName, rowIndex);
            getModel().setValue("listmodelid", listConfig.getPkValue(), rowIndex);
            if("00".equals(cmpRule)){
                getModel().setValue("cmptype", "(+)", rowIndex);
            }else if("01".equals(cmpRule)){
                getModel().setValue("cmptype", "(-)", rowIndex);
            }else if("02".equals(cmpRule)){
                getModel().setValue("cmptype", "(0)", rowIndex);
            }
        }
        CardEntry cardEntry = getControl("listmodelentry");
        // At least one card exists here because empty configurations returned earlier, so the
        // first card is selected.
        cardEntry.selectRows(0);
    }

    @Override
    public void afterBindData(EventObject e) {
        // Bills without a listing hide the listing panel. For listing bills the first card is
        // selected and clicked, so that its listentry rows are shown.
        super.afterBindData(e);

        boolean isOnList = (boolean) this.getModel().getValue("isonlist");

        if (!isOnList) {
            this.getView().setVisible(Boolean.valueOf(false), new String[]{"listingpanelap"});
        } else {
            int rowCount = this.getModel().getEntryRowCount("listmodelentry");
            if (rowCount > 0) {
                CardEntry cardEntry = this.getControl("listmodelentry");
                cardEntry.selectRows(0);
                cardEntry.entryRowClick(0);
            }
        }

        // Runs for both kinds of bill after binding, so the item entry's enabled state matches the
        // loaded data.
        ContractSettleHelper.setEnableItementry(this.getView());
    }

    /**
     * 期间.
     */
    @Override
    public void onPeriodChange() {
        // Clearing the period also clears both dates. The period and the contract must both be set
        // before any claim amounts are loaded.
        DynamicObject period = (DynamicObject) this.getModel().getValue("period");
        this.getModel().setValue("begindate", period == null ? null : period.getDate("begindate"));
        this.getModel().setValue("enddate", period == null ? null : period.getDate("enddate"));

        DynamicObject contract = (DynamicObject) getModel().getValue("contract");
        // The claim amounts are written in init mode, so the row handlers do not recompute them one by one
        // from the rate; the totals are recomputed once afterwards.
        this.getModel().beginInit();
        // Only item rows whose pay item has the CLAIM compute source are touched. Their three
        // amounts come from the audited (status C) claim bill of this contract and period, or are
        // cleared when no such bill is found.
        if (period != null && contract != null) {
            // 更新分录项金额
            int rowCount = getModel().getEntryRowCount("itementry");
            for (int index = 0; index < rowCount; index++) {
                DynamicObject payItem = (DynamicObject) getModel().getValue("payitem", index);
                String computeSource = payItem.getString("computesource");
                if (computeSource.equals(ComputeSourceEnum.CLAIM.getValue())) {
                    QFilter[] filters = new QFilter[]{
                        new QFilter(
                            "contract", "=", contract.getPkValue()),
                        new QFilter("period", "=", period.getPkValue()),
                        new QFilter("billstatus", "=", "C")
                    };
                    DynamicObject claim = BusinessDataServiceHelper.loadSingle("pmct_outclaimbill",
                        String.join(",",
                            "claimoftaxamount",
                            "claimamount",
                            "taxamount"),
                        filters);
                    getModel().setValue("oftaxamount",
                        claim == null ? null : claim.getBigDecimal("claimoftaxamount"),
                        index);
                    getModel().setValue("amount",
                        claim == null ? null : claim.getBigDecimal("claimamount"),
                        index);
                    getModel().setValue("taxamt",
                        claim == null ? null : claim.getBigDecimal("taxamount"),
                        index);
                    // Each claim row is rechecked as soon as its amounts are set, while the model
                    // is still in init mode; the overall total is computed once after endInit.
                    this.checkNeedReComputeItem(index);
                }
            }
        } else {
            // Without a period or a contract, every claim-sourced row has its three amounts
            // cleared and is rechecked the same way.
            int rowCount = getModel().getEntryRowCount("itementry");
            for (int index = 0; index < rowCount; index++) {
                DynamicObject payItem = (DynamicObject) getModel().getValue("payitem", index);
                String computeSource = payItem.getString("computesource");
                if (computeSource.equals(ComputeSourceEnum.CLAIM.getValue())) {
                    getModel().setValue("oftaxamount", null, index);
                    getModel().setValue("amount", null, index);
                    getModel().setValue("taxamt", null, index);
                    this.checkNeedReComputeItem(index);
                }
            }
        }
        this.getModel().endInit();
        this.computeTotal();
    }

    @Override
    public void onChangeContract() {
        IDataModel model = this.getModel();
        DynamicObject contract = (DynamicObject) model.getValue("contract");
        if (contract != null) {
            // Loads the settlement bills of this contract that are not yet audited (status other
            // than C). The choice is rejected unless the first bill found is the current one, and
            // the error shows that bill's number.
            QFilter filter = new QFilter("billstatus", "!=", "C");
            filter.and(new QFilter("contract", "=", contract.getPkValue()));
            DynamicObject[] existedBills = BusinessDataServiceHelper.load(
                "pmct_outcontract_settle",
                "billno",
                new QFilter[]{filter});
            DynamicObject dataEntity = model.getDataEntity();
            if (existedBills.length > 0 && !dataEntity.getString("id")
                .equals(existedBills[0].getString("id"))) {
                throw new KDBizException(
                    String.format(ResManager.loadKDString("请先审核支出合同结算单%s，再处理后续单据。",
                            "OutContractSettleEditUI_6",
                            "pmgt-pmct-formplugin",
                            new Object[0]),
                        existedBills[0].getString("billno")));
            }
        }

        //删除费用项
        model.deleteEntryData("itementry");

        // With no contract, the contract-derived flags, tax rate, attribute, listing entries and
        // party B are reset, and party B becomes editable before returning.
        if (contract == null) {
            // 合同为空时,税率,币别,表身清单设置为默认值false
            model.setValue("taxrate", null);
            model.setValue("ismultirate", Boolean.FALSE);
            model.setValue("ismulticurrency", Boolean.FALSE);
            model.setValue("isonlist", Boolean.FALSE);
            model.setValue("contattr", null);
            DynamicObjectCollection modelEntry = model.getEntryEntity("listmodelentry");
            if (modelEntry != null) {
                model.deleteEntryData("listmodelentry");
            }
            DynamicObjectCollection listEntry = model.getEntryEntity("listentry");
            if (listEntry != null) {
                model.deleteEntryData("listentry");
            }
            model.setValue("contpartb", null);
            getView().setEnable(Boolean.TRUE, new String[]{"contpartb"});
            return;
        }

        // All later values come from the full contract record loaded by key, not from the F7 value
        // held in the field.
        DynamicObject singleContract = BusinessDataServiceHelper.loadSingle(contract.getPkValue(), "pmct_outcontract");

        Boolean isMultiContract = (Boolean) model.getValue("ismulticontract");
        DynamicObject conProject = singleContract.getDynamicObject("project");
        // A single-contract bill always takes the contract's project, even when that project is
        // empty. A multi-contract bill fills the project only when the contract's org equals the
        // bill's org and no project has been chosen yet.
        if (!isMultiContract) {
            if(conProject != null){
                model.setValue("project",conProject.getPkValue());
            } else {
                model.setValue("project",null);
            }
        } else {
            String orgPk = singleContract.getDynamicObject("org").getPkValue().toString();
            DynamicObject curOrg = (DynamicObject) model.getValue("org");
            String curOrgPk = curOrg.getPkValue().toString();
            DynamicObject curProject = (DynamicObject) model.getValue("project");
            if (orgPk.equals(curOrgPk)) {
                if(conProject  != null &&curProject == null){
                    model.setValue("project",conProject.getPkValue());
                }
            }
        }

        model.setValue("ismulticurrency", singleContract.getBoolean("ismulticurrency"));
        model.setValue("ismultirate", singleContract.getBoolean("ismultirate"));
        model.setValue("isonlist", singleContract.getBoolean("isonlist"));
        // The listing tax rate takes precedence over the contract's own tax rate. If both are
        // empty, the bill's tax rate keeps its earlier value, and the resolved rate object is
        // passed on to initContractSettleItem.
        DynamicObject taxRate = singleContract.getDynamicObject("lsttaxrate");
        if (taxRate != null) {
            model.setValue("taxrate", taxRate.getPkValue());
        } else {
            taxRate = singleContract.getDynamicObject("taxrate");
            if(taxRate != null){
                model.setValue("taxrate", taxRate.getPkValue());
            }
        }

        // 加载预置的费用项
        DynamicObject contractType = singleContract.getDynamicObject("contracttype");
        // Without a contract type this returns after the tip. Visibility of the listing panel, the
        // contract totals, party B and the listing cards are then not refreshed.
        if(contractType == null){
            this.getView().showTipNotification(ResManager.loadKDString("当前合同的合同类型为空。","OutContractSettleEditUI_5", "pmgt-pmct-formplugin", new Object[0]));
            return;
        }
        Object contTypePk = contractType.getPkValue();
        // Loads the enabled pay items of fixed type that are either preset or bound to this
        // contract's type. Preset items come first, then the rest ordered by number.
        QFilter commonFilter = new QFilter("enable", "=", "1");
        commonFilter.and("paymentitemtype","=",PayItemTypeEnum.FIXED.getValue());//只带出固定项
        QFilter preFilter = new QFilter("ispreitem", "=", Boolean.TRUE).and(commonFilter);

        QFilter contTypeFilter = new QFilter("contracttype", "in", Collections.singleton(contTypePk)).and(commonFilter);
        boolean isMultiRate = singleContract.getBoolean("ismultirate");
        boolean isOnList = singleContract.getBoolean("isonlist");
        DynamicObject[] payItems = BusinessDataServiceHelper
            .load("pmct_payitem", String.join(",", "id,isupdateamount,computesource,ispreitem," + "description"),
                new QFilter[]{preFilter.or(contTypeFilter)}, "ispreitem desc,number asc");
        ORM orm = ORM.create();
        DynamicObjectCollection itemEntry = getModel().getEntryEntity("itementry");
        // One row id per pay item is generated up front. Because the entry was emptied above,
        // itemIndex equals the new row index, so each id goes to its own row.
        long[] itemEntryIds = orm.genLongIds(itemEntry.getRootEntityType(), payItems.length);
        int itemIndex = 0;
        for (DynamicObject payItem : payItems) {
            int row = model.createNewEntryRow("itementry");
            model.setValue("itementry.id", itemEntryIds[itemIndex], itemIndex);
            model.setValue("payitem", payItem.getPkValue(), row);
            // Among preset items, only the one matching SETTLE_PAY_ITEM_ID gets contract-specific
            // setup; other preset items are left blank. Non-preset items carry their description
            // into the remark.
            if (payItem.getBoolean("ispreitem")) {
                if(StringUtils.equals(SETTLE_PAY_ITEM_ID.toString(),payItem.getString("id"))){
                    this.initContractSettleItem(singleContract, taxRate, isMultiRate, isOnList);
                }
            } else {
                model.setValue("remark", payItem.getString("description"), row);
            }
            itemIndex++;
        }
        if (!isOnList) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"listingpanelap"});
        } else {
            this.getView().setVisible(Boolean.TRUE, new String[]{"listingpanelap"});
        }
        // 填充合同总金额，已结算金额
        model.setValue("conttotaloftaxamount", singleContract.getBigDecimal("totaloftaxamount"));
        model.setValue("totalsettleoftaxamount", singleContract.getBigDecimal("totalsettleoftaxamount"));
        // Party B stays editable only for multi-party contracts. It is then filled from the
        // contract either way, before the listing cards are rebuilt.
        if(singleContract.getBoolean("ismulticontract")){
            getView().setEnable(true,"contpartb");
        }else{
            getView().setEnable(false,"contpartb");
        }
        model.setValue("contpartb",singleContract.getDynamicObject("partb"));
        //加载合同清单
        loadContractListing(singleContract);
    }


    /**
     * 初始化合同结算项.
     *
     * @param contract   合同
     * @param taxRate    税率
     * @param isMultiRate 是否为多税率
     * @param isOnList    是否为清单
     */
    private void initContractSettleItem(DynamicObject contract, DynamicObject taxRate, boolean isMultiRate, boolean isOnList) {
        // 清单合同或多方合同结算时，不自动带出付款科目
        boolean ismultiContract = (Boolean) this.getModel().getValue("ismulticontract");
        // The last item row is the one just created for this preset item.
        int lastRow = this.getModel().getEntryRowCount("itementry") - 1;
        // 自动填入合同的付款科目
        if (!isMultiRate && !isOnList & !ismultiContract) {
            // Together with the next check, the pay budget item is copied from the contract
            // whenever the bill is neither a listing nor multi-contract, whatever the multi-rate
            // flag. It is written to the last item row, which is the settle item row just created.
            this.getModel().setValue("paybudgetitem", contract.getDynamicObject("budgetitem"), lastRow);
        }

        // 多税率合同同样带出付款科目
        if (isMultiRate && !isOnList && !ismultiContract) {
            this.getModel().setValue("paybudgetitem", contract.getDynamicObject("budgetitem"), lastRow);
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        String propertyName = event.getProperty().getName();
        event.getRow();

        // The three budget item lookups are limited to the project's OUT-direction budget items,
        // with single selection. Without a header project the lookup is cancelled; a null filter
        // from the service leaves the lookup unrestricted.
        if("outbudget".equals(propertyName) || "paybudgetitem".equals(propertyName) || "detailbudgetitem".equals(propertyName)){
            DynamicObject project = (DynamicObject) getModel().getValue("project");
            if (project == null) {
                getView().showTipNotification(
                    ResManager.loadKDString("单据头项目字段为空。", "OutContractSettleEditUI_4", "pmgt-pmct-formplugin", new Object[0]));
                event.setCancel(true);
                return;
            }
            QFilter idFilter =
                    new ProjectBudgetItemService().getBudgetItemFilterByProject(project, PayDirectionEnum.OUT.getValue());
            if(idFilter == null){
                return;
            }
            ListShowParameter parameter = (ListShowParameter)event.getFormShowParameter();
            parameter.setMultiSelect(false);
            parameter.getListFilterParameter().getQFilters().add(idFilter);
        }else if("contract".equals(propertyName)){
            ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
            List<QFilter> qFilters = showParameter.getListFilterParameter().getQFilters();
            Boolean isMultiContract =  (Boolean)getModel().getValue("ismulticontract");
            // The contract list is narrowed only when more than one filter is already present. The
            // last "id in" filter with a value is taken as the contract range.
            if(qFilters.size() > 1){
                List<Long> contractIds = new ArrayList<>(16);
                QFilter contractQFilter = null;
                for (QFilter qFilter : qFilters) {
                    if(qFilter.getProperty().startsWith("id")
                            && qFilter.getCP().equals("in")
                            && qFilter.getValue() != null){
                        contractQFilter = qFilter;
                        contractIds = (List)qFilter.getValue();
                    }

                }
                // A multi-contract bill replaces the range with the multi-party settlement
                // contracts for the bill's project and org, either of which may be null. Other
                // bills keep only the range ids whose pmct_contracttpl record has
                // multipartsettlement false, and also filter on that flag.
                if(isMultiContract){
                    //如果单据配置了多方合同结算，选择合同范围扩大到多方合同
                    contractIds.clear();
                    DynamicObject org = (DynamicObject) getModel().getValue("org");
                    DynamicObject project = (DynamicObject) getModel().getValue("project");
                    Long orgpk = org != null ? Long.parseLong(org.getPkValue().toString()) : null;
                    Long propk = project != null ? Long.parseLong(project.getPkValue().toString()) : null;
                    DynamicObject[] shareContracts = ContractHelper.getContractByMultiPartSettle(propk, orgpk);
                    if (shareContracts != null && shareContracts.length > 0) {
                        for (DynamicObject shareContract : shareContracts) {
                            contractIds.add(Long.parseLong(shareContract.getPkValue().toString()));
                        }
                    }
                }else{
                    //如果单据未配置多方合同结算,选择合同范围排除多方合同
                    QFilter contractIdsFilter = new QFilter("id", "in",contractIds);
                    List <Long> nonMultipartContractIds = Arrays.stream(BusinessDataServiceHelper
                            .load("pmct_contracttpl", "multipartsettlement",
                                    new QFilter[]{contractIdsFilter}))
                            .filter(contract -> !contract.getBoolean("multipartsettlement")).map(it -> it.getLong("id"))
                            .collect(Collectors.toList());
                    contractIds.clear();
                    //排除了多方合同结算的合同范围
                    contractIds.addAll(nonMultipartContractIds);
                    showParameter.getListFilterParameter().getQFilters()
                            .add(new QFilter("multipartsettlement", "=", false));
                }
                // If no id filter was found and ids remain, all list filters are replaced by a
                // single id filter. If one was found, the new range is ANDed onto it, and an empty
                // range with no existing filter adds nothing.
                if(contractQFilter == null && contractIds.size() > 0){
                    contractQFilter = new QFilter("id", "in", contractIds);
                    showParameter.getListFilterParameter().setQFilters(Collections.singletonList(contractQFilter));
                }else if(contractQFilter != null){
                    contractQFilter.and(new QFilter("id", "in", contractIds));
                }
            }
            // The status filtering from ContractHelper runs for every contract lookup, including
            // those with one filter or none.
            ContractHelper.getContractByStatus("pmct_outcontract_settle", showParameter, PayDirectionEnum.OUT.getValue());
        }
        // Party B choices are limited to the contract's party B and its other parties. With no
        // contract the "id in" list is empty.
        if("contpartb".equals(propertyName)){
            DynamicObject contract = (DynamicObject) getModel().getValue("contract");
            List<Object> contPartBs = new ArrayList<>();
            if(contract!=null){
                DynamicObject partB = contract.getDynamicObject("partb");
                DynamicObjectCollection otherPart = contract.getDynamicObjectCollection("otherpart");
                contPartBs.add(partB.getPkValue());
                if(!otherPart.isEmpty()){
                    for (DynamicObject other : otherPart) {
                        contPartBs.add(other.getDynamicObject("fbasedataid").getPkValue());
                    }
                }
            }
            QFilter contPartBFilter = new QFilter("id","in", contPartBs);
            ListShowParameter parameter = (ListShowParameter)event.getFormShowParameter();
            parameter.getListFilterParameter().getQFilters().add(contPartBFilter);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
    }
}
