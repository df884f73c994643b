/*
 * Drives the edit form of a payment application raised against an outgoing contract, keeping its
 * header totals, per-row tax split, budget split rows, claimed invoices and loan offsets in step
 * as the user edits. Field changes flow into propertyChanged, which recomputes each pay-detail row
 * so that tax plus net equals the tax-inclusive amount, and rebuilds the net total less loans.
 * Choosing a contract pulls in cumulative contract amounts, budget rows and fund-plan figures.
 * Picking or removing invoices writes claim flags and contract invoice totals straight to the
 * database and then saves the bill. Before save, submit or audit, the contract amounts are read
 * again; any drift is recorded under the page-cache key "flag", which afterDoOperation consumes to
 * refresh the form and warn.
 */
package kd.pmgt.pmct.formplugin.apply;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pmgt.pmbs.business.helper.ContractHelper;
import kd.pmgt.pmbs.business.helper.ContractPayItemHelper;
import kd.pmgt.pmbs.business.helper.project.ProjectF7FilterHelper;
import kd.pmgt.pmbs.common.enums.BudgetSourceTypeEnum;
import kd.pmgt.pmbs.common.enums.InvoiceStatusEnum;
import kd.pmgt.pmbs.common.enums.NodeSettingSourceEnum;
import kd.pmgt.pmbs.common.enums.OperationEnum;
import kd.pmgt.pmbs.common.enums.PayDirectionEnum;
import kd.pmgt.pmbs.common.enums.StatusEnum;
import kd.pmgt.pmbs.common.utils.CurrencyHelper;
import kd.pmgt.pmbs.common.utils.DetailBillUtils;
import kd.pmgt.pmbs.common.utils.EcPeriodUtils;
import kd.pmgt.pmbs.common.utils.ProjectPermissionHelper;
import kd.pmgt.pmct.business.helper.InvoiceHelper;
import kd.pmgt.pmct.business.manage.MonthlyFundPlanEditService;
import kd.pmgt.pmct.business.manage.MultiSettleAmtService;
import kd.pmgt.pmct.formplugin.base.AbstractPmctBillPlugin;

/**
 * @desciption 付款申请单单据插件
 */
public class ApplyPaymentEditPlugin extends AbstractPmctBillPlugin implements BeforeF7SelectListener {

    /**
     * Prefix for the algorithm key passed to QueryServiceHelper.queryDataSet in queryEntityData,
     * where ".one" is appended to it.
     */
    private static final String algoKey = ApplyPaymentEditPlugin.class.getName();
    /**
     * The operation keys below are matched against FormOperate.getOperateKey() in
     * beforeDoOperation and afterDoOperation. A key handled in both, such as DELETE_INVOICE or the
     * save group, gets work done on each side of the operation.
     */
    private static final String ADD_INVOICE = "newinvoiceentry";
    private static final String DELETE_INVOICE = "deleteinvoiceentry";
    private static final String DELETE_PAYENTRY = "deletepayentry";
    private static final String NEW_PAYENTRY = "newpayentry";
    private static final String NEW_SPLITENTRY = "newsplitentry";
    private static final String OP_SAVE = "save";
    private static final String OP_SUBMIT = "submit";
    private static final String OP_AUDIT = "audit";
    private static final String TRACKUP = "trackup";
    /**
     * Key of the payment-split panel, which contractValueChange and showPaySplitPanel show or hide
     * according to the contract's project and its multi-party settlement setting.
     */
    private static final String PLAYSPLITPANEL = "playsplitpanel";

    /**
     * Defaults the period of a new bill to the current period from EcPeriodUtils. If none is
     * returned the field stays empty, and a later contract choice then stops at the "select
     * period" tip in contractValueChange, before the amounts and fund plan are filled.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        DynamicObject period = EcPeriodUtils.getCurrentPeriod();
        if (period != null)
            this.getModel().setValue("period", period.getPkValue());

    }


    /**
     * Clears imageno before binding so the image number is not carried over. When the show
     * parameter iscopy is true the field is cleared whatever the entity's origin. Otherwise it is
     * cleared only for an entity not loaded from the database, so a stored bill keeps its number.
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        Boolean isCopy = (Boolean) this.getView().getFormShowParameter().getCustomParam("iscopy");
        if (isCopy != null && isCopy) {
            String imageNo = (String) this.getModel().getValue("imageno");
            if (!StringUtils.isEmpty(imageNo)) {
                this.getModel().setValue("imageno", null);
            }
        } else {
            boolean fromDatabase = this.getModel().getDataEntity().getDataEntityState().getFromDatabase();
            if (!fromDatabase) {
                String imageNo = (String) this.getModel().getValue("imageno");
                if (!StringUtils.isEmpty(imageNo)) {
                    this.getModel().setValue("imageno", null);
                }
            }
        }
    }

    /**
     * Registers the plugin itself as the F7 listener of contract, project, bugdetitem, supplier
     * and invoice; beforeF7Select then branches on the property name.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit contract = (BasedataEdit) this.getView().getControl("contract");
        contract.addBeforeF7SelectListener(this);
        // Cancels the default detail view and opens the contract's bill detail form from
        // DetailBillUtils instead.
        contract.addBeforeF7ViewDetailListener(beforeF7ViewDetailEvent -> {
            beforeF7ViewDetailEvent.setCancel(true);
            this.getView().showForm(DetailBillUtils.viewDetail("pmct_outcontract", beforeF7ViewDetailEvent.getPkId()));
        });

        BasedataEdit project = (BasedataEdit) this.getView().getControl("project");
        project.addBeforeF7SelectListener(this);

        BasedataEdit budgetItem = (BasedataEdit) this.getView().getControl("bugdetitem");
        budgetItem.addBeforeF7SelectListener(this);

        BasedataEdit supplier = (BasedataEdit) this.getView().getControl("supplier");
        supplier.addBeforeF7SelectListener(this);

        BasedataEdit invoice = (BasedataEdit) this.getView().getControl("invoice");
        invoice.addBeforeF7SelectListener(this);
        BasedataEdit invoiceNo = (BasedataEdit) this.getControl("invoice");
        if (invoiceNo != null)
            invoiceNo.addBeforeF7ViewDetailListener(beforeF7ViewDetailEvent -> {
                beforeF7ViewDetailEvent.setCancel(true);
                this.getView().showForm(DetailBillUtils.viewDetail("pmct_ininvoice", beforeF7ViewDetailEvent.getPkId()));
            });

    }

    /**
     * Runs before the operation executes, so a tip together with args.setCancel(true) stops it.
     * billId is the primary key as text, and ADD_INVOICE treats "0" as a bill that has not been
     * saved yet.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        String key = operate.getOperateKey();
        String billId = this.getModel().getDataEntity().getPkValue().toString();
        switch (key) {
            case DELETE_PAYENTRY:
                // The selected pay rows are still present at this point, so their tax-inclusive
                // and net amounts are summed and taken off curpaytotal and applypaytotal before
                // the rows disappear. Example: with curpaytotal 500 and applypaytotal 400,
                // selected rows of 113/100 and 226/200 leave 161 and 100.
                EntryGrid control = (EntryGrid) this.getView().getControl("paydetailentry");
                int[] selectRows = control.getSelectRows();
                DynamicObject dataEntity = this.getModel().getDataEntity(true);
                DynamicObjectCollection entries = dataEntity.getDynamicObjectCollection("paydetailentry");
                BigDecimal deleteCurPayAmtOfTaxTotal = BigDecimal.ZERO;
                BigDecimal deleteCurApplyPayTotal = BigDecimal.ZERO;
                for (int i = 0; i < selectRows.length; i++) {
                    DynamicObject payObj = entries.get(selectRows[i]);
                    deleteCurPayAmtOfTaxTotal = deleteCurPayAmtOfTaxTotal.add(payObj.getBigDecimal("curpayamtoftax"));
                    deleteCurApplyPayTotal = deleteCurApplyPayTotal.add(payObj.getBigDecimal("curpayamt"));
                }
                BigDecimal loanTotal = (BigDecimal) this.getModel().getValue("curpaytotal");
                this.getModel().setValue("curpaytotal", loanTotal.subtract(deleteCurPayAmtOfTaxTotal));

                BigDecimal applyPayTotal = ((BigDecimal) this.getModel().getValue("applypaytotal"));
                this.getModel().setValue("applypaytotal", applyPayTotal.subtract(deleteCurApplyPayTotal));
                break;
            case ADD_INVOICE:
                // Invoices may be added only to a bill that has been saved (non-zero key) and is
                // in status "A", because the claims are written to the database at once and must
                // refer to an existing bill.
                if ("0".equals(billId) || !"A".equals(this.getModel().getValue("billstatus"))) {
                    this.getView().showTipNotification(ResManager.loadKDString("单据不是暂存状态，请先保存单据。", "ApplyPaymentEditPlugin_7", "pmgt-pmct-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }
                // A contract is required because showInvoice reads its id, along with the costorg
                // that was filled from it when the contract was chosen.
                DynamicObject selContract = (DynamicObject) this.getModel().getValue("contract");
                if (selContract == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择合同。", "ApplyPaymentEditPlugin_9", "pmgt-pmct-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }
                this.showInvoice("invoiceentry");
                break;
            case DELETE_INVOICE:
                // Invoice claims are released against the contract in synInvoiceData while the
                // selected rows still exist. afterDoOperation for the same key then refreshes the
                // grid and saves the bill.
                EntryGrid grid = (EntryGrid) this.getView().getControl("invoiceentry");
                int[] selRows = grid.getEntryState().getSelectedRows();
                if (selRows.length == 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择一行进行操作。", "ApplyPaymentEditPlugin_11", "pmgt-pmct-formplugin", new Object[0]));
                    args.setCancel(true);
                } else {
                    DynamicObject contract = (DynamicObject) this.getModel().getValue("contract");
                    synInvoiceData(contract, "deleteinvoiceentry");
                }
                break;
            // Reads the contract's cumulative amounts again before the bill is written. If any
            // header value changed, updateEntryData leaves the page-cache flag, which the matching
            // afterDoOperation branch turns into a refresh and a warning.
            case OP_SAVE:
            case OP_SUBMIT:
            case OP_AUDIT:
                updateEntryData();
                break;
            default:
                break;
        }
    }

    /**
     * 同步合同累计金额，有变动时标记需提示
     */
    private void updateEntryData() {
        // Compares each contract-derived header amount of the bill with freshly loaded values,
        // overwrites only those that differ and raises flag for any change. Split rows also get
        // their budget amounts reloaded. Nothing happens when no contract is set.
        DynamicObject applyPayment = this.getModel().getDataEntity(true);
        DynamicObject contract = applyPayment.getDynamicObject("contract");
        DynamicObject project = applyPayment.getDynamicObject("project");
        DynamicObject org = applyPayment.getDynamicObject("org");
        boolean flag = false;
        if (contract != null) {

            // Reloads the whole contract by key with the pmct_outcontract metadata, so the
            // cumulative totals compared below come from storage rather than from the reference
            // held in the model.
            contract = BusinessDataServiceHelper.loadSingle(contract.getPkValue(), EntityMetadataCache.getDataEntityType("pmct_outcontract"));
            boolean multiPartSettlement = contract.getBoolean("multipartsettlement");
            String multiPayType = contract.getString("multipaytype");
            BigDecimal totalSettleOfTaxAmount;
            BigDecimal totalPayAmount;
            BigDecimal totalApplyAmount;

            // A multi-party contract paid separately ("separatepay") has its settled, paid and
            // applied totals computed by MultiSettleAmtService for this org and project. Any other
            // contract uses its own header totals. setContractAmount makes the same choice, so
            // both paths agree.
            if (multiPartSettlement && StringUtils.equals(multiPayType, "separatepay")) {
                MultiSettleAmtService multiSettleAmtService = new MultiSettleAmtService();
                totalSettleOfTaxAmount = multiSettleAmtService.getMultiTotalSettleOfTaxAmt(org, project, contract);
                totalPayAmount = multiSettleAmtService.getMultiTotalPayOfTaxAmt(org, project, contract);
                totalApplyAmount = multiSettleAmtService.getMultiTotalApplyOfTaxAmount(org, project, contract);
            } else {
                totalSettleOfTaxAmount = contract.getBigDecimal("totalsettleoftaxamount");
                totalPayAmount = contract.getBigDecimal("totalrealoftaxamount");
                totalApplyAmount = contract.getBigDecimal("totalapplyoftaxamount");
            }
            // Amount settled but not yet paid. Example: settled 1000 and paid 600 give 400.
            BigDecimal totalSettleAndUnRealPayAmount = totalSettleOfTaxAmount.subtract(totalPayAmount);

            // compareTo ignores scale, so 100.0 against 100.00 counts as equal; the field is not
            // rewritten and flag is not raised.
            if (applyPayment.getBigDecimal("contractamount").compareTo(contract.getBigDecimal("totaloftaxamount")) != 0) {
                this.getModel().setValue("contractamount", contract.get("totaloftaxamount"));
                flag = true;
            }

            if (applyPayment.getBigDecimal("totalsettleamt").compareTo(totalSettleOfTaxAmount) != 0) {
                this.getModel().setValue("totalsettleamt", totalSettleOfTaxAmount);
                flag = true;
            }

            if (applyPayment.getBigDecimal("totalpayamount").compareTo(totalPayAmount) != 0) {
                this.getModel().setValue("totalpayamount", totalPayAmount);
                flag = true;
            }

            if (applyPayment.getBigDecimal("settleunpayamt").compareTo(totalSettleAndUnRealPayAmount) != 0) {
                this.getModel().setValue("settleunpayamt", totalSettleAndUnRealPayAmount);
                flag = true;
            }

            if (applyPayment.getBigDecimal("totalapplyoftaxamount").compareTo(totalApplyAmount) != 0) {
                this.getModel().setValue("totalapplyoftaxamount", totalApplyAmount);
                flag = true;
            }

            QFilter contractFilter = new QFilter("contract", "=", contract.getPkValue());
            BigDecimal invoiceOfTaxAmount = BigDecimal.ZERO;
            BigDecimal invoiceUnPayment;
            //  invoiceunpayamt发票未付款金额;totalinvoiceamt含税合计发票金额;
            if (!contract.getBoolean("ismulticontract")) {
                invoiceOfTaxAmount = contract.getBigDecimal("totalinvoiceoftaxamount");
                invoiceUnPayment = contract.getBigDecimal("totalinvoiceoftaxamount").subtract(totalPayAmount);
            } else {
                QFilter statusFilter = new QFilter("billstatus", "=", StatusEnum.CHECKED.getValue());
                QFilter claimFilter = new QFilter("isclaimed", "=", Boolean.TRUE);
                QFilter contpartbFilter = new QFilter("contpartb", "=", contract.getDynamicObject("partb").getPkValue());
                final DynamicObject[] invoices = BusinessDataServiceHelper.load("pmct_ininvoice",
                        "contract,contpartb,totaloftaxamount",
                        new QFilter[]{
                                contractFilter,
                                statusFilter,
                                claimFilter,
                                contpartbFilter});

                if (invoices.length > 0) {
                    for (DynamicObject inVo : invoices) {
                        invoiceOfTaxAmount = invoiceOfTaxAmount.add(inVo.getBigDecimal("totaloftaxamount"));
                    }
                }

                invoiceUnPayment = invoiceOfTaxAmount.subtract(totalPayAmount);
            }

            if (applyPayment.getBigDecimal("invoiceunpayamt").compareTo(invoiceUnPayment) != 0) {
                this.getModel().setValue("invoiceunpayamt", invoiceUnPayment);
                flag = true;
            }

            if (applyPayment.getBigDecimal("totalinvoiceamt").compareTo(invoiceOfTaxAmount) != 0) {
                this.getModel().setValue("totalinvoiceamt", invoiceOfTaxAmount);
                flag = true;
            }

            // Split rows are updated through set on the row entities, so propertyChanged does not
            // fire for them. contractmoney, settledamount and payedamount come from the
            // pmbs_contractbudget row for this contract and the row's budget item; a row with no
            // match keeps its values.
            DynamicObjectCollection splitEntry = this.getModel().getEntryEntity("splitentry");
            if (splitEntry != null && splitEntry.size() > 0) {
                for (DynamicObject payApplySplit : splitEntry) {
                    DynamicObject proBudget = payApplySplit.getDynamicObject("bugdetitem");
                    if (proBudget != null) {
                        QFilter budgetFilter = new QFilter("budgetitem", "=", proBudget.getPkValue());
                        final DynamicObject contractBudget = BusinessDataServiceHelper.loadSingle("pmbs_contractbudget",
                                String.join(",", "contractauditamtex", "settleauditamtex",
                                        "payapplyauditamtex"),
                                new QFilter[]{
                                        contractFilter,
                                        budgetFilter});
                        if (contractBudget != null) {
                            payApplySplit.set("contractmoney", contractBudget.getBigDecimal("contractauditamtex"));
                            payApplySplit.set("settledamount", contractBudget.getBigDecimal("settleauditamtex"));
                            payApplySplit.set("payedamount", contractBudget.getBigDecimal("payapplyauditamtex"));
                        }
                    }
                }
            }
            // The entry cache is refreshed and the flag stored only when a header amount changed.
            // afterDoOperation reads the flag and removes it after the operation.
            if (flag) {
                this.getModel().updateEntryCache(splitEntry);
                this.getView().getPageCache().put("flag", "true");
            }
        }

    }

    /**
     * Opens the multi-select invoice list pmct_ininvoicef7 as a modal. The filter combines
     * unclaimed invoices with those linked to the current contract, then limits them to the cost
     * org as accounting org, status "C", invoices not cancelled, and invoices not already on the
     * entry.
     */
    private void showInvoice(String entryType) {
        QFilter filter = new QFilter("isclaimed", "=", Boolean.FALSE);
        // Both contract and costorg must be set. beforeDoOperation has already checked the
        // contract, and costorg comes from the contract's fiaccountorg in contractValueChange.
        String contractId = ((DynamicObject) this.getModel().getValue("contract")).getString("id");
        if (StringUtils.isNotBlank(contractId))
            filter.or(new QFilter("contract", "=", Long.parseLong(contractId)));
        String accountOrgId = ((DynamicObject) this.getModel().getValue("costorg")).getString("id");
        filter.and(new QFilter("accountorg", "=", Long.parseLong(accountOrgId)));
        filter.and(new QFilter("billstatus", "=", "C"));
        filter.and(new QFilter("invoicestatus", "!=", InvoiceStatusEnum.CANCEL_2.getValue()));
        DynamicObjectCollection entries = this.getModel().getEntryEntity("invoiceentry");
        List<Object> invoiceIds = entries.stream().filter(entry ->
                entry.getDynamicObject("invoice") != null
        ).map(entry ->
                entry.getDynamicObject("invoice").getPkValue()
        ).collect(Collectors.toList());
        // Excludes invoices already listed, so the same invoice cannot be added twice. The id list
        // is empty for a bill without invoice rows.
        filter.and(new QFilter("id", "not in", invoiceIds));
        ListShowParameter param = ShowFormHelper.createShowListForm("pmct_ininvoicef7", true);
        //设置查询范围
        param.getListFilterParameter().setFilter(filter);
        param.setMultiSelect(true);
        // The entry type becomes the callback action id; closedCallBack sends "invoiceentry" to
        // updateInvoiceEntry together with the selected rows.
        param.setCloseCallBack(new CloseCallBack(this, entryType));
        param.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(param);
    }


    /**
     * Narrows the budget-item F7 of a split row. With a header project, only that project's budget
     * items are offered. Without one, a multi-party contract uses the projects shared to the user
     * by ContractHelper.getSharePermPros, and any other contract uses its own project. Items whose
     * source type is BudgetSourceTypeEnum.IN are left out, and the choice returns to
     * budgetCloseBack through action id "contbudgetinfo".
     */
    private void newSplitEntry(BeforeF7SelectEvent event) {
        DynamicObject contract = (DynamicObject) this.getModel().getValue("contract");
        if (contract != null) {
            // Reloads the contract so that multipartsettlement and project are read from the
            // stored contract.
            DynamicObject contracts = BusinessDataServiceHelper.loadSingle(contract.getPkValue(), "pmct_outcontract");
            contract = contracts;
            DynamicObject project = (DynamicObject) this.getModel().getValue("project");
            if (project != null) {
                QFilter filter = new QFilter("project", "=", project.getPkValue());
                filter.and(new QFilter("sourcetype", "!=", BudgetSourceTypeEnum.IN.getValue()));
                ListShowParameter parameter = (ListShowParameter) event.getFormShowParameter();
                parameter.getListFilterParameter().getQFilters().add(filter);
                parameter.setCloseCallBack(new CloseCallBack(this, "contbudgetinfo"));
            } else {
                boolean multiPartSettlement = contract.getBoolean("multipartsettlement");
                Set<Object> proIdSet = null;
                if (multiPartSettlement) {
                    proIdSet = ContractHelper.getSharePermPros(this.getView(), contract);
                    // With no shared project, the tip is shown and neither a filter nor a callback
                    // is added.
                    if (proIdSet == null || proIdSet.isEmpty()) {
                        this.getView().showTipNotification(ResManager.loadKDString("没有项目预算项，无法新增。", "ApplyPaymentEditPlugin_6", "pmgt-pmct-formplugin", new Object[0]));
                        return;
                    }
                } else {
                    DynamicObject contPro = contract.getDynamicObject("project");
                    if (contPro != null) {
                        // A single-element set, so the "in" filter below matches only the
                        // contract's project.
                        proIdSet = new HashSet<>(1);
                        proIdSet.add(contPro.getPkValue());
                    }
                }
                QFilter filter = new QFilter("project", "in", proIdSet);
                filter.and(new QFilter("sourcetype", "!=", BudgetSourceTypeEnum.IN.getValue()));
                ListShowParameter parameter = (ListShowParameter) event.getFormShowParameter();
                parameter.getListFilterParameter().getQFilters().add(filter);
                parameter.setCloseCallBack(new CloseCallBack(this, "contbudgetinfo"));
            }
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("请选择合同。", "ApplyPaymentEditPlugin_9", "pmgt-pmct-formplugin", new Object[0]));
        }
    }

    /**
     * Runs after the operation has completed. For save, submit and audit it finishes the
     * contract-amount check started in beforeDoOperation.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        FormOperate operate = (FormOperate) afterDoOperationEventArgs.getSource();
        String key = operate.getOperateKey();
        switch (key) {
            case NEW_PAYENTRY:
                // A new pay row gets the contract's tax rate. A multi-rate contract supplies only
                // its average rate value (avgtaxrate). Other contracts supply the rate base data
                // plus its numeric taxrate, loaded from bd_taxrate. These fields are the ones
                // whose propertyChanged branches derive the row's tax.
                IDataModel model = this.getModel();
                int rowIndex = model.getEntryCurrentRowIndex("paydetailentry");
                DynamicObject contract = (DynamicObject) model.getValue("contract");
                if (contract != null) {
                    boolean isMultiRate = contract.getBoolean("ismultirate");
                    if (isMultiRate) {
                        model.setValue("rateval", contract.get("avgtaxrate"), rowIndex);
                    } else {
                        DynamicObject taxRate = contract.getDynamicObject("taxrate");
                        DynamicObject taxRateObj = BusinessDataServiceHelper.loadSingle(taxRate.getPkValue(), "bd_taxrate");
                        model.setValue("rate", taxRate, rowIndex);
                        model.setValue("rateval", taxRateObj.get("taxrate"), rowIndex);
                        this.getModel().updateCache();
                    }
                }
                break;
            case TRACKUP:
                // Traces source bills of this payment application through the BOTP tracker. The
                // key is cast to Long, so the bill needs a numeric saved key. Matching
                // pmbs_contractpayitembook records are listed in a new main tab, limited to the
                // bill's org.
                Object pkValue = this.getModel().getDataEntity().getPkValue();
                Map<String, HashSet<Long>> sourceBills = BFTrackerServiceHelper.findSourceBills("pmct_applymentpay", new Long[]{(Long) pkValue});
                // An empty map means no source bill at all, so only a tip is shown and no list
                // opens.
                if (sourceBills.size() == 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("没有关联数据。", "ApplyPaymentEditPlugin_4", "pmgt-pmct-formplugin", new Object[0]));
                    return;
                }
                List<String> orgIds = new ArrayList<>(1);
                orgIds.add(this.getModel().getDataEntity().getDynamicObject("org").getString("id"));
                //指定当前组织
                ListShowParameter listShowParameter = new ListShowParameter();
                listShowParameter.setCustomParam("org", orgIds);
                listShowParameter.setCaption(ResManager.loadKDString("合同付款条目-查看", "ApplyPaymentEditPlugin_5", "pmgt-pmct-formplugin", new Object[0]));
                listShowParameter.setBillFormId("pmbs_contractpayitembook");
                listShowParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in", sourceBills.get("pmbs_contractpayitembook")));
                listShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                this.getView().showForm(listShowParameter);
                break;
            case DELETE_INVOICE:
                // The invoice rows were removed by the operation, and their claims released in
                // beforeDoOperation. Refreshing the caches and view and then saving keeps the
                // stored bill in line with the released claims.
                DynamicObjectCollection invoiceEntry = this.getModel().getEntryEntity("invoiceentry");
                this.getModel().updateCache();
                this.getModel().updateEntryCache(invoiceEntry);
                this.getView().updateView("invoiceentry");
                this.getView().invokeOperation(OperationEnum.SAVE.getValue());
                break;
            case OP_SAVE:
            case OP_SUBMIT:
            case OP_AUDIT:
                // The flag is read once and removed at once, so the refresh and the warning show
                // only for the operation that set it.
                String flag = this.getView().getPageCache().get("flag");
                this.getView().getPageCache().remove("flag");
                if (StringUtils.isNotEmpty(flag)) {
                    // The refresh reloads the bill, so the user sees the updated contract amounts
                    // before adjusting the current payment amount.
                    this.getView().invokeOperation("refresh");
                    this.getView().showTipNotification(ResManager.loadKDString("“项目合同信息”中合同的累计金额有变动，请注意调整“本次付款金额”。", "ApplyPaymentEditPlugin_10", "pmgt-pmct-formplugin", new Object[0]));
                }
                break;
            default:
                break;
        }

    }


    /**
     * When a project is set and split rows exist, requires the split amounts (cursplitamt) to add
     * up to curpaytotal, and cancels the operation otherwise. Example: splits of 60 and 40 against
     * a total of 100 pass; 60 and 30 fail.
     */
    @Deprecated
    protected void checkEntryAmount(BeforeDoOperationEventArgs args) {
        DynamicObject billObj = this.getModel().getDataEntity(true);
        DynamicObject project = (DynamicObject) this.getModel().getValue("project");
        if (null == project) {
            return;
        }
        DynamicObjectCollection splitEntryCol = billObj.getDynamicObjectCollection("splitentry");
        if (splitEntryCol.size() > 0) {
            BigDecimal totalCurSplitAmt = BigDecimal.ZERO;
            BigDecimal curPayTotal = (BigDecimal) this.getModel().getValue("curpaytotal");//本次付款金额（含税）
            for (DynamicObject splitEntryRow : splitEntryCol) {
                totalCurSplitAmt = totalCurSplitAmt.add(splitEntryRow.getBigDecimal("cursplitamt"));
            }
            if (totalCurSplitAmt.compareTo(curPayTotal) != 0) {
                this.getView().showTipNotification(ResManager.loadKDString("提交失败，“付款分摊”的“本次付款分摊金额”总计应等于本单“本次付款金额(含税)”。", "ApplyPaymentEditPlugin_12", "pmgt-pmct-formplugin", new Object[0]));
                args.setCancel(true);
            }
        }
    }

    /**
     * Loads the supplier's bank rows from bd_supplier and returns the first row marked
     * isdefault_bank. Returns null when the supplier is not found or has no default row. The
     * returned row carries bankaccount and bank, which propertyChanged copies to the bill.
     */
    public DynamicObject getBankInfo(Object pk) {
        DynamicObject customerOrSupplier = BusinessDataServiceHelper.loadSingle("bd_supplier", "entry_bank.bankaccount, entry_bank.accountname, entry_bank.bank, entry_bank.isdefault_bank", new QFilter[]{new QFilter("id", "=", pk)});
        if (customerOrSupplier != null) {
            DynamicObjectCollection entryBanks = customerOrSupplier.getDynamicObjectCollection("entry_bank");
            //返回默认银行账户
            for (DynamicObject row : entryBanks) {
                if (row.getBoolean("isdefault_bank")) {
                    return row;
                }
            }
        }
        return null;
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Dispatches on the changed property and handles only changeSet[0]. The pay-detail
        // branches keep tax + curpayamt = curpayamtoftax for the changed row. They rebuild
        // applypaytotal as the sum of curpayamt less loantotal.
        String propertyName = e.getProperty().getName();
        ChangeData[] changeSet = e.getChangeSet();
        IDataModel model = this.getModel();

        if (propertyName.equals("project")) {
            projectValueChange(changeSet[0], model);

        } else if (propertyName.equals("contract")) {
            //改变合同
            contractValueChange(changeSet[0], model);

        } else if (propertyName.equals("supplier")) {
            //变更对应账号银行信息
            DynamicObject supplier = (DynamicObject) changeSet[0].getNewValue();
            // Clearing the supplier clears account and bank. A supplier without a default bank row
            // clears them too, so an account from an earlier supplier does not remain.
            if (supplier == null) {
                model.setValue("account", null);
                model.setValue("bank", null);
            } else {
                //如果默认银行账户不为空，则显示银行账户和银行信息
                DynamicObject bankInfo = getBankInfo(supplier.getPkValue());
                if (bankInfo != null) {
                    model.setValue("account", bankInfo.getString("bankaccount"));
                    // bank receives the bank's name as text, not the bank base data itself.
                    model.setValue("bank", bankInfo.getDynamicObject("bank").getString("name"));
                } else {
                    model.setValue("account", null);
                    model.setValue("bank", null);
                }
            }

        } else if (propertyName.equals("account")) {
            //如果银行账户为空则清除银行信息
            String account = (String) changeSet[0].getNewValue();
            // An emptied account also empties bank; a typed account leaves bank as it is.
            if (StringUtils.isEmpty(account)) {
                model.setValue("bank", null);
            }

        } else if (propertyName.equals("curpaytotal")) {
            // applypaytotal is rebuilt from the rows rather than adjusted, so it is right however
            // curpaytotal was changed.
            this.getModel().setValue("applypaytotal", calculateApplyPayTotal());
            this.getView().updateView("applypaytotal");
            //本次付款金额大于周期资金计划金额时，"本次付款金额"为红色字体以突出提醒
            BigDecimal curPayTotal = (BigDecimal) changeSet[0].getNewValue();
            //周期资金计划金额
            BigDecimal amount = (BigDecimal) this.getModel().getValue("periodplanamt");
            Map<String, Object> propMap = new HashMap<>();
            // The header total turns red when it exceeds the period fund plan, for example 5000
            // against a plan of 4000; otherwise the colour "#B2B2B2" is set back.
            if (curPayTotal.compareTo(amount) > 0) {
                propMap.put("fc", "#FF0000");
            } else {
                propMap.put("fc", "#B2B2B2");
            }
            this.getView().updateControlMetadata("curpaytotal", propMap);

        } else if (propertyName.equals("curpayamtoftax")) {
            //本次付款金额(含税)
            curPayAmtOfTaxValueChange(changeSet[0], model);

        } else if (propertyName.equals("rateval")) {
            //税率
            ChangeData changeData = changeSet[0];
            int rowIndex = changeData.getRowIndex();
            DynamicObject payDetailEntryRow = model.getEntryRowEntity("paydetailentry", rowIndex);
            BigDecimal rateVal = (BigDecimal) changeData.getNewValue();
            DynamicObject currency = (DynamicObject) model.getValue("contractcurrency");
            int amountAccuracy = CurrencyHelper.getAmountAccuracy(currency);
            BigDecimal curPayAmtOfTax = payDetailEntryRow.getBigDecimal("curpayamtoftax");
            // The amount is multiplied by the rate before dividing by (100 + rate), so the tax
            // share is rate / (100 + rate) of the tax-inclusive amount. Example: with rateVal
            // 13.0000 and curpayamtoftax 113.00, 113.00 × 13.0000 / 113.0000 gives 13.00.
            BigDecimal tax = curPayAmtOfTax.multiply(rateVal).divide(
                    BigDecimal.valueOf(100).add(rateVal), MathContext.DECIMAL128);
            // Writes between beginInit and endInit do not raise propertyChanged, so setting tax
            // and curpayamt here does not run their own branches back into this one. The view is
            // refreshed by hand afterwards.
            model.beginInit();
            // Rounds to the contract currency's amount precision, half-up. Continuing the example
            // with a precision of 2, the tax stays 13.00, and curpayamt becomes
            // 113.00 − 13.00 = 100.00.
            tax = tax.setScale(amountAccuracy, 4);
            payDetailEntryRow.set("tax", tax);
            payDetailEntryRow.set("curpayamt", curPayAmtOfTax.subtract(tax));
            this.getModel().setValue("applypaytotal", calculateApplyPayTotal());
            model.endInit();
            this.getView().updateView("tax", rowIndex);
            this.getView().updateView("curpayamt", rowIndex);
            this.getView().updateView("applypaytotal");

        } else if (propertyName.equals("tax")) {
            //税额
            ChangeData changeData = changeSet[0];
            int rowIndex = changeData.getRowIndex();
            DynamicObject payDetailEntryRow = model.getEntryRowEntity("paydetailentry", rowIndex);
            BigDecimal tax = (BigDecimal) changeData.getNewValue();
            BigDecimal curPayAmtOfTax = payDetailEntryRow.getBigDecimal("curpayamtoftax");
            model.beginInit();
            // The net follows the edited tax: 113.00 tax-inclusive with tax 10.00 gives curpayamt
            // 103.00. The rate is left as it is.
            payDetailEntryRow.set("curpayamt", curPayAmtOfTax.subtract(tax));
            this.getModel().setValue("applypaytotal", calculateApplyPayTotal());
            model.endInit();
            this.getView().updateView("curpayamt", rowIndex);
            this.getView().updateView("applypaytotal");

        } else if (propertyName.equals("curpayamt")) {
            //本次付款金额
            ChangeData changeData = changeSet[0];
            int rowIndex = changeData.getRowIndex();
            DynamicObject payDetailEntryRow = model.getEntryRowEntity("paydetailentry", rowIndex);
            BigDecimal curPayAmt = (BigDecimal) changeData.getNewValue();
            BigDecimal curPayAmtOfTax = payDetailEntryRow.getBigDecimal("curpayamtoftax");
            model.beginInit();
            // The reverse of the tax branch: tax becomes the tax-inclusive amount minus the edited
            // net, for example 113.00 − 105.00 = 8.00. applypaytotal is set after endInit.
            payDetailEntryRow.set("tax", curPayAmtOfTax.subtract(curPayAmt));
            model.endInit();
            this.getModel().setValue("applypaytotal", calculateApplyPayTotal());
            this.getView().updateView("tax", rowIndex);
            this.getView().updateView("applypaytotal");

        } else if (propertyName.equals("rate")) {
            //税率
            ChangeData changeData = changeSet[0];
            int rowIndex = changeData.getRowIndex();
            DynamicObject payDetailEntryRow = model.getEntryRowEntity("paydetailentry", rowIndex);
            DynamicObject taxRate = (DynamicObject) changeData.getNewValue();
            // Clearing the rate zeroes rateval and tax and makes the net equal to the
            // tax-inclusive amount, so 113.00 stays 113.00.
            if (taxRate == null) {
                model.beginInit();
                model.setValue("rateval", 0, rowIndex);
                payDetailEntryRow.set("tax", 0);
                BigDecimal curPayAmtOfTax = payDetailEntryRow.getBigDecimal("curpayamtoftax");
                payDetailEntryRow.set("curpayamt", curPayAmtOfTax);
                this.getModel().setValue("applypaytotal", calculateApplyPayTotal());
                model.endInit();
            } else {
                // With a rate chosen, its numeric taxrate is loaded from bd_taxrate. The tax is
                // derived as in the rateval branch and rounded half-up (BigDecimal rounding mode
                // 4) to the currency precision. Example: rate 6 on 106.00 gives 6.00 tax and
                // 100.00 net.
                DynamicObject taxRateObj = BusinessDataServiceHelper.loadSingle(taxRate.getPkValue(), "bd_taxrate");
                BigDecimal rateVal = taxRateObj.getBigDecimal("taxrate");
                DynamicObject currency = (DynamicObject) model.getValue("contractcurrency");
                int amountAccuracy = CurrencyHelper.getAmountAccuracy(currency);
                BigDecimal curPayAmtOfTax = payDetailEntryRow.getBigDecimal("curpayamtoftax");
                BigDecimal tax = curPayAmtOfTax.multiply(rateVal).divide(
                        BigDecimal.valueOf(100).add(rateVal), MathContext.DECIMAL128);
                model.beginInit();
                tax = tax.setScale(amountAccuracy, 4);
                payDetailEntryRow.set("rateval", rateVal);
                payDetailEntryRow.set("tax", tax);
                payDetailEntryRow.set("curpayamt", curPayAmtOfTax.subtract(tax));
                this.getModel().setValue("applypaytotal", calculateApplyPayTotal());
                model.endInit();
            }
            this.getView().updateView("rateval", rowIndex);
            this.getView().updateView("tax", rowIndex);
            this.getView().updateView("curpayamt", rowIndex);
            this.getView().updateView("applypaytotal");

        }
    }

    /**
     * Sums curpayamt over all pay rows, or zero when there are no rows, and subtracts loantotal.
     * Example: rows of 100 and 50 with loantotal 30 give 120. loantotal must hold a value for the
     * subtraction.
     */
    private BigDecimal calculateApplyPayTotal() {
        return (this.getModel().getEntryEntity("paydetailentry").stream()
                .map(it -> it.getBigDecimal("curpayamt"))
                .reduce(BigDecimal::add)
                .orElse(BigDecimal.ZERO)).subtract((BigDecimal) this.getModel().getValue("loantotal"));
    }

    protected void curPayAmtOfTaxValueChange(ChangeData changeData, IDataModel model) {
        // Adjusts curpaytotal by this row's change instead of summing the rows again. Example: old
        // 100, new 150 and a total of 500 give 550. A null old value counts as the full new value.
        // That setValue runs outside beginInit, so the curpaytotal branch rebuilds applypaytotal
        // and the colour.
        BigDecimal curPayAmtOfTaxValue = (BigDecimal) changeData.getNewValue();
        BigDecimal oldValue = (BigDecimal) changeData.getOldValue();
        BigDecimal curPayAmtOfTaxValueChange = null;
        if (oldValue != null) {
            curPayAmtOfTaxValueChange = curPayAmtOfTaxValue.subtract(oldValue);
        } else {
            curPayAmtOfTaxValueChange = curPayAmtOfTaxValue;
        }
        BigDecimal curPayTotal = (BigDecimal) model.getValue("curpaytotal");
        DynamicObject currency = (DynamicObject) model.getValue("contractcurrency");
        int amountAccuracy = CurrencyHelper.getAmountAccuracy(currency);
        model.setValue("curpaytotal", curPayTotal.add(curPayAmtOfTaxValueChange));
        int rowIndex = changeData.getRowIndex();
        DynamicObject payDetailEntryRow = model.getEntryRowEntity("paydetailentry", rowIndex);
        BigDecimal rateVal = payDetailEntryRow.getBigDecimal("rateval");
        // The tax uses the row's current rateval, for example 226.00 at rate 13 gives 26.00 tax
        // and 200.00 net.
        BigDecimal tax = curPayAmtOfTaxValue.multiply(rateVal).divide(
                BigDecimal.valueOf(100).add(rateVal), MathContext.DECIMAL128);
        model.beginInit();
        tax = tax.setScale(amountAccuracy, 4);
        payDetailEntryRow.set("tax", tax);
        payDetailEntryRow.set("curpayamt", curPayAmtOfTaxValue.subtract(tax));
        this.getModel().setValue("applypaytotal", calculateApplyPayTotal());
        model.endInit();
        this.getView().updateView("tax", rowIndex);
        this.getView().updateView("curpayamt", rowIndex);
        this.getView().updateView("applypaytotal");
    }


    /**
     * Acts only when a project is chosen while a contract is set, and the contract's project is
     * missing or has a different key. The invoice claims of that contract are then released, and
     * the invoice rows deleted from the database and the model. The contract, its amounts and the
     * split rows are cleared.
     */
    protected void projectValueChange(ChangeData changeData, IDataModel model) {
        DynamicObject project = (DynamicObject) changeData.getNewValue();
        DynamicObject curContract = (DynamicObject) model.getValue("contract");
        if (project != null && curContract != null) {
            DynamicObject outProject = curContract.getDynamicObject("project");
            if (outProject == null || (!outProject.getPkValue().toString().equals(project.getPkValue().toString()))) {
                // The contract is cleared inside beginInit, so contractValueChange does not run
                // for it. The contract field view and the amounts are reset by hand after endInit.
                model.beginInit();
                DynamicObjectCollection invoiceEntry = model.getEntryEntity("invoiceentry");
                if (invoiceEntry != null && invoiceEntry.size() > 0) {
                    //同步合同发票数据金额
                    DynamicObject contract = (DynamicObject) model.getValue("contract");
                    this.synInvoiceData(contract,"changeProject");
                    Object[] delSubPks = invoiceEntry.stream().map(DataEntityBase::getPkValue).toArray();
                    // Rows are deleted by key through DeleteServiceHelper, using the entry type of
                    // the first row, and then removed from the model, so the stored rows go at
                    // once rather than at the next save.
                    DeleteServiceHelper.delete(invoiceEntry.get(0).getDataEntityType(), delSubPks);
                    model.deleteEntryData("invoiceentry");
                }
                model.setValue("contract", null);
                model.endInit();
                this.getView().updateView("contract");
                this.setContractAmount(model, null, null);
                model.deleteEntryData("splitentry");
            }
        }


    }

    /**
     * 取消发票认领并同步合同发票金额
     */
    private void synInvoiceData(DynamicObject contract,String operation) {
        // Releases invoice claims and lowers the contract's invoice totals. For
        // "deleteinvoiceentry" only the grid's selected rows are used; any other operation text
        // uses every invoice row. Invoices with an invoicesourceid go to
        // InvoiceHelper.deleteInvoice with this bill's key and are skipped. Of the rest, only rows
        // with isupdateinvoice, whose claim this bill made, are unclaimed and counted.
        if (contract == null) {
            return;
        }
        BigDecimal invoiceTotalOfTaxAmount = BigDecimal.ZERO;
        BigDecimal invoiceTotalAmount = BigDecimal.ZERO;
        List<DynamicObject> invoiceList = new ArrayList<>();
        DynamicObjectCollection invoiceEntries = new DynamicObjectCollection();
        if (operation.equals("deleteinvoiceentry")){
            EntryGrid grid = (EntryGrid) this.getView().getControl("invoiceentry");
            int[] selRows = grid.getEntryState().getSelectedRows();
            for (int selRow : selRows) {
                DynamicObject rowEntity = this.getModel().getEntryRowEntity("invoiceentry", selRow);
                invoiceEntries.add(rowEntity);
            }
        }else {
            invoiceEntries = this.getModel().getEntryEntity("invoiceentry");
        }

        // Without rows nothing is loaded or saved, and the contract totals stay untouched.
        if (invoiceEntries.size() > 0) {
            for (DynamicObject entry : invoiceEntries) {
                DynamicObject invoice = entry.getDynamicObject("invoice");
                if (invoice != null) {
                    invoice = BusinessDataServiceHelper.loadSingle(invoice.getPkValue(), "pmct_ininvoice");
                    String invoiceSourceId = invoice.getString("invoicesourceid");
                    if (StringUtils.isNotBlank(invoiceSourceId)) {
                        InvoiceHelper.deleteInvoice(invoice,this.getModel().getDataEntity().getPkValue().toString());
                        continue;
                    }
                    boolean isUpdateInvoice = entry.getBoolean("isupdateinvoice");
                    if (isUpdateInvoice) {
                        invoice.set("isclaimed", Boolean.FALSE);
                        invoice.set("contract", null);
                        invoice.set("project", null);
                        invoice.set("connecttype", "null");
                        invoiceTotalOfTaxAmount = invoiceTotalOfTaxAmount.add(invoice.getBigDecimal("totaloftaxamount"));
                        invoiceTotalAmount = invoiceTotalAmount.add(invoice.getBigDecimal("totalamount"));
                    }
                    // Every loaded invoice not passed to InvoiceHelper is saved, including
                    // unchanged ones whose claim this bill did not make.
                    invoiceList.add(invoice);
                }
            }
            // Contract totals are reduced by the released amounts: a total of 1000 with released
            // invoices of 300 and 200 becomes 500. The contract is written with update and the
            // invoices with save, apart from the bill's own save.
            contract = BusinessDataServiceHelper.loadSingle(contract.getPkValue(), "pmct_outcontract");
            BigDecimal invoiceOfTaxAmount = contract.getBigDecimal("totalinvoiceoftaxamount");
            BigDecimal invoiceAmount = contract.getBigDecimal("totalinvoiceamount");
            contract.set("totalinvoiceoftaxamount", invoiceOfTaxAmount.subtract(invoiceTotalOfTaxAmount));
            contract.set("totalinvoiceamount", invoiceAmount.subtract(invoiceTotalAmount));
            SaveServiceHelper.update(contract);
            SaveServiceHelper.save(invoiceList.toArray(new DynamicObject[invoiceList.size()]));
        }

    }

    protected void contractValueChange(ChangeData changeData, IDataModel model) {
        // The invoice rows belong to the previous contract, so its claims are released and the
        // rows deleted from storage before anything else.
        DynamicObjectCollection invoiceEntry = model.getEntryEntity("invoiceentry");
        if (invoiceEntry != null && invoiceEntry.size() > 0) {
            DynamicObject oldContract = (DynamicObject) changeData.getOldValue();
			//同步发票数据中合同金额
            this.synInvoiceData(oldContract,"changeContract");

            Object[] delSubPks = invoiceEntry.stream().map(DataEntityBase::getPkValue).toArray();
            DeleteServiceHelper.delete(invoiceEntry.get(0).getDataEntityType(), delSubPks);
            model.deleteEntryData("invoiceentry");
        }
        DynamicObject outContract = (DynamicObject) changeData.getNewValue();
        // Clearing the contract clears supplier, the contract amounts and the split rows, and
        // hides the split panel.
        if (outContract == null) {
            model.setValue("supplier", null);
            this.setContractAmount(model, null, null);
            this.getView().setVisible(Boolean.FALSE, PLAYSPLITPANEL);
            model.deleteEntryData("splitentry");
        } else {
            // The header project is filled from the contract only for a contract without
            // multi-party settlement, and only when the bill has no project yet; a project already
            // chosen is kept.
            DynamicObject contract = BusinessDataServiceHelper.loadSingle(outContract.getPkValue(), "pmct_outcontract");
            DynamicObject contProject = contract.getDynamicObject("project");
            DynamicObject project = (DynamicObject) model.getValue("project");
            boolean multiPartSettlement = contract.getBoolean("multipartsettlement");
            if (project == null && !multiPartSettlement) {
                model.setValue("project", contProject);
            }

            // Split panel visibility: a multi-party contract shows it when the bill has a project
            // or the contract has project-share rows (contproscope). Any other contract shows it
            // only when it carries a project.
            if (multiPartSettlement) {
                if (project != null) {
                    this.getView().setVisible(Boolean.TRUE, PLAYSPLITPANEL);
                } else {
                    DynamicObjectCollection contShareProScope = contract.getDynamicObjectCollection("contproscope");
                    if (contShareProScope.isEmpty()) {
                        this.getView().setVisible(Boolean.FALSE, PLAYSPLITPANEL);
                    } else {
                        this.getView().setVisible(Boolean.TRUE, PLAYSPLITPANEL);
                    }
                }
            } else {
                if (contProject == null) {
                    this.getView().setVisible(Boolean.FALSE, PLAYSPLITPANEL);
                } else {
                    this.getView().setVisible(Boolean.TRUE, PLAYSPLITPANEL);
                }
            }

            // Split rows are rebuilt before the period check, so they appear even when the method
            // stops for a missing period.
            this.getBudgetInfo(contract);
            DynamicObject period = (DynamicObject) model.getValue("period");
            // Without a period the method returns here, leaving the amounts, currency, supplier,
            // costorg and fund plan unset.
            if (null == period) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择期间。", "ApplyPaymentEditPlugin_13", "pmgt-pmct-formplugin", new Object[0]));
                return;
            }
            this.setContractAmount(model, contract, period);
            model.setValue("contractcurrency", contract.get("currency"));
            DynamicObject partB = contract.getDynamicObject("partb");
            model.setValue("supplier", partB);
            // showInvoice later reads costorg as the invoice accounting-org filter.
            model.setValue("costorg", contract.getDynamicObject("fiaccountorg"));
            MonthlyFundPlanEditService monthlyFundPlanEditService = new MonthlyFundPlanEditService();
            BigDecimal amount = BigDecimal.ZERO;
            // Looks up the monthly fund plan for the period, contract, org and project. The first
            // outcontractplanentity row whose outcontract has this contract's key supplies
            // outperiodplanamt as periodplanamt and its own key as fundplan. With no plan or no
            // matching row, periodplanamt is zero and fundplan is left unchanged.
            DynamicObject fundPlanBill = monthlyFundPlanEditService.getPeriodFundPlanAmount(period, contract, (DynamicObject) this.getModel().getValue("org"), (DynamicObject) model.getValue("project"));
            if (fundPlanBill != null) {
                DynamicObjectCollection entryEntity = fundPlanBill.getDynamicObjectCollection("outcontractplanentity");
                DynamicObject targetEntry = entryEntity.stream()
                        .filter(entry -> StringUtils.equals(contract.getPkValue().toString(), entry.getDynamicObject("outcontract").getPkValue().toString()))
                        .findFirst()
                        .orElse(null);
                if (targetEntry != null) {
                    amount = targetEntry.getBigDecimal("outperiodplanamt");
                    this.getModel().setValue("fundplan", targetEntry.getPkValue());
                }
            }
            this.getModel().setValue("periodplanamt", amount);
            BigDecimal curPayTotal = (BigDecimal) this.getModel().getValue("curpaytotal");
            // periodplanamt is only turned red when curpaytotal exceeds the plan; here the colour
            // is not set back in the other case.
            if (curPayTotal.compareTo(amount) > 0) {
                Map<String, Object> propMap = new HashMap<>();
                propMap.put("fc", "#FF0000");
                this.getView().updateControlMetadata("periodplanamt", propMap);
            }

        }


    }

    @Override
    public void afterBindData(EventObject e) {
        // On every bind, the period plan field turns red when the current total exceeds it. Task
        // completion status is filled in for the pay rows, and the split panel is hidden where the
        // contract gives it no scope.
        super.afterBindData(e);
        BigDecimal amount = (BigDecimal) this.getModel().getValue("periodplanamt");
        BigDecimal curPayTotal = (BigDecimal) this.getModel().getValue("curpaytotal");
        if (curPayTotal.compareTo(amount) > 0) {
            Map<String, Object> propMap = new HashMap<>();
            propMap.put("fc", "#FF0000");
            this.getView().updateControlMetadata("periodplanamt", propMap);
        }

        this.setEntryTaskCompleteStatus();

        this.showPaySplitPanel();

    }
//校验是否显示付款分摊界面
    private void showPaySplitPanel() {
        // Only hides the panel and never shows it, using the same rules as contractValueChange. It
        // is hidden when there is no contract, for a multi-party contract when the bill has no
        // project and the contract has no contproscope rows, and for any other contract that has
        // no project.
        DynamicObject contract = (DynamicObject) this.getModel().getValue("contract");
        if (contract == null) {
            this.getView().setVisible(Boolean.FALSE, PLAYSPLITPANEL);
            return;
        }
        contract = BusinessDataServiceHelper.loadSingle(contract.getPkValue(), "pmct_outcontract");
        DynamicObject contProject = contract.getDynamicObject("project");
        DynamicObject project = (DynamicObject) this.getModel().getValue("project");
        boolean multiPartSettlement = contract.getBoolean("multipartsettlement");
        if (multiPartSettlement) {
            if (project == null) {
                DynamicObjectCollection contShareProScope = contract.getDynamicObjectCollection("contproscope");
                if (contShareProScope.isEmpty()) {
                    this.getView().setVisible(Boolean.FALSE, PLAYSPLITPANEL);
                }
            }

        } else {
            if (contProject == null) {
                this.getView().setVisible(Boolean.FALSE, PLAYSPLITPANEL);
            }
        }

    }

    /**
     * 根据付款条目关联任务的完成情况设置付款明细的任务完成状态
     */

    protected void setEntryTaskCompleteStatus() {
        // Collects the payitem keys of the pay rows and, if there are any, loads those contract
        // pay items. ContractPayItemHelper.getSrcObjCompleteMap groups completion states by
        // node-setting source. The PMBS_TASK group maps a task key to its status, which is written
        // to taskcompletestatus for each row whose pay item has a nodesetting; other rows are
        // untouched.
        DynamicObjectCollection payDetailEntryColl = this.getModel().getDataEntity(true).getDynamicObjectCollection("paydetailentry");
        List<Object> payItemIds = payDetailEntryColl.stream().filter(entry -> entry.get("payitem") != null).
                map(entry -> entry.getDynamicObject("payitem").getPkValue()).collect(Collectors.toList());
        if (payItemIds.size() > 0) {
            DynamicObject[] payItems = BusinessDataServiceHelper.load("pmbs_contractpayitem",
                    "paytype,payfeq,payway,paypercent," +
                            "payamount,planpaytime,remarks,reimbursedamt,paidamt,currency,reimbursedcomamt," +
                            "reimbursableamt,paidcomamt,unpaidamt,source,remarks,nodesettingsource,nodesetting," +
                            "ctrlstrategy,appliedamt,appliedcomamt,appliableamt",
                    new QFilter[]{new QFilter("id", "in", payItemIds)}
            );

            Map<Object, String> payItemCompleteStateMap = (Map<Object, String>) ContractPayItemHelper.getSrcObjCompleteMap(payItems).
                    get(NodeSettingSourceEnum.PMBS_TASK.getValue());

            for (int i = 0; i < payDetailEntryColl.size(); i++) {
                DynamicObject payDetail = payDetailEntryColl.get(i);
                // A null task map leaves every row as it is.
                if (null != payItemCompleteStateMap) {
                    if (null != payDetail.get("payitem") &&
                            null != payDetail.getDynamicObject("payitem").get("nodesetting")) {
                        Object taskId = payDetail.getDynamicObject("payitem").getDynamicObject("nodesetting").getPkValue();
                        payDetail.set("taskcompletestatus", payItemCompleteStateMap.get(taskId));
                        this.getView().updateView("paydetailentry", i);
                    }

                }
            }
        }

    }


    /**
     * 获取合同对应的项目预算项信息
     */
    protected void getBudgetInfo(DynamicObject contract) {
        // Rebuilds the split rows from scratch, so rows edited earlier are dropped. Budget rows
        // are filtered by contract and by project: the header project if set, otherwise the shared
        // projects of a multi-party contract or the contract's own project.
        this.getModel().deleteEntryData("splitentry");
        QFilter filter = new QFilter("contract", "=", contract.getPkValue());
        DynamicObject project = (DynamicObject) this.getModel().getValue("project");
        if (project == null) {
            boolean multiPartSettlement = contract.getBoolean("multipartsettlement");
            if (multiPartSettlement) {
                Set<Object> proIdSet = ContractHelper.getSharePermPros(this.getView(), contract);
                // An empty shared-project set, or a contract without a project, leaves only the
                // contract condition, so every budget row of the contract is taken.
                if (proIdSet != null && !proIdSet.isEmpty()) {
                    filter.and("budgetitem.project", "in", proIdSet);
                }
            } else {
                DynamicObject contPro = contract.getDynamicObject("project");
                if (contPro != null) {
                    filter.and("budgetitem.project", "=", contPro.getPkValue());
                }
            }
        } else {
            filter.and("budgetitem.project", "=", project.getPkValue());
        }

        DynamicObject[] contBudgetInfo = BusinessDataServiceHelper.load("pmbs_contractbudget", "contract, projectcurrency, contractcurrency, budgetitem, occupyamt, performamt, contractsubmitamt, contractauditamt, settlesubmitamt, settleauditamt, payapplysubmitamt, payapplyauditamt, actualsubmitamt, actualauditamt, occupyamtex, performamtex, contractsubmitamtex, contractauditamtex, settlesubmitamtex, settleauditamtex, payapplysubmitamtex, payapplyauditamtex, actualsubmitamtex, actualauditamtex", new QFilter[]{filter});
        if (contBudgetInfo.length > 0) {
            for (DynamicObject budgetInfo : contBudgetInfo) {

                BigDecimal contractAuditAmtEx = budgetInfo.getBigDecimal("contractauditamtex");// 合同审核金额ex；
                BigDecimal settleAuditAmtEx = budgetInfo.getBigDecimal("settleauditamtex");//结算审核金额ex
                BigDecimal payApplyAuditAmtEx = budgetInfo.getBigDecimal("payapplyauditamtex");//已付金额ex
                BigDecimal payApplySubmitAmtEx = budgetInfo.getBigDecimal("payapplysubmitamtex");//支付申请提单金额ex;
                BigDecimal actualAuditAmtEx = budgetInfo.getBigDecimal("actualauditamtex");// 实付审核金额ex

                // Budget rows whose audited contract, settlement, payment-application and
                // actual-payment amounts are all zero are skipped. The submitted
                // payment-application amount is not part of this test.
                if (contractAuditAmtEx.compareTo(BigDecimal.ZERO) == 0
                        && settleAuditAmtEx.compareTo(BigDecimal.ZERO) == 0
                        && payApplyAuditAmtEx.compareTo(BigDecimal.ZERO) == 0
                        && actualAuditAmtEx.compareTo(BigDecimal.ZERO) == 0) {
                    continue;
                }

                int rowIndex = this.getModel().createNewEntryRow("splitentry");
                this.getModel().setValue("bugdetitem", ((DynamicObject) budgetInfo.getDynamicObject("budgetitem")).getPkValue(), rowIndex);
                this.getModel().setValue("contractmoney", contractAuditAmtEx, rowIndex);//合同审核金额ex
                this.getModel().setValue("settledamount", settleAuditAmtEx, rowIndex);//结算审核金额ex
                this.getModel().setValue("payedamount", payApplyAuditAmtEx, rowIndex);//已付金额ex
                // The suggested split is the audited settlement minus the submitted
                // payment-application amount, floored at zero: 800 − 300 gives 500, and 300 − 500
                // gives 0.
                BigDecimal subtract = settleAuditAmtEx.subtract(payApplySubmitAmtEx);
                this.getModel().setValue("cursplitamt", subtract.compareTo(BigDecimal.ZERO) > 0 ? subtract : BigDecimal.ZERO, rowIndex);//默认带出结算审核金额-支付申请提单金额；若<0，按0带出；
            }
        }
        getView().updateView("splitentry");
    }


    /**
     * 获取合同对应的金额信息
     */
    protected void setContractAmount(IDataModel model, DynamicObject contract, DynamicObject period) {
        // Fills or clears the contract-derived header amounts. Settled, paid and applied totals
        // follow the same separatepay rule as updateEntryData; in that case three fields also get
        // the grey and black style.
        if (contract != null) {
            BigDecimal totalSettleOfTaxAmount;
            BigDecimal totalPayAmount;
            BigDecimal totalApplyAmount;
            DynamicObject org = (DynamicObject) this.getModel().getValue("org");
            DynamicObject project = (DynamicObject) this.getModel().getValue("project");
            boolean multiPartSettlement = contract.getBoolean("multipartsettlement");
            String multiPayType = contract.getString("multipaytype");

            if (multiPartSettlement && StringUtils.equals(multiPayType, "separatepay")) {
                MultiSettleAmtService multiSettleAmtService = new MultiSettleAmtService();
                totalSettleOfTaxAmount = multiSettleAmtService.getMultiTotalSettleOfTaxAmt(org, project, contract);
                totalPayAmount = multiSettleAmtService.getMultiTotalPayOfTaxAmt(org, project, contract);
                totalApplyAmount = multiSettleAmtService.getMultiTotalApplyOfTaxAmount(org, project, contract);

                // 将多方分摊情况下的特殊字段设置为灰色背景和黑色文字
                setFieldColor("contractamount");
                setFieldColor("invoiceunpayamt");
                setFieldColor("totalinvoiceamt");

            } else {
                totalSettleOfTaxAmount = contract.getBigDecimal("totalsettleoftaxamount");
                totalPayAmount = contract.getBigDecimal("totalrealoftaxamount");
                totalApplyAmount = contract.getBigDecimal("totalapplyoftaxamount");

            }

            BigDecimal totalSettleAndUnRealPayAmount = totalSettleOfTaxAmount.subtract(totalPayAmount);
            model.setValue("contractamount", contract.get("totaloftaxamount"));
            model.setValue("totalsettleamt", totalSettleOfTaxAmount);
            model.setValue("totalpayamount", totalPayAmount);
            model.setValue("settleunpayamt", totalSettleAndUnRealPayAmount);
            model.setValue("totalapplyoftaxamount", totalApplyAmount);
            //  invoiceunpayamt发票未付款金额;totalinvoiceamt含税合计发票金额;
            if (!contract.getBoolean("ismulticontract")) {
                model.setValue("invoiceunpayamt", contract.getBigDecimal("totalinvoiceoftaxamount").subtract(totalPayAmount));
                model.setValue("totalinvoiceamt", contract.getBigDecimal("totalinvoiceoftaxamount"));
            } else {
                QFilter filter = new QFilter("contract", "=", contract.getPkValue());
                filter.and(new QFilter("billstatus", "=", "C"));
                filter.and(new QFilter("isclaimed", "=", Boolean.TRUE));
                filter.and(new QFilter("contpartb", "=", contract.getDynamicObject("partb").getPkValue()));
                DynamicObject[] invoices = BusinessDataServiceHelper.load("pmct_ininvoice",
                        "contract,contpartb,totaloftaxamount",
                        new QFilter[]{
                                filter});
                BigDecimal invoiceOfTaxAmount = BigDecimal.ZERO;
                if (invoices.length > 0) {
                    for (DynamicObject inVo : invoices) {
                        invoiceOfTaxAmount = invoiceOfTaxAmount.add(inVo.getBigDecimal("totaloftaxamount"));
                    }
                }
                model.setValue("invoiceunpayamt", invoiceOfTaxAmount.subtract(totalPayAmount));
                model.setValue("totalinvoiceamt", invoiceOfTaxAmount);
            }

        } else {
            // A null contract clears every contract-derived amount; the period plan and fund plan
            // are not touched.
            model.setValue("contractamount", null);
            model.setValue("totalsettleamt", null);
            model.setValue("totalpayamount", null);
            model.setValue("settleunpayamt", null);
            model.setValue("invoiceunpayamt", null);
            model.setValue("totalinvoiceamt", null);
            model.setValue("totalapplyoftaxamount", null);
        }
    }

    /**
     * The style goes through updateControlMetadata, the same channel propertyChanged uses for the
     * "fc" colour, and it stays until something sets the keys again.
     */
    private void setFieldColor(String fieldKey) {
        Map<String, Object> propMap = new HashMap<>();
        propMap.put("bc", "gray");
        propMap.put("fc", "black");
        this.getView().updateControlMetadata(fieldKey, propMap);
    }


    /**
     * Routes closed pickers by action id: "selecebillback" to the loan import, "contbudgetinfo"
     * from newSplitEntry to the budget rows, and "invoiceentry" from showInvoice to the invoice
     * rows. Other ids are ignored.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();

        if (actionId.equals("selecebillback")) {
            selectBillBack(closedCallBackEvent);
        } else if (actionId.equals("contbudgetinfo")) {
            budgetCloseBack(closedCallBackEvent);
        } else if (actionId.equals("invoiceentry")) {
            updateInvoiceEntry(closedCallBackEvent);
        }
    }

    protected void updateInvoiceEntry(ClosedCallBackEvent event) {
        // Does nothing when the picker closed without a selection. For each selected invoice a row
        // is appended with the invoice amounts and currency. An invoice not yet claimed is claimed
        // for this contract and its project, its row is marked isupdateinvoice true, and its
        // amounts are added to the contract totals. An invoice already claimed is marked false, so
        // synInvoiceData will not subtract it later.
        if ("invoiceentry".equals(event.getActionId()) && (event.getReturnData() != null)) {
            ListSelectedRowCollection rows = (ListSelectedRowCollection) event.getReturnData();
            DynamicObject[] invArr = new DynamicObject[rows.size()];
            int index = 0;
            DynamicObject dataEntity = this.getModel().getDataEntity(true);
            DynamicObjectCollection entryColl = dataEntity.getDynamicObjectCollection("invoiceentry");
            DynamicObject contract = (DynamicObject) this.getModel().getValue("contract");
            contract = BusinessDataServiceHelper.loadSingle(contract.getPkValue(), "pmct_outcontract");
            BigDecimal invoiceTotalOfTaxAmount = contract.getBigDecimal("totalinvoiceoftaxamount");
            BigDecimal invoiceTotalAmount = contract.getBigDecimal("totalinvoiceamount");
            // Example: a contract invoice total of 1000 with picks of 200 (unclaimed) and 300
            // (already claimed) becomes 1200.
            for (ListSelectedRow row : rows) {
                // The key is passed to loadSingle as text taken from the selected row.
                Object invoicePk = row.getPrimaryKeyValue().toString();
                DynamicObject entryObj = entryColl.addNew();
                DynamicObject invoice = BusinessDataServiceHelper.loadSingle(invoicePk, "pmct_ininvoice");
                entryObj.set("invoice", invoice);
                entryObj.set("invoicetotalamount", invoice.getBigDecimal("totalamount"));
                entryObj.set("invoicetotaltax", invoice.getBigDecimal("totaltax"));
                entryObj.set("invoicetotaloftaxamount", invoice.getBigDecimal("totaloftaxamount"));
                entryObj.set("invoicecurrency", invoice.getDynamicObject("currency"));
                if (invoice.getBoolean("isclaimed")) {
                    entryObj.set("isupdateinvoice", false);
                } else {
                    entryObj.set("isupdateinvoice", true);
                    invoice.set("isclaimed", Boolean.TRUE);
                    invoice.set("contract", contract);
                    invoice.set("project", contract.getDynamicObject("project"));
                    invoice.set("connecttype", "contract");
                    invoiceTotalOfTaxAmount = invoiceTotalOfTaxAmount.add(invoice.getBigDecimal("totaloftaxamount"));
                    invoiceTotalAmount = invoiceTotalAmount.add(invoice.getBigDecimal("totalamount"));
                }
                invArr[index++] = invoice;
            }
            contract.set("totalinvoiceoftaxamount", invoiceTotalOfTaxAmount);
            contract.set("totalinvoiceamount", invoiceTotalAmount);
            // The contract and invoices are stored at once. The bill itself is then saved through
            // invokeOperation, so the new rows are stored together with the claims.
            SaveServiceHelper.update(contract);
            SaveServiceHelper.save(invArr);
            this.getModel().updateCache();
            this.getModel().updateEntryCache(entryColl);
            this.getView().updateView("invoiceentry");
            this.getView().invokeOperation(OperationEnum.SAVE.getValue());
        }

    }

    /**
     * The first selected item fills the current split row, the one whose F7 was opened; each
     * further item creates a new row. Picking three items fills the current row and adds two more.
     */
    protected void budgetCloseBack(ClosedCallBackEvent closedCallBackEvent) {
        ListSelectedRowCollection returnData = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
        if (returnData != null) {
            Object[] primaryKeyValues = returnData.getPrimaryKeyValues();
            for (int i = 0; i < primaryKeyValues.length; i++) {
                int rowIndex;
                if (i > 0) {
                    rowIndex = this.getModel().createNewEntryRow("splitentry");
                } else {
                    rowIndex = this.getModel().getEntryCurrentRowIndex("splitentry");
                }
                this.setBudgetData(primaryKeyValues[i], rowIndex);
            }

        }
    }

    /**
     * Sets the budget item, then loads the pmbs_contractbudget row for this item and contract.
     * With a match, the first row fills the contract, settled and paid amounts and the suggested
     * split, floored at zero as in getBudgetInfo. Without a match, only the item is set.
     */
    private void setBudgetData(Object primaryKeyValue, int rowIndex) {
        this.getModel().setValue("bugdetitem", primaryKeyValue, rowIndex);
        DynamicObject contract = (DynamicObject) this.getModel().getValue("contract");
        QFilter filter = new QFilter("budgetitem", "=", primaryKeyValue);
        filter.and(new QFilter("contract", "=", contract.getPkValue()));

        DynamicObject[] contBudgetInfo = BusinessDataServiceHelper.load("pmbs_contractbudget", "contract, projectcurrency, contractcurrency, budgetitem, occupyamt, performamt, contractsubmitamt, contractauditamt, settlesubmitamt, settleauditamt, payapplysubmitamt, payapplyauditamt, actualsubmitamt, actualauditamt, occupyamtex, performamtex, contractsubmitamtex, contractauditamtex, settlesubmitamtex, settleauditamtex, payapplysubmitamtex, payapplyauditamtex, actualsubmitamtex, actualauditamtex", new QFilter[]{filter});
        if (contBudgetInfo.length > 0) {
            BigDecimal contractAuditAmtEx = contBudgetInfo[0].getBigDecimal("contractauditamtex");// 合同审核金额ex；
            BigDecimal settleAuditAmtEx = contBudgetInfo[0].getBigDecimal("settleauditamtex");//结算审核金额ex
            BigDecimal payApplyAuditAmtEx = contBudgetInfo[0].getBigDecimal("payapplyauditamtex");//已付金额ex
            BigDecimal payApplySubmitAmtEx = contBudgetInfo[0].getBigDecimal("payapplysubmitamtex");//支付申请提单金额ex;
            this.getModel().setValue("contractmoney", contractAuditAmtEx, rowIndex);//合同审核金额ex
            this.getModel().setValue("settledamount", settleAuditAmtEx, rowIndex);//结算审核金额ex
            this.getModel().setValue("payedamount", payApplyAuditAmtEx, rowIndex);//已付金额ex
            BigDecimal subtract = settleAuditAmtEx.subtract(payApplySubmitAmtEx);
            this.getModel().setValue("cursplitamt", subtract.compareTo(BigDecimal.ZERO) > 0 ? subtract : BigDecimal.ZERO, rowIndex);//默认带出结算审核金额-支付申请提单金额；若<0，按0带出；
        }

    }


    protected void selectBillBack(ClosedCallBackEvent closedCallBackEvent) {
        // The return data maps a form type to its selected rows. The bill and entry keys of each
        // er_dailyloanbill or er_tripreqbill selection are collected, and their query results are
        // unioned into one DataSet.
        Map<String, ListSelectedRowCollection> returnData = (Map<String, ListSelectedRowCollection>) closedCallBackEvent.getReturnData();
        if (returnData != null) {
            DataSet result = null;
            for (Map.Entry<String, ListSelectedRowCollection> bill : returnData.entrySet()) {
                String formType = bill.getKey();
                ListSelectedRowCollection rows = bill.getValue();
                List<Object> billIds = new ArrayList(rows.size());
                Set<Object> entryIds = new HashSet(rows.size());
                if (StringUtils.equals(formType, "er_dailyloanbill")) {
                    for (ListSelectedRow row : rows) {
                        billIds.add(row.getPrimaryKeyValue());
                        entryIds.add(row.getEntryPrimaryKeyValue());
                    }
                    // Results from both loan sources are combined into one DataSet. Only
                    // er_dailyloanbill is queried in queryEntityData, so the trip-request branch
                    // may give null, which is skipped.
                    if (result == null) {
                        result = queryEntityData("er_dailyloanbill", billIds, entryIds);
                    } else {
                        result = result.union(queryEntityData("er_dailyloanbill", billIds, entryIds));
                    }

                } else if (StringUtils.equals(formType, "er_tripreqbill")) {
                    for (ListSelectedRow row : rows) {
                        billIds.add(row.getPrimaryKeyValue());
                        entryIds.add(row.getEntryPrimaryKeyValue());
                    }
                    DataSet tripData = queryEntityData("er_tripreqbill", billIds, entryIds);
                    if (result == null) {
                        result = tripData;
                    } else if (tripData != null) {
                        result = result.union(tripData);
                    }
                }


            }
            // getBillList drops rows with no positive balance; when nothing is left, no row is
            // added.
            List<Map<String, Object>> bills = getBillList(result);
            if (bills == null || bills.isEmpty()) {
                return;
            }
            DynamicObjectCollection loanEntryCols = this.getModel().getEntryEntity("loanentry");
            DynamicObjectType dt = loanEntryCols.getDynamicObjectType();
            for (int i = 0; i < bills.size(); i++) {
                Map<String, Object> dataSetRow = bills.get(i);
                // Each map becomes a new loanentry row, and its keys are the query aliases used as
                // loanentry field keys. outpayername holds a user key, replaced by the user's name
                // from bos_usergroup_user. loancurrency holds a currency key, replaced by the
                // bd_currency object. Rows are appended to the existing ones, so repeated imports
                // add more rows.
                DynamicObject curLoanObj = new DynamicObject(dt);
                for (Map.Entry<String, Object> entry : dataSetRow.entrySet()) {
                    if (entry.getKey().equals("outpayername")) {
                        DynamicObject outPayer = BusinessDataServiceHelper.loadSingle(entry.getValue(), "bos_usergroup_user");
                        curLoanObj.set(entry.getKey(), outPayer.get("name"));
                    } else if (entry.getKey().equals("loancurrency")) {
                        DynamicObject loanCurrency = BusinessDataServiceHelper.loadSingle(entry.getValue(), "bd_currency");
                        curLoanObj.set(entry.getKey(), loanCurrency);
                    } else {
                        curLoanObj.set(entry.getKey(), entry.getValue());
                    }
                }
                loanEntryCols.add(curLoanObj);
            }
            this.getModel().updateEntryCache(loanEntryCols);
            this.getView().updateView("loanentry");
        }

    }

    /**
     * Turns a DataSet into one map per row, keyed by field name, and skips rows whose loanbalance
     * is zero or less. Rows are grouped by sourcebillid so that the entries of one bill come
     * together. The groups follow HashMap order, not the order of selection. A null DataSet yields
     * an empty list.
     */
    protected List<Map<String, Object>> getBillList(DataSet resultDataSet) {
        List<Map<String, Object>> result = new ArrayList<>();
        if (resultDataSet == null) {
            return result;
        }
        Field[] fields = resultDataSet.getRowMeta().getFields();
        Iterator<Row> iterator = resultDataSet.iterator();
        Map<Long, List<Map<String, Object>>> showDataMap = new HashMap<>();
        while (iterator.hasNext()) {
            Row row = iterator.next();
            if (row.getBigDecimal("loanbalance").compareTo(BigDecimal.ZERO) <= 0) {
                continue;
            }
            // Only an initial capacity; the map grows for any number of fields.
            int mapSize = 10;
            Map<String, Object> rowValue = new HashMap<>(mapSize);
            for (Field field : fields) {
                String name = field.getName();
                rowValue.put(name, row.get(name));
            }
            Long billId = (Long) row.get("sourcebillid");
            if (showDataMap.get(billId) != null) {
                showDataMap.get(billId).add(rowValue);
            } else {
                List<Map<String, Object>> list = new ArrayList<>();
                list.add(rowValue);
                showDataMap.put(billId, list);
            }
        }
        for (Map.Entry<Long, List<Map<String, Object>>> entry : showDataMap.entrySet()) {
            List<Map<String, Object>> showList = entry.getValue();
            if (showList != null && !showList.isEmpty()) {
                result.addAll(showList);
            }
        }
        return result;
    }

    /**
     * Returns null for any entity other than er_dailyloanbill. For a daily loan bill it matches
     * both the selected bill keys and the selected expense-entry keys, so only the chosen entries
     * come back. The aliases are the keys selectBillBack writes into loanentry, and srcbilltype is
     * a constant column.
     */
    protected DataSet queryEntityData(String entityName, List<Object> billIds, Set<Object> entryIds) {
        DataSet result = null;
        //借款单查询
        if (entityName.equalsIgnoreCase("er_dailyloanbill")) {
            QFilter[] loanFilters = new QFilter[]{
                    new QFilter("id", "in", billIds),
                    new QFilter("expenseentryentity.id", "in", entryIds)
            };
            result = QueryServiceHelper.queryDataSet(algoKey + ".one",
                    "er_dailyloanbill",
                    "id as sourcebillid, billno as loanno, " +
                            "description as loanreason, " +
                            "expenseentryentity.id as sourceentryid, " +
                            "expenseentryentity.entrycurrency as loancurrency," +
                            "expenseentryentity.orgiexpebalanceamount as loanbalance, " +
                            "'er_dailyloanbill' as srcbilltype, " +
                            "applier as outpayername, " +
                            "bizdate as loanbizdate, " +
                            "accountentry.payeraccount as payeraccount",
                    loanFilters,
                    null
            );
        }
        return result;

    }


    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // Adds conditions to the F7 list of the field that triggered it; each branch covers one of
        // the fields registered in registerListener.
        super.beforeF7Select(beforeF7SelectEvent);
        String key = beforeF7SelectEvent.getProperty().getName();
        ListShowParameter param = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
        IDataModel model = this.getModel();
        if (StringUtils.equals(key, "project")) {
            Object orgValue = this.getModel().getValue("org");
            List<Long> orgList = new ArrayList<>(1);
            // Without an org, the project list is limited to the orgs the user holds permission
            // for, through ProjectPermissionHelper; with an org, only that org is used.
            if (orgValue == null) {
                //未选组织时取当前用户有权限的组织
                orgList = ProjectPermissionHelper.getAllPermOrgsByPermItem("15", RequestContext.get().getUserId(),
                        this.getView().getFormShowParameter().getAppId(), this.getView().getEntityId(), "47150e89000000ac");
            } else {
                DynamicObject org = (DynamicObject) orgValue;
                orgList.add(Long.parseLong(org.getPkValue().toString()));
            }
            // ProjectF7FilterHelper applies the project conditions for the resolved org list to
            // the F7.
            ProjectF7FilterHelper.setProjectF7QFilter(this.getView(), param, orgList);
        } else if (StringUtils.equals(key, "contract")) {
            this.beforeSelectContract(param);
        } else if (StringUtils.equals(key, "supplier")) {
            // The supplier F7 offers only the contract's party B and the parties in its otherpart
            // rows. Without a contract, the F7 is cancelled with a tip.
            DynamicObject contract = (DynamicObject) model.getValue("contract");
            if (contract != null) {
                Set<Object> suppliers = new HashSet<>();
                suppliers.add(contract.getDynamicObject("partb").getPkValue());
                DynamicObjectCollection otherParts = contract.getDynamicObjectCollection("otherpart");
                for (DynamicObject otherPart : otherParts) {
                    DynamicObject baseDataObj = otherPart.getDynamicObject("fbasedataid");
                    suppliers.add(baseDataObj.getPkValue());
                }
                QFilter supFilter = new QFilter("id", "in", suppliers);
                param.getListFilterParameter().getQFilters().add(supFilter);
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("请选择合同。", "ApplyPaymentEditPlugin_9", "pmgt-pmct-formplugin", new Object[0]));
                beforeF7SelectEvent.setCancel(true);
            }
        } else if (StringUtils.equals(key, "bugdetitem")) {
            newSplitEntry(beforeF7SelectEvent);
        } else if (StringUtils.equals(key, "invoice")) {
            // The invoice F7 leaves out invoices already on the bill and any invoice that is
            // claimed.
            DynamicObjectCollection entries = this.getModel().getEntryEntity("invoiceentry");
            List<Object> invoiceIds = entries.stream().filter(entry ->
                    entry.getDynamicObject("invoice") != null
            ).map(entry ->
                    entry.getDynamicObject("invoice").getPkValue()
            ).collect(Collectors.toList());
            QFilter filter = new QFilter("id", "not in", invoiceIds);
            filter.and(new QFilter("isclaimed", "=", Boolean.FALSE));
            param.getListFilterParameter().getQFilters().add(filter);
        }

    }

    /**
     * Builds the contract F7 filter: multi-party contracts that ContractHelper links to the bill's
     * org and project, or non-multi contracts. The non-multi contracts must belong to the header
     * project, or, when there is none, pass the org's view permission.
     * ContractHelper.getContractByStatus then adds its status conditions for outgoing
     * (PayDirectionEnum.OUT) contracts. An org must be set, because its key is parsed.
     */
    protected void beforeSelectContract(ListShowParameter param) {
        //获取项目
        DynamicObject project = (DynamicObject) this.getModel().getValue("project");
        //获取组织
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");

        //使用可付款组织作为分摊组织过滤条件
        List<Long> orgList = new ArrayList<>(10);
        orgList.add(Long.parseLong(org.getPkValue().toString()));

        //添加多方分摊合同过滤
        Long projectPk = project == null ? null : Long.parseLong(project.getPkValue().toString());
        // orgList holds one org here. Each array from getContractByMultiPartSettle is flattened
        // into a set of contract keys, so duplicates collapse. A null projectPk is passed when
        // there is no header project.
        Set<Long> shareContractIdPks = orgList.stream().map(orgPk -> ContractHelper.getContractByMultiPartSettle(projectPk, orgPk))
                .map(Arrays::asList)
                .flatMap(Collection::stream)
                .map(
                        contract -> Long.parseLong(contract.getPkValue().toString())
                ).collect(Collectors.toSet());
        QFilter shareContractIdsFilter = new QFilter("id", "in", shareContractIdPks);
        QFilter nonMultiSettlementFilter = new QFilter("multipartsettlement", "=", false);

        QFilter contractFilter;
        //有项目按项目过滤，无项目按合同权限过滤，均合并多方分摊合同
        if (project == null) {
            QFilter permContractIdFilter = ProjectPermissionHelper.getPermContractFilter(orgList, false, null,
                    this.getView().getEntityId(), "view");
            contractFilter = shareContractIdsFilter.or(permContractIdFilter.and(nonMultiSettlementFilter));
        } else {
            contractFilter = new QFilter("project", "=", project.getPkValue());
            contractFilter = shareContractIdsFilter.or(contractFilter.and(nonMultiSettlementFilter));
        }

        param.getListFilterParameter().getQFilters().add(contractFilter);
        ContractHelper.getContractByStatus(this.getView().getEntityId(), param, PayDirectionEnum.OUT.getValue());
    }


}
