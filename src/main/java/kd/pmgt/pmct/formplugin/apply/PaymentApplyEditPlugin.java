/*
 * Drives the edit form of a payment application bill against outgoing contracts. Each contract row
 * has tax-inclusive, pre-tax, tax, prepayment-deduction and payable amounts, plus a budget split
 * entry and an invoice sub-entry beneath it. Field edits arrive in propertyChanged, which routes
 * them to helpers such as applyoftaxamoutChanged, thisPrePayDeductionChange and setAllAmount.
 * Those helpers write back into the model, often between beginInit and endInit so the writes do
 * not re-enter propertyChanged. Operations are checked or turned into lookup lists in
 * beforeDoOperation, and closedCallBack takes the list results. Page-cache keys carry a replaced
 * value to confirmCallBack, and changed contract names or an invoice-selection flag on to
 * afterDoOperation.
 */
package kd.pmgt.pmct.formplugin.apply;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.CellStyle;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.SplitContainer;
import kd.bos.form.control.SplitDirection;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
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
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.bos.workflow.component.ApprovalRecord;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordGroup;
import kd.pmgt.pmbs.business.helper.ContractHelper;
import kd.pmgt.pmbs.business.helper.ContractPayItemHelper;
import kd.pmgt.pmbs.business.helper.ProjectHelper;
import kd.pmgt.pmbs.business.helper.UserOrgRangeHelper;
import kd.pmgt.pmbs.business.service.BudgetPrePayService;
import kd.pmgt.pmbs.common.enums.BudgetSourceTypeEnum;
import kd.pmgt.pmbs.common.enums.ContractPayTypeEnum;
import kd.pmgt.pmbs.common.enums.ContractStatusEnum;
import kd.pmgt.pmbs.common.enums.InvoiceStatusEnum;
import kd.pmgt.pmbs.common.enums.NodeSettingSourceEnum;
import kd.pmgt.pmbs.common.enums.OperationEnum;
import kd.pmgt.pmbs.common.enums.PayDirectionEnum;
import kd.pmgt.pmbs.common.enums.StatusEnum;
import kd.pmgt.pmbs.common.utils.CurrencyFormatUtil;
import kd.pmgt.pmbs.common.utils.DetailBillUtils;
import kd.pmgt.pmbs.common.utils.EcPeriodUtils;
import kd.pmgt.pmbs.common.utils.NumberHelper;
import kd.pmgt.pmct.business.helper.InvoiceHelper;
import kd.pmgt.pmct.business.manage.ContractSelectSupport;
import kd.pmgt.pmct.business.manage.MonthlyFundPlanEditService;
import kd.pmgt.pmct.business.manage.MultiSettleAmtService;
import kd.pmgt.pmct.business.service.PrePayService;
import kd.pmgt.pmct.common.utils.InComeUtils;
import kd.pmgt.pmct.common.utils.WorkflowUtils;
import kd.pmgt.pmct.formplugin.base.AbstractPmctBillPlugin;
import kd.pmgt.pmct.formplugin.convert.ApplyConvertHelper;

/**
 *    付款申请编辑界面插件
 */

public class PaymentApplyEditPlugin extends AbstractPmctBillPlugin implements BeforeF7SelectListener, RowClickEventListener {
    /**
     * Operation keys matched against FormOperate.getOperateKey(). The two prepayment keys open
     * dialogs in afterDoOperation; the split-entry keys are checked in beforeDoOperation.
     */
    private static final String OPERATE_PRE_PAY_DEDUCTION_DETAIL = "prepaydeductiondetail";
    private static final String OPERATE_PRE_PAY_DEDUCTION = "prepaydeduction";
    private static final String OPERATE_NEW_SPLIT_ENTRY = "newsplitentry";
    private static final String OPERATE_DELETE_SPLIT_ENTRY = "deletesplitentry";
    /**
     * Used both as the confirm callback id and as the page-cache key under which the previous
     * contpro primary key is kept, so a cancelled confirm can put it back.
     */
    public static final String CONFIRMCALLBACK_CONT_PRO_CHANGE = "contprochange";
    /**
     * Push operation keys. beforeDoOperation validates them through ApplyConvertHelper and cancels
     * the operation when the check fails.
     */
    public static final String CAS_PAY_PUSH_OP = "caspaypush";
    public static final String PAY_REGISTER_PUSH_OP = "payregister";
    /**
     * Confirm callback id for a header project change, and also the page-cache key that holds the
     * previous project primary key.
     */
    public static final String CONFIRMCALLBACK_PRO_CHANGE = "prochange";
    /**
     * Defaults for a new bill: business date now, the current user id in person at row 0, the
     * right pane of the split container set to flex true, and the current period when
     * EcPeriodUtils returns one.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        getModel().setValue("bizdate", new Date());
        getModel().setValue("person", RequestContext.get().getUserId(), 0);

        SplitContainer sContainer = getControl("splitcontainerap");
        sContainer.changeFlexStatus(SplitDirection.right, true);
        // When no current period is found, period stays empty, and both selectContract and
        // doAutoFetch refuse to run until the user picks one.
        DynamicObject period = EcPeriodUtils.getCurrentPeriod();
        if (period != null){
            getModel().setValue("period",period.getPkValue());
        }
    }

    /**
     * Runs after data is bound to the view, both for a new bill and for a loaded one. Enable flags
     * and cell colours are view state, so this method derives them again from each contract row's
     * data.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Clears the must-input flag on the header project on every bind, the same step the org
        // change repeats.
        onChangeSourceType();

        SplitContainer sContainer = this.getControl("splitcontainerap");
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // When the form is opened from the approval page, the right pane is set to flex true
        // without any workflow lookup.
        if ("wf_approvalpage_bac".equals(formShowParameter.getParentFormId())){
            sContainer.changeFlexStatus(SplitDirection.right, Boolean.TRUE);
        } else {
            DynamicObject bill = this.getModel().getDataEntity();
            String billPk = ObjectUtils.nullSafeToString(bill.getPkValue());
            boolean inProcess = false;
            // An unsaved bill's key renders as "0"; the workflow lookup is skipped for it, so
            // inProcess stays false.
            if (!"0".equals(billPk)) {
                inProcess = WorkflowServiceHelper.inProcess(billPk);
            }
            ApprovalRecord record = this.getControl("approvalrecordap");
            List<IApprovalRecordGroup> arData = record.getArData();
            // && binds tighter than ||, so this reads as "approval records exist, or the bill is
            // in a workflow". Either one sets the right pane to flex false. The refresh operation
            // in beforeDoOperation applies the same rule.
            if (arData != null && arData.size() > 0 || inProcess) {
                sContainer.changeFlexStatus(SplitDirection.right, Boolean.FALSE);
            } else {
                sContainer.changeFlexStatus(SplitDirection.right, Boolean.TRUE);
            }
        }
        DynamicObjectCollection entryEntity = getModel().getEntryEntity("entryentity");
        DynamicObject project = (DynamicObject) getModel().getValue("project");
        // For each contract row, sets the contpro, contpartb, apply-amount and paymenttype enable
        // flags, colours the separate-pay total cells, and applies the prepayment-deduction enable
        // state.
        for(int i=0; i<entryEntity.size(); i++){
            DynamicObject entry = entryEntity.get(i);
            DynamicObject contract = entry.getDynamicObject("entrycontract");
            if(contract!=null){
                // Reloads the full outgoing contract by primary key, so ismulticontract,
                // multipartsettlement and multipaytype come from the stored contract rather than
                // from the row's reference.
                contract = BusinessDataServiceHelper.loadSingle(contract.getPkValue(),
                        EntityMetadataCache.getDataEntityType("pmct_outcontract"));
                getView().setEnable(ContractHelper.getContractProjectEnable(project, contract),i,"contpro");
                boolean isMultiContract = contract.getBoolean("ismulticontract");
                // The contract party can be changed only for multi-party contracts. For a
                // multi-party contract this loop leaves the flag as it is; the entrycontract
                // branch of propertyChanged is where it is set to true.
                if (!isMultiContract){
                    getView().setEnable(false,i,"contpartb");
                }
                boolean multiPartSettlement = contract.getBoolean("multipartsettlement");
                String multiPayType = contract.getString("multipaytype");
                // Rows whose contract uses multi-part settlement with "separatepay" get three grey
                // total cells. setAllAmount, doAutoFetch and afterDoOperation apply the same rule
                // to the same columns.
                if (multiPartSettlement && StringUtils.equals(multiPayType,"separatepay")){
                    this.setCellColor("totaloftaxamount", i);
                    this.setCellColor("totalinvoiceoftaxamount",i);
                    this.setCellColor("totaluninvoicetaxamount",i);
                }
            }
            DynamicObjectCollection invoices = entry.getDynamicObjectCollection("subentryentity");
            // Once a row has invoice sub-rows, its tax-inclusive amount comes from invoice amounts
            // (selectInvoiceBack, doUpdateEntryApplyOfTaxAmt), so both apply amount fields are
            // locked. With no invoices, they are editable again.
            if(invoices.size()>0){
                getView().setEnable(false, i, "applyoftaxamount");
                getView().setEnable(false, i, "applyamount");
            }else{
                getView().setEnable(true, i, "applyoftaxamount");
                getView().setEnable(true, i, "applyamount");
            }
            // A row that came from a contract pay item keeps the pay item's payment type, so the
            // field is locked. The save branch of afterDoOperation repeats this rule.
            if (entry.getDynamicObject("payitem") != null ) {
                getView().setEnable(Boolean.FALSE, i, "paymenttype");
            }else {
                getView().setEnable(Boolean.TRUE, i, "paymenttype");
            }
            this.setEntryPrePayEnable(entry);
        }
        // Both steps run after the loop, because they read the whole entry: task completion per
        // row, and the float-bottom total of the split grid.
        this.setEntryTaskCompleteStatus();
        this.setDeductibleaMountSum();
    }

    /**
     * Fills taskcompletestatus on rows whose pay item points to a node setting. One load brings in
     * all the referenced pay items. The completion map for the task source type is then looked up
     * by the node setting's primary key. If no row has a pay item, nothing is queried or written.
     */
    protected void setEntryTaskCompleteStatus(){
        DynamicObjectCollection entryColl = this.getModel().getDataEntity(true)
            .getDynamicObjectCollection("entryentity");
        // Uses getDataEntity(true), so the rows here are the live data objects. Setting
        // taskcompletestatus on them changes the model directly, and updateView then repaints each
        // cell.
        List<Object> payItemIds = entryColl.stream().filter(entry -> null != entry.get("payitem"))
            .map(entry -> entry.getDynamicObject("payitem").getPkValue())
            .collect(Collectors.toList());
        if(payItemIds.size() > 0){
            DynamicObject[] payItems = BusinessDataServiceHelper.load(
                "pmbs_contractpayitem",
                "paytype,payfeq,payway,paypercent,payamount,planpaytime,remarks,reimbursedamt," +
                "paidamt,currency,reimbursedcomamt,reimbursableamt,paidcomamt,unpaidamt,source," +
                "remarks,nodesettingsource,nodesetting,ctrlstrategy,appliedamt,appliedcomamt," +
                "appliableamt", new QFilter[]{new QFilter("id", "in", payItemIds)});
            // The helper returns maps keyed by source type, and only the task-source map is used.
            // It can be null, in which case the loop below writes nothing.
            Map<Object, String> payItemCompleteStateMap = ContractPayItemHelper
                .getSrcObjCompleteMap(payItems)
                .get(NodeSettingSourceEnum.PMBS_TASK.getValue());
            for (int i= 0; i < entryColl.size(); i++){
                DynamicObject entry= entryColl.get(i);
                // The node setting is read from the row's own payitem reference. The loaded
                // payItems array only feeds the completion map.
                if(null != payItemCompleteStateMap&&null != entry.get("payitem")&&
                        null != entry.getDynamicObject("payitem").get("nodesetting")){
                    Object taskId= entry.getDynamicObject("payitem").getDynamicObject("nodesetting").getPkValue();
                    entry.set("taskcompletestatus", payItemCompleteStateMap.get(taskId));
                    this.getView().updateView("taskcompletestatus", i);
                }
            }
        }
    }

    /**
     * Makes the header project optional and repaints it. It runs on every bind and again whenever
     * org changes.
     */
    private void onChangeSourceType() {
        FieldEdit project = this.getControl("project");
        project.setMustInput(false);
        this.getView().updateView("project");
    }


    /**
     * Handles value changes for header, contract-row, split-row and invoice-row fields. Only the
     * first element of the change set is read, so rowIndex, oldValue and newValue all describe a
     * single changed cell.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propertyName = e.getProperty().getName();
        String key = e.getProperty().getName();
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        Object oldValue= e.getChangeSet()[0].getOldValue();
        Object newValue= e.getChangeSet()[0].getNewValue();
        // Changing org deletes every contract row. Contracts and invoices are picked by org
        // (selectContract, beforeF7Select), so rows chosen under the old org are not kept.
        if ("org".equals(key)) {
            onChangeSourceType();
            DynamicObjectCollection entryCol = getModel().getEntryEntity("entryentity");
            if(!entryCol.isEmpty()){
                getModel().deleteEntryData("entryentity");
            }
        } else if (propertyName.equals("project")) {
            DynamicObjectCollection entryEntity = getModel().getEntryEntity("entryentity");
            // With contract rows present, the model already holds the new project. The old primary
            // key goes to the page cache (null when the project was empty), and confirmCallBack
            // either clears the rows or restores that key.
            if(!entryEntity.isEmpty()){
                getPageCache().put(CONFIRMCALLBACK_PRO_CHANGE,
                        oldValue == null ? null : String.valueOf(((DynamicObject) oldValue).getPkValue()));
                this.getView().showConfirm(ResManager.loadKDString(
                        "\u5207\u6362\u6216\u6e05\u9664\u9879\u76ee\u4f1a\u6e05\u7a7a\u73b0\u6709\u9879\u76ee\u7684\u201c\u5408\u540c\u4ed8\u6b3e\u4fe1\u606f\u201d\uff0c\u662f\u5426\u7ee7\u7eed\uff1f",
                        "PaymentApplyEditPlugin_36", "pmgt-pmct-formplugin", new Object[0]),
                    MessageBoxOptions.OKCancel, new ConfirmCallBackListener(
                        CONFIRMCALLBACK_PRO_CHANGE, this));
            } else {
                // With no contract rows, the header sums and the split entry are cleared, and so
                // is any invoice sub-entry left in the model.
                DynamicObject project = (DynamicObject) getModel().getValue("project");
                getModel().setValue("sumamount",null);
                getModel().setValue("payableamount",null);
                DynamicObjectCollection splitEntry = getModel().getEntryEntity("payapplysplitentry");
                if (splitEntry != null && !splitEntry.isEmpty()){
                    splitEntry.clear();
                    getView().updateView("payapplysplitentry");
                }
                    Set<Object> projectSet = new HashSet<>();
                    DynamicObjectCollection entryCol = getModel().getEntryEntity("entryentity");
                    if (entryCol.isEmpty()){
                        DynamicObjectCollection subEntry = getModel().getEntryEntity("subentryentity");
                        if (subEntry != null && !subEntry.isEmpty()){
                            subEntry.clear();
                        }
                        return;
                    }
                    for (DynamicObject entryObject : entryCol) {
                        DynamicObject contract = entryObject.getDynamicObject("entrycontract");
                        if (contract != null) {
                            DynamicObjectCollection subEntryCol = entryObject.getDynamicObjectCollection("subentryentity");
                            if (!subEntryCol.isEmpty()){
                                unclaimSubEntry(subEntryCol, contract);
                                getModel().deleteEntryData("subentryentity");
                            }
                            DynamicObject contractProject = contract.getDynamicObject("project");
                            if(contractProject!=null){
                                projectSet.add(contractProject.getPkValue());
                            }else{
                                getModel().deleteEntryData("entryentity");
                                return;
                            }
                            continue;
                        }
                    }
                if (project != null) {
                    projectSet.add(project.getPkValue());
                }
                if (!projectSet.isEmpty()) {
                    getModel().deleteEntryData("entryentity");
                }
            }
        }else if (propertyName.equals("period")) {
            // Changing period unclaims the invoices of every row that has a contract and then
            // deletes all contract rows, because setAllAmount computes the row totals per period.
            DynamicObjectCollection entryCol = getModel().getEntryEntity("entryentity");
            if (!entryCol.isEmpty()) {
                for (DynamicObject entry : entryCol) {
                    DynamicObjectCollection subEntryCol = entry.getDynamicObjectCollection("subentryentity");
                    DynamicObject contract = entry.getDynamicObject("entrycontract");
                    if (!subEntryCol.isEmpty() && contract!=null){
                        unclaimSubEntry(subEntryCol,contract);
                        getModel().deleteEntryData("subentryentity");
                    }
                }
                getModel().deleteEntryData("entryentity");
            }
        } else if (StringUtils.equals(propertyName,"invoice")){
            // A cleared invoice blanks its currency and three amount cells. Otherwise the invoice
            // is reloaded with only the listed fields, and its currency and totals are copied into
            // the same row.
            DynamicObject invoice = (DynamicObject)e.getChangeSet()[0].getNewValue();
            if (invoice == null){
                getModel().setValue("invoicecurrency",null,rowIndex);
                getModel().setValue("invoiceamount",null,rowIndex);
                getModel().setValue("invoicetax",null,rowIndex);
                getModel().setValue("oftaxinvoiceamount",null,rowIndex);
                return;
            }
            invoice = BusinessDataServiceHelper.loadSingle(invoice.getPkValue(),
                "pmct_ininvoice", "isClaimed,contract,"
                    + "project,connecttype,currency,totalamount,totaltax,totaloftaxamount");
            DynamicObject currency = invoice.getDynamicObject("currency");
            if (currency != null) {
                getModel().setValue("invoicecurrency", currency.getPkValue(),rowIndex);
            }
            getModel().setValue("invoiceamount", invoice.getBigDecimal("totalamount"), rowIndex);
            getModel().setValue("invoicetax", invoice.getBigDecimal("totaltax"), rowIndex);
            getModel().setValue("oftaxinvoiceamount", invoice.getBigDecimal("totaloftaxamount"), rowIndex);
        } else if (StringUtils.equals(propertyName,"applyoftaxamtvo")){
            // Editing one invoice row's use amount sums all invoice rows of the current contract
            // row into its tax-inclusive amount.
            this.doUpdateEntryApplyOfTaxAmt();
        } else if (StringUtils.equals(propertyName,"applyoftaxamount")){
            // Routes to applyoftaxamoutChanged, which derives the pre-tax amount, tax and payable
            // amounts from the tax-inclusive amount.
            BigDecimal applyOfTaxAmount = (BigDecimal)e.getChangeSet()[0].getNewValue();
            applyoftaxamoutChanged(applyOfTaxAmount,rowIndex);
        } else if (StringUtils.equals(propertyName,"applyamount")){
            // Pre-tax amount edited by hand. For prepayment, tax is zero and both payable fields
            // equal the pre-tax amount. Otherwise tax = incl − pre-tax, payable = incl −
            // deduction, and payable excl. tax = payable − tax. Example: 113 incl, 100 pre-tax and
            // 13 deduction give tax 13, payable 100 and payable excl. tax 87.
            BigDecimal applyAmount = (BigDecimal)e.getChangeSet()[0].getNewValue();
            String paymentType = getModel().getValue("paymenttype", rowIndex) ==
                null ? "" :  (String)getModel().getValue("paymenttype", rowIndex);
            BigDecimal applyTaxAmount;
            BigDecimal applyOfTaxAmount = (BigDecimal)getModel().getValue("applyoftaxamount", rowIndex);
            if(StringUtils.equals(paymentType, ContractPayTypeEnum.PREPAYMENT.getValue())){
                applyTaxAmount = BigDecimal.ZERO;
                // Writes between beginInit and endInit raise no propertyChanged, so each write is
                // followed by an explicit updateView to show it.
                getModel().beginInit();
                getModel().setValue("thispayableamount", applyAmount, rowIndex);
                getModel().setValue("thispayableexcltaxamount", applyAmount, rowIndex);
                getModel().endInit();
                getView().updateView("thispayableamount", rowIndex);
                getView().updateView("thispayableexcltaxamount", rowIndex);
                BigDecimal thispayableamount = getModel().getValue("thispayableamount",
                    rowIndex) != null ?
                    (BigDecimal) getModel().getValue("thispayableamount", rowIndex) : BigDecimal.ZERO;
                BigDecimal entrylockamount = getModel().getValue("entrylockamount",
                    rowIndex) != null ?
                    (BigDecimal) getModel().getValue("entrylockamount", rowIndex) : BigDecimal.ZERO;
                // Unlocked amount = payable − locked amount, with null values read as zero.
                getModel().setValue("entryunlockamount", thispayableamount.subtract(entrylockamount));
            } else {
                applyTaxAmount = applyOfTaxAmount.subtract(applyAmount);
                BigDecimal thisPrePayDeduction = (BigDecimal)getModel().getValue(
                    "thisprepaydeduction", rowIndex);
                BigDecimal thisPayAbleAmount = applyOfTaxAmount.subtract(thisPrePayDeduction);
                getModel().setValue("thispayableamount", thisPayAbleAmount, rowIndex);
                getModel().setValue("thispayableexcltaxamount",thisPayAbleAmount.subtract(applyTaxAmount), rowIndex);
            }
            // The tax is written under init because the applytaxamount branch would otherwise
            // recompute applyamount from it and fire this branch again.
            getModel().beginInit();
            getModel().setValue("applytaxamount", applyTaxAmount, rowIndex);
            getModel().endInit();
            getView().updateView("applytaxamount",rowIndex);
            // The header payable total is rebuilt from all rows after this row's payable changes.
            setPayAbleAmount();
            BigDecimal thisprepaydeduction = getModel().getValue("thisprepaydeduction",
                rowIndex) != null ?
                (BigDecimal) getModel().getValue("thisprepaydeduction", rowIndex) : BigDecimal.ZERO;
            // Unpaid amount = tax-inclusive amount − this row's prepayment deduction, with a null
            // deduction read as zero.
            getModel().setValue("entryunpayamount", applyOfTaxAmount.subtract(thisprepaydeduction));
        } else if (StringUtils.equals(propertyName,"applytaxamount")){
            // Tax edited by hand: pre-tax = incl − tax, and payable excl. tax = incl − deduction −
            // tax. Example: 113 incl, 13 tax and 20 deduction give pre-tax 100 and payable excl.
            // tax 80. Both are written under init so the applyamount branch does not run again.
            BigDecimal applyOfTaxAmount = (BigDecimal)getModel().getValue("applyoftaxamount", rowIndex);
            BigDecimal taxAmount = (BigDecimal)getModel().getValue("applytaxamount", rowIndex);
            BigDecimal thisPrePayDeduction = (BigDecimal)getModel().getValue("thisprepaydeduction", rowIndex);
            getModel().beginInit();
            getModel().setValue("applyamount", applyOfTaxAmount.subtract(taxAmount), rowIndex);
            getModel().setValue("thispayableexcltaxamount", applyOfTaxAmount.subtract(thisPrePayDeduction)
                .subtract(taxAmount), rowIndex);
            getModel().endInit();
            getView().updateView("applyamount", rowIndex);
            getView().updateView("thispayableexcltaxamount",rowIndex);
        }else if(StringUtils.equals(propertyName,"taxrate")){
            // The tax rate basedata holds a percentage; an empty rate counts as 0%. Dividing a
            // BigDecimal by 100 always ends, so the unscaled divide below cannot throw.
            BigDecimal taxRate = BigDecimal.ZERO;
            DynamicObject rateObj =  (DynamicObject)getModel().getValue("taxrate", rowIndex);
            if(rateObj!=null){
                taxRate = rateObj.getBigDecimal("taxrate");
            }
            // These writes are outside beginInit, so the applyamount or applyoftaxamount branch
            // runs next and recomputes tax and payable amounts from the new pair.
            BigDecimal applyOfTaxAmount = (BigDecimal)getModel().getValue("applyoftaxamount", rowIndex);
            BigDecimal applyAmount = (BigDecimal)getModel().getValue("applyamount", rowIndex);
            if (applyOfTaxAmount != null && applyOfTaxAmount.compareTo(BigDecimal.ZERO) != 0){
                // A nonzero tax-inclusive amount drives the pre-tax amount: with 13%, 113 gives
                // 100.000000. Otherwise a nonzero pre-tax amount is grossed up: 100 gives 113.
                // These writes go to the changed row.
                getModel().setValue("applyamount", applyOfTaxAmount.divide(
                    BigDecimal.ONE.add(taxRate.divide(BigDecimal.valueOf(100))),
                        6, BigDecimal.ROUND_HALF_DOWN), rowIndex);
            } else if (applyAmount != null && applyAmount.compareTo(BigDecimal.ZERO) != 0){
                getModel().setValue("applyoftaxamount", applyAmount.multiply(
                    BigDecimal.ONE.add(taxRate.divide(BigDecimal.valueOf(100)))), rowIndex);
            }
        }else if(StringUtils.equals(propertyName,"contpartb")){
            // A party cannot be cleared: the old value is put back under init with a tip. A new
            // party recomputes the row's totals for that supplier and chooses its bank account.
            DynamicObject contPartb = (DynamicObject)e.getChangeSet()[0].getNewValue();
            if (contPartb == null){
                this.getView().showTipNotification(ResManager.loadKDString(
                    "\u8be5\u5b57\u6bb5\u4e3a\u5fc5\u586b\u5b57\u6bb5\uff0c\u4e0d\u80fd\u6e05\u7a7a\u3002",
                    "PaymentApplyEditPlugin_14", "pmgt-pmct-formplugin", new Object[0]));
                getModel().beginInit();
                getModel().setValue("contpartb", oldValue, rowIndex);
                getModel().endInit();
                getView().updateView("contpartb", rowIndex);
                return;
            }
            DynamicObject org = (DynamicObject) getModel().getValue("org");
            DynamicObject contract = (DynamicObject) getModel().getValue("entrycontract", rowIndex);
            DynamicObject entryContPro = (DynamicObject)getModel().getValue("contpro",rowIndex);
            DynamicObject supplier = (DynamicObject)getModel().getValue("contpartb",rowIndex);
            DynamicObject period = (DynamicObject) getModel().getValue("period");
            // setAllAmount overwrites the row's tax-inclusive amount with settled minus paid, and
            // resets its prepayment deduction.
            setAllAmount(org,period,contract,entryContPro,rowIndex,supplier);
            changeBankInfo(contPartb, rowIndex);
        } else if(StringUtils.equals(propertyName,"thisprepaydeduction")){
            // Runs the deduction recalculation with the contract-level limit check switched on.
            thisPrePayDeductionChange((BigDecimal) newValue, rowIndex, true);
        } else if(StringUtils.equals(propertyName,"cursplitamt")){
            // The split collection returned by getEntryEntity belongs to the current contract row.
            // Its parent is that row, which is passed on so the deduction enable state follows the
            // new split amount.
            curSplitAmtChange(rowIndex, (BigDecimal)newValue);
            this.getView().updateView("payapplysplitentry");
            // 修改本次预付款抵扣 如果修改了预付款更新抵扣 则禁用 否则开启
            DynamicObject contractEntry = (DynamicObject) this.getModel().getEntryEntity(
                "payapplysplitentry").getParent();
            this.setEntryPrePayEnable(contractEntry);
        // 修改付款申请分摊预算项
        } else if (StringUtils.equals(propertyName,"bugdetitem")) {
            // A budget item chosen on a split row fills that split row from the contract budget
            // record for the same item and contract. The four-argument setValue targets split row
            // rowIndex under the current contract row.
            int entryCurrentRowIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
            DynamicObject entryRowEntity = this.getModel().getEntryRowEntity("entryentity", entryCurrentRowIndex);
            DynamicObject contract= entryRowEntity.getDynamicObject("entrycontract");
            DynamicObjectCollection splitEnties = entryRowEntity.getDynamicObjectCollection("payapplysplitentry");
            DynamicObject budgetItem = splitEnties.get(rowIndex).getDynamicObject("bugdetitem");
            if (budgetItem != null) {
                QFilter filter = new QFilter("budgetitem", "=", budgetItem.getPkValue());
                // contract is read without a null check, so this branch expects the current
                // contract row to have a contract.
                filter.and(new QFilter("contract", "=", contract.getPkValue()));
                DynamicObject[] contBudgetInfo = BusinessDataServiceHelper
                    .load("pmbs_contractbudget",
                        "contract, projectcurrency, contractcurrency, budgetitem, occupyamt, performamt, contractsubmitamt, contractauditamt, settlesubmitamt, settleauditamt, payapplysubmitamt, payapplyauditamt, actualsubmitamt, actualauditamt, occupyamtex, performamtex, contractsubmitamtex, contractauditamtex, settlesubmitamtex, settleauditamtex, payapplysubmitamtex, payapplyauditamtex, actualsubmitamtex, actualauditamtex",
                        new QFilter[] {filter});
                if (contBudgetInfo.length > 0) {
                    BigDecimal contractAuditAmtEx= contBudgetInfo[0].getBigDecimal("contractauditamtex");
                    BigDecimal settleAuditAmtEx= contBudgetInfo[0].getBigDecimal("settleauditamtex");
                    BigDecimal payApplyAuditAmtEx= contBudgetInfo[0].getBigDecimal("payapplyauditamtex");
                    BigDecimal payApplySubmitAmtEx= contBudgetInfo[0].getBigDecimal("payapplysubmitamtex");
                    this.getModel().setValue("contractamount", contractAuditAmtEx,
                        rowIndex,entryCurrentRowIndex);
                    this.getModel().setValue("settledamount", settleAuditAmtEx,
                        rowIndex,entryCurrentRowIndex);
                    this.getModel().setValue("payedamount", payApplyAuditAmtEx,
                        rowIndex,entryCurrentRowIndex);
                    // Split amount = audited settlement − submitted payment applications, floored
                    // at zero. Settled 500 with 300 submitted gives 200; 500 submitted gives 0.
                    // This write is outside init, so curSplitAmtChange runs for it.
                    BigDecimal subtract = settleAuditAmtEx.subtract(payApplySubmitAmtEx);
                    this.getModel().setValue("cursplitamt",
                        subtract.compareTo(BigDecimal.ZERO) > 0 ? subtract : BigDecimal.ZERO,
                        rowIndex,entryCurrentRowIndex);
                } else {
                    // With no budget record for this item and contract, or with the item cleared,
                    // all four split amounts are emptied.
                    this.getModel().setValue("contractamount", null,
                        rowIndex,entryCurrentRowIndex);
                    this.getModel().setValue("settledamount", null,
                        rowIndex,entryCurrentRowIndex);
                    this.getModel().setValue("payedamount", null,
                        rowIndex,entryCurrentRowIndex);
                    this.getModel().setValue("cursplitamt", null,
                        rowIndex,entryCurrentRowIndex);
                }
            } else {
                this.getModel().setValue("contractamount", null,
                    rowIndex,entryCurrentRowIndex);
                this.getModel().setValue("settledamount", null,
                    rowIndex,entryCurrentRowIndex);
                this.getModel().setValue("payedamount", null,
                    rowIndex,entryCurrentRowIndex);
                this.getModel().setValue("cursplitamt", null,
                    rowIndex,entryCurrentRowIndex);
            }
        } else if(StringUtils.equals(propertyName,"contpro")){

            // A contpro change always asks for confirmation, even with no split rows. The old
            // primary key goes to the page cache so a cancel can restore it.
            getPageCache().put(CONFIRMCALLBACK_CONT_PRO_CHANGE,
                    oldValue == null ? null : String.valueOf(((DynamicObject) oldValue).getPkValue()));
            this.getView().showConfirm(ResManager.loadKDString(
                "\u5207\u6362\u6216\u6e05\u9664\u9879\u76ee\u5c06\u5220\u9664\u73b0\u6709\u9879\u76ee\u7684\u201c\u4ed8\u6b3e\u7533\u8bf7\u5206\u644a\u201d\u4fe1\u606f\uff0c\u662f\u5426\u7ee7\u7eed\uff1f",
                "PaymentApplyEditPlugin_24", "pmgt-pmct-formplugin", new Object[0]),
                MessageBoxOptions.OKCancel, new ConfirmCallBackListener(
                    CONFIRMCALLBACK_CONT_PRO_CHANGE, this));
        } else if (StringUtils.equals(propertyName,"paymenttype")){
            // Recomputes the row's amounts for the new payment type and clears prepayment splits
            // when the new type is prepayment.
            this.paymentTypeChange(rowIndex);
        } else if (StringUtils.equals(propertyName,"entrycontract")){
            // Choosing a contract loads the full contract and fills the row from it. The derived
            // contpro is written under init so the contpro confirm dialog is not shown.
            DynamicObject project = (DynamicObject) getModel().getValue("project");
            DynamicObject contract = BusinessDataServiceHelper.loadSingle(((DynamicObject) newValue).getPkValue(),
                "pmct_outcontract");
            DynamicObject entryContPro = ContractHelper
                .getContractProject(this.getView().getFormShowParameter().getAppId(),
                    this.getView().getEntityId(), project, contract);
            getModel().beginInit();
            getModel().setValue("contpro", entryContPro, rowIndex);
            getModel().endInit();
            getView().updateView("contpro", rowIndex);
            this.getView().setEnable(ContractHelper.getContractProjectEnable(project, contract),
                rowIndex, new String[]{"contpro"});
            // The taxrate and contpartb writes run outside init, so their branches run: the rate
            // recomputes the amounts, and the party runs setAllAmount and chooses a bank account.
            // Currency, contract and contpro are already set when that happens.
            getModel().setValue("contcurrency", contract.getDynamicObject("currency").getPkValue(),
                rowIndex);
            getModel().setValue("totaloftaxamount",contract.get("totaloftaxamount"), rowIndex);
            // Only single-rate contracts that have a last tax rate set one on the row. Multi-rate
            // contracts leave the rate as it was.
            if(!contract.getBoolean("ismultirate") && contract.getDynamicObject("lsttaxrate")!=null){
                getModel().setValue("taxrate",contract.getDynamicObject("lsttaxrate"), rowIndex);
            }

            getModel().setValue("controlrate",contract.getBigDecimal("payrate"), rowIndex);
            DynamicObject contPartB = contract.getDynamicObject("partb");
            getModel().setValue("contpartb",contPartB, rowIndex);
            if(contract.getBoolean("ismulticontract")){
                this.getView().setEnable(true, rowIndex, "contpartb");
            } else {
                this.getView().setEnable(false, rowIndex, "contpartb");
            }
            // Appends the contract's budget split rows for the row's project. Existing split rows
            // are not removed here.
            fillSplitEntry(rowIndex);
        }
    }

    /**
     * 支出类型改变时
     */
    protected void paymentTypeChange(int rowIndex) {
        // Amounts are recalculated first, because applyoftaxamoutChanged already branches on the
        // new payment type.
        BigDecimal applyOfTaxAmount = (BigDecimal)getModel().getValue("applyoftaxamount", rowIndex);
        this.applyoftaxamoutChanged(applyOfTaxAmount, rowIndex);
        String paymentType = (String)getModel().getValue("paymenttype", rowIndex);
        // 如果支出类型修改为预付款 且现有分摊信息中有预付款分摊，则删除
        if (StringUtils.equals(paymentType, ContractPayTypeEnum.PREPAYMENT.getValue())){
            DynamicObjectCollection payApplySplitEntry = this.getModel().getEntryEntity(
                "payapplysplitentry");
            // Indexes are collected first and deleted in a single call, so removing a row does not
            // shift the indexes still to be checked.
            List<Integer> deleteRows = new ArrayList<>(payApplySplitEntry.size());
            for(int splitIndex = 0; splitIndex < payApplySplitEntry.size(); splitIndex++){
                if (payApplySplitEntry.get(splitIndex)
                    .getBoolean("prepaysplit")){
                    deleteRows.add(splitIndex);
                }
            }
            if (deleteRows.size() > 0){
                getModel().deleteEntryRows("payapplysplitentry",
                    deleteRows.stream().mapToInt(i -> i).toArray());
            }
        }
        // 控制本次预付款抵扣字段的禁用还是可用
        this.setEntryPrePayEnable(
            this.getModel().getEntryRowEntity("entryentity", rowIndex));
        // The prepayment deduction button depends on the current row's type, so it is refreshed
        // after the type changes.
        this.setPrePayDeductionButtonEnable();
    }

    /**
     * 付款申请分摊：分摊金额改动监听事件，如果是预付款分摊，则修改“本次预付款抵扣”字段
     * @param splitRowIndex 分摊行号
     */
    protected void curSplitAmtChange(int splitRowIndex, BigDecimal curSplitAmt){
        // Only splits flagged as prepayment change the deduction. Ordinary budget splits leave it
        // untouched.
        Boolean prePaySplit = (Boolean) getModel().
            getValue("prepaysplit", splitRowIndex);
        if (prePaySplit) {
            DynamicObject budgetItem = (DynamicObject) getModel().
                getValue("bugdetitem", splitRowIndex);
            int contractRowIndex = getModel().getEntryCurrentRowIndex("entryentity");
            // 分摊金额超过剩余可抵扣金额时给予提示，并将金额改为剩余可抵扣金额
            BigDecimal deductibleAmount = getDeductibleAmount(budgetItem).add(curSplitAmt);
            if(deductibleAmount.compareTo(curSplitAmt) < 0){
                DynamicObject contCurrency = (DynamicObject) getModel().
                    getValue("contcurrency", contractRowIndex);
                String budgetItemName = budgetItem == null ? "" :
                    budgetItem.getString("name");
                this.getView().showTipNotification(String.format(
                    ResManager.loadKDString("\u9884\u7b97\u9879\uff1a%1$s\u7684\u201c\u672c\u6b21\u4ed8\u6b3e\u7533\u8bf7\u5206\u644a\u91d1\u989d\u201d\u6c47\u603b\u503c"
                            + "\u4e0d\u53ef\u5927\u4e8e\u8be5\u9884\u7b97\u9879\u7684\u201c\u5269\u4f59\u53ef\u62b5\u6263\u91d1\u989d\u201d%2$s\uff0c\u8bf7\u91cd\u65b0\u8f93\u5165\u3002",
                        "PaymentApplyEditPlugin_25", "pmgt-pmct-formplugin", new Object[0]),
                    budgetItemName, CurrencyFormatUtil
                        .getAfterFormatString(contCurrency, deductibleAmount)));
                // This write is outside init, so it re-enters this method with the capped value
                // and runs the check again.
                this.getModel().setValue("cursplitamt", deductibleAmount, splitRowIndex);
            }
            // The row's deduction becomes the sum of all prepayment splits. The write is outside
            // init, so thisPrePayDeductionChange then applies the contract-level limit.
            this.getModel().setValue("thisprepaydeduction", this.
               getSumCurSplitAmountByPrePaySplit(), contractRowIndex);
        }
    }

    /**
     * 获取预算项的剩余可抵扣金额
     *
     * @param budgetItem 预算项
     * @return 剩余可抵扣金额
     */
    protected BigDecimal getDeductibleAmount(DynamicObject budgetItem){
        // Works on the current contract row and needs org to be set. Result = prepaid amount −
        // earlier deductions − deductions on this bill, for one budget item. Example: 1000
        // prepaid, 300 already deducted and 200 on this bill leave 500.
        Object orgId = ((DynamicObject) this.getModel().getValue("org")).getPkValue();
        DynamicObjectCollection contractEntries = this.getModel().
            getEntryEntity("entryentity");
        int contractRowIndex = this.getModel().getEntryCurrentRowIndex(
            "entryentity");
        DynamicObject contractEntry = this.getModel().
            getEntryRowEntity("entryentity", contractRowIndex);
        DynamicObject contract = contractEntry.getDynamicObject("entrycontract");
        DynamicObject contPro = contractEntry.getDynamicObject("contpro");
        Object projectId = contPro == null ? null : contPro.getPkValue();

        PrePayService prePayService = new PrePayService();
        BudgetPrePayService budgetPrePayService = new BudgetPrePayService();
        Map<Object, Map<String, Object>> prePaySplitBudgetData = budgetPrePayService
            .getPrePaySplitBudgetData(contract, projectId, orgId);
        Map<Object, Map<String, Object>> thisPrePaySplitBudgetData = prePayService
            .getThisPrePaySplitBudgetData(contract, projectId, contractEntries);
        // A missing budget item is looked up under key 0L. The item must have an entry in the
        // prepayment split data, since prepayamount is used without a default.
        Object budgetItemId = budgetItem == null ? 0L : budgetItem.getPkValue();
        Map<String, Object> splitData = prePaySplitBudgetData.get(budgetItemId);
        Map<String, Object> thisSplitData = thisPrePaySplitBudgetData.get(budgetItemId);
        BigDecimal prePayAmount = (BigDecimal) splitData.get("prepayamount");
        // The two deduction values read as zero when missing. The prepaid amount gets no such
        // default.
        BigDecimal prePayDeduction = splitData.get("prepaydeduction") == null
            ? BigDecimal.ZERO : (BigDecimal)splitData.get("prepaydeduction");
        BigDecimal thisPrePayDeduction;
        if (thisSplitData == null || thisSplitData.get("prepaydeduction") == null){
            thisPrePayDeduction = BigDecimal.ZERO;
        } else {
            thisPrePayDeduction = (BigDecimal)thisSplitData.get("prepaydeduction");
        }
        return prePayAmount.subtract(prePayDeduction).subtract(thisPrePayDeduction);
    }

    /**
     * 获取付款申请分摊中所有预付款分摊金额的累计值
     *
     * @return 预付款分摊金额累计值
     */
    protected BigDecimal getSumCurSplitAmountByPrePaySplit(){
        // Sums cursplitamt over the prepayment-flagged split rows of the current contract row.
        // With no such rows it returns zero.
        DynamicObjectCollection splitEntry = this.getModel()
            .getEntryEntity("payapplysplitentry");
        BigDecimal sum = BigDecimal.ZERO;
        for(DynamicObject split : splitEntry){
             if(split.getBoolean("prepaysplit")){
                 sum = sum.add(split.getBigDecimal("cursplitamt"));
             }
        }

        return sum;
    }

    /**
     * “本次预付款抵扣”金额改动监听事件
     * @param thisPrePayDeduction 本次预付款抵扣金额
     */
    protected void thisPrePayDeductionChange(BigDecimal thisPrePayDeduction, int rowIndex,
                                             boolean validate){
        // Recomputes payable amounts for one contract row after its deduction changes. With
        // validate set, it first caps the deduction so this bill's total for the contract does not
        // exceed the contract's deductible amount.
        DynamicObjectCollection contractEntries = this.getModel().
            getEntryEntity("entryentity");
        DynamicObject contractEntry = this.getModel().
            getEntryRowEntity("entryentity", rowIndex);
        DynamicObject contract = (DynamicObject) this.getModel().
            getValue("entrycontract", rowIndex);
        DynamicObject entryContPro = (DynamicObject)getModel().
            getValue("contpro",rowIndex);
        Object projectId = entryContPro == null ? null : entryContPro.getPkValue();
        Object orgId = ((DynamicObject) getModel().getValue("org")).getPkValue();
        // 如果修改后的本次预付款抵扣大于合同的剩余可抵扣金额，
        // 则提示合同，将抵扣金额改回可抵扣金额
        if (validate) {
            PrePayService prePayService = new PrePayService();
            BigDecimal deductibleAmountByContract = prePayService.getDeductibleAmountByContract(
                contract, projectId, orgId);
            BigDecimal thisDeductionAmountByContract = prePayService
                .getThisDeductionAmountByContract(contract, projectId, contractEntries);
            // When this bill's deductions exceed the deductible amount, the excess is taken off
            // this row. Example: 500 deductible and 650 on this bill, 300 of it on this row, give
            // 500 − 650 + 300 = 150.
            if (deductibleAmountByContract.compareTo(thisDeductionAmountByContract) < 0){
                String contractName = contract.getString("billname");
                thisPrePayDeduction = deductibleAmountByContract.subtract(thisDeductionAmountByContract).add(thisPrePayDeduction);
                DynamicObject currency = contractEntry.getDynamicObject("contcurrency");
                String showDeductibleAmountString = CurrencyFormatUtil
                    .getAfterFormatString(currency, thisPrePayDeduction);
                // The tip names the project when the row has one and only the contract otherwise.
                // Both show the capped value formatted in the row's currency.
                if(entryContPro != null){
                    String projectName = entryContPro.getLocaleString("name").getLocaleValue();
                    this.getView().showTipNotification(String.format(
                        ResManager.loadKDString("\u5408\u540c\uff1a%1$s\uff0c\u9879\u76ee\uff1a%2$s\u7684\u201c\u672c\u6b21\u9884\u4ed8\u6b3e\u62b5\u6263\u201d"
                                + "\u91d1\u989d\u6c47\u603b\u503c\u4e0d\u53ef\u5927\u4e8e\u201c\u5269\u4f59\u53ef\u62b5\u6263\u91d1\u989d\u201d%3$s\uff0c\u8bf7\u91cd\u65b0\u8f93\u5165\u3002",
                            "PaymentApplyEditPlugin_26", "pmgt-pmct-formplugin", new Object[0]),
                        contractName, projectName, showDeductibleAmountString));
                } else {
                    this.getView().showTipNotification(String.format(
                        ResManager.loadKDString("\u3010\u5408\u540c\uff1a%1$s\u3011\u7684\u201c\u672c\u6b21\u9884\u4ed8\u6b3e\u62b5\u6263\u201d"
                                + "\u91d1\u989d\u6c47\u603b\u503c\u4e0d\u53ef\u5927\u4e8e\u201c\u5269\u4f59\u53ef\u62b5\u6263\u91d1\u989d\u201d%2$s\uff0c\u8bf7\u91cd\u65b0\u8f93\u5165\u3002",
                            "PaymentApplyEditPlugin_22", "pmgt-pmct-formplugin", new Object[0]),
                        contractName, showDeductibleAmountString));
                }
                // The capped value is written under init so this handler is not entered again, and
                // then repainted.
                this.getModel().beginInit();
                this.getModel().setValue("thisprepaydeduction", thisPrePayDeduction, rowIndex);
                this.getModel().endInit();
                this.getView().updateView("thisprepaydeduction", rowIndex);
            }
        }
        // Read from rowIndex, the row whose deduction changed.
        BigDecimal applyOfTaxAmount = (BigDecimal)this.getModel().getValue("applyoftaxamount", rowIndex);
        // Payable = tax-inclusive amount − deduction. This write goes to the changed row.
        BigDecimal thisPayableAmount = applyOfTaxAmount.subtract(thisPrePayDeduction);
        this.getModel().setValue("thispayableamount", thisPayableAmount, rowIndex);
        // 计算含税本次应付金额后重新计算不含稅本次应付金额
        BigDecimal taxRate = BigDecimal.ZERO;
        DynamicObject rateObj = (DynamicObject) getModel().
            getValue("taxrate", rowIndex);
        if (rateObj != null) {
            taxRate = rateObj.getBigDecimal("taxrate");
        }
        // Payable excl. tax = payable ÷ (1 + rate/100) at scale 10, rounding half down. At 13%,
        // 113 gives 100.0000000000.
        BigDecimal thisPayAbleExclTaxAmount = thisPayableAmount
                .divide(BigDecimal.ONE.add(taxRate.multiply(new BigDecimal("0.01"))),
                    10, BigDecimal.ROUND_HALF_DOWN);
        this.getModel().setValue("thispayableexcltaxamount", thisPayAbleExclTaxAmount, rowIndex);
        // The header payable total is rebuilt from all rows.
        this.setPayAbleAmount();
    }

    /**
     * Chooses a bank account for the selected party. The party is reloaded from cache by its own
     * entity type, so any basedata type with entry_bank works. A null party leaves the account
     * unchanged.
     */
    private void changeBankInfo(DynamicObject supplier, int rowIndex) {
        if (supplier!= null) {
            String entity = supplier.getDataEntityType().getName();
            supplier = BusinessDataServiceHelper.loadSingleFromCache(supplier.getPkValue(), entity);
            DynamicObjectCollection bankColls = supplier.getDynamicObjectCollection("entry_bank");
            DynamicObject defaultBankAccountInfo = null;
            // Row 0 is taken first, and any later row flagged default replaces it, so the last
            // default wins. For [A, B default, C default] the result is C; with no default it is
            // A.
            for (int i= 0; i < bankColls.size(); i++) {
                if (i == 0 || bankColls.get(i).getBoolean("isdefault_bank")) {
                    defaultBankAccountInfo =bankColls.get(i);
                }
            }
            // A party with no bank rows clears the row's account.
            if (defaultBankAccountInfo != null) {
                getModel().setValue("bankaccount",defaultBankAccountInfo.getString("bankaccount"), rowIndex);
            } else {
                getModel().setValue("bankaccount",null, rowIndex);
            }
        }
    }

    /**
     * Handles the two project confirms. On Yes the clearing is carried out. On any other result,
     * the old value is restored from the page cache under init, so its change handler and confirm
     * do not run again.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String message = messageBoxClosedEvent.getCallBackId();
        if (message.equals(CONFIRMCALLBACK_CONT_PRO_CHANGE)) {
            // The contpro confirm applies to the current contract row, which is the row whose
            // contpro was changed.
            int row = getModel().getEntryCurrentRowIndex("entryentity");
            if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                // 切换或清除项目将删除现有项目的“付款申请分摊”信息
                getModel().setValue("thisprepaydeduction",null, row);
                DynamicObject period = (DynamicObject) getModel().getValue("period");
                DynamicObject org = (DynamicObject) getModel().getValue("org");
                DynamicObject contract = getModel().getEntryRowEntity("entryentity",
                    row).getDynamicObject("entrycontract");
                contract = BusinessDataServiceHelper.loadSingle(contract.getPkValue(),"pmct_outcontract");
                DynamicObject entryConPro = getModel().getEntryRowEntity("entryentity",
                    row).getDynamicObject("contpro");
                DynamicObject supplier = getModel().getEntryRowEntity("entryentity",
                    row).getDynamicObject("contpartb");
                // The contract is reloaded so setAllAmount reads its stored totals and flags.
                // Existing splits are then deleted before fillSplitEntry appends the splits for
                // the new project, so no old split rows remain.
                setAllAmount(org, period, contract,entryConPro, row, supplier);
                getModel().deleteEntryData("payapplysplitentry");
                fillSplitEntry(row);
            } else {
                String contPro = getPageCache().get(CONFIRMCALLBACK_CONT_PRO_CHANGE);
                getModel().beginInit();
                // The cached key is a string, parsed back to a Long. A null entry restores an
                // empty contpro.
                getModel().setValue("contpro",contPro == null ? null
                    : Long.parseLong(contPro),row);
                getModel().endInit();
                getView().updateView("contpro", row);
            }
        } else if(message.equals(CONFIRMCALLBACK_PRO_CHANGE)) {
            if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                DynamicObject project = (DynamicObject) getModel().getValue("project");
                getModel().setValue("sumamount", null);
                getModel().setValue("payableamount", null);
                DynamicObjectCollection splitEntry = getModel().getEntryEntity("payapplysplitentry");
                if (splitEntry != null && !splitEntry.isEmpty()) {
                    splitEntry.clear();
                    getView().updateView("payapplysplitentry");
                }
                // 校验切换之后的项目和单据明细中的项目是否相符，如果不同则清空单据明细行
                Set<Object> projectSet = new HashSet<>();
                DynamicObjectCollection entryCol = getModel().getEntryEntity("entryentity");
                if (entryCol.isEmpty()) {
                    DynamicObjectCollection subEntry = getModel().getEntryEntity("subentryentity");
                    if (subEntry != null && !subEntry.isEmpty()) {
                        subEntry.clear();
                    }
                    return;
                }
                for (DynamicObject entryObject : entryCol) {
                    DynamicObject contract = entryObject.getDynamicObject("entrycontract");
                    if (contract != null) {
                        DynamicObjectCollection subEntryCol = entryObject.getDynamicObjectCollection("subentryentity");
                        if (!subEntryCol.isEmpty()) {
                            unclaimSubEntry(subEntryCol, contract);
                            getModel().deleteEntryData("subentryentity");
                        }
                        DynamicObject contractProject = contract.getDynamicObject("project");
                        if (contractProject != null) {
                            projectSet.add(contractProject.getPkValue());
                        } else {
                            // A row whose contract has no project clears all contract rows at once
                            // and ends the callback.
                            getModel().deleteEntryData("entryentity");
                            return;
                        }
                        continue;
                    }
                }
                if (project != null) {
                    projectSet.add(project.getPkValue());
                }
                if (!projectSet.isEmpty()) {
                    getModel().deleteEntryData("entryentity");
                }
            } else{
                // Cancel restores the previous header project from the cached key under init, so
                // the project confirm is not shown again.
                String project = getPageCache().get(CONFIRMCALLBACK_PRO_CHANGE);
                getModel().beginInit();
                getModel().setValue("project",project == null ? null
                    : Long.parseLong(project));
                getModel().endInit();
                getView().updateView("project");
            }
        }
    }

    /**
     * Sums the use amounts of the current contract row's invoice rows into that row's
     * tax-inclusive amount. The write is outside init, so applyoftaxamoutChanged recomputes the
     * rest. With no invoice rows, nothing changes.
     */
    public void doUpdateEntryApplyOfTaxAmt(){
        int upCurIndex = getModel().getEntryCurrentRowIndex("entryentity");
        DynamicObject rowEntity = getModel().getEntryRowEntity("entryentity",
                upCurIndex);
        DynamicObjectCollection subEntry = rowEntity.getDynamicObjectCollection("subentryentity");
        if (subEntry.size() > 0){
            BigDecimal sumSubApplyAmt = subEntry.stream().map(
                    entry -> entry.getBigDecimal("applyoftaxamtvo"))
                    .reduce(BigDecimal.ZERO, BigDecimal::add);
            getModel().setValue("applyoftaxamount",sumSubApplyAmt,upCurIndex);
            getView().updateView("applyoftaxamount",upCurIndex);
        }
    }

    /**
     * Derives one row's pre-tax amount, tax and payable amounts from its tax-inclusive amount,
     * then updates the header totals and the end payment rate. The branch depends on whether the
     * row's payment type is prepayment; an empty type counts as not prepayment.
     */
    public void applyoftaxamoutChanged(BigDecimal applyOfTaxAmount, int rowIndex) {
        BigDecimal applyAmount;
        String paymentType = getModel().getValue("paymenttype", rowIndex) ==
                null ? "" :  (String)getModel().getValue("paymenttype", rowIndex);
        if(StringUtils.equals(paymentType, ContractPayTypeEnum.PREPAYMENT.getValue())){
            // Prepayment carries no tax and no deduction: pre-tax amount, payable and payable
            // excl. tax all equal the tax-inclusive amount, and tax and deduction are cleared.
            applyAmount = applyOfTaxAmount;
            getModel().beginInit();
            getModel().setValue("thispayableamount", applyOfTaxAmount, rowIndex);
            getModel().setValue("thispayableexcltaxamount", applyOfTaxAmount, rowIndex);
            getModel().setValue("applytaxamount", null, rowIndex);
            getModel().setValue("thisprepaydeduction", null, rowIndex);
            getModel().endInit();
            getView().updateView("thispayableamount", rowIndex);
            getView().updateView("thispayableexcltaxamount", rowIndex);
            getView().updateView("applytaxamount",rowIndex);
            getView().updateView("thisprepaydeduction", rowIndex);
            BigDecimal thispayableamount = getModel().getValue("thispayableamount",
               rowIndex) != null ?
                (BigDecimal) getModel().getValue("thispayableamount", rowIndex) : BigDecimal.ZERO;
            BigDecimal entrylockamount = getModel().getValue("entrylockamount",
                rowIndex) != null ?
                (BigDecimal) getModel().getValue("entrylockamount", rowIndex) : BigDecimal.ZERO;
            // Unlocked = payable - locked amount, with null read as zero. The value is set on the
            // changed row.
            getModel().setValue("entryunlockamount", thispayableamount.subtract(entrylockamount), rowIndex);
        } else {
            BigDecimal taxRate = BigDecimal.ZERO;
            DynamicObject rateObj = (DynamicObject) getModel().
                getValue("taxrate", rowIndex);
            if (rateObj != null) {
                taxRate = rateObj.getBigDecimal("taxrate");
            }
            BigDecimal oneAddTaxRete = BigDecimal.ONE.add(taxRate.multiply(new BigDecimal("0.01")));
            // Pre-tax = incl ÷ (1 + rate/100) at scale 10. With 113 incl at 13% this gives 100 and
            // tax 13. With a deduction of 13, payable is 100 and payable excl. tax is
            // 88.4955752212.
            applyAmount = applyOfTaxAmount.divide(oneAddTaxRete, 10, BigDecimal.ROUND_HALF_DOWN);
            // 计算本次申请税额（合同）
            BigDecimal applyTaxAmount = applyOfTaxAmount.subtract(applyAmount);
            // The tax write fires the applytaxamount branch, which writes a pre-tax amount and an
            // interim payable excl. tax. The later writes in this method replace both, so the
            // divided values are what remain.
            getModel().setValue("applytaxamount", applyTaxAmount, rowIndex);
            // 计算含稅本次应付金额（合同）
            BigDecimal thisPrePayDeduction = (BigDecimal) getModel().
                getValue("thisprepaydeduction", rowIndex);
            BigDecimal thisPayAbleAmount = applyOfTaxAmount.subtract(thisPrePayDeduction);
            getModel().setValue("thispayableamount", thisPayAbleAmount, rowIndex);
            // 计算不含稅本次应付金额（合同）
            BigDecimal thisPayableExclTaxAmount = thisPayAbleAmount.divide(oneAddTaxRete,
                10, BigDecimal.ROUND_HALF_DOWN);
            getModel().setValue("thispayableexcltaxamount", thisPayableExclTaxAmount, rowIndex);
        }
        getModel().beginInit();
        getModel().setValue("applyamount", applyAmount, rowIndex);
        getModel().endInit();
        getView().updateView("applyamount",rowIndex);
        setPayAbleAmount();
        // The header sum comes from the grid's column total of tax-inclusive amounts, taken after
        // this row has been updated.
        EntryGrid entryGrid = this.getView().getControl("entryentity");
        BigDecimal sumAmount = entryGrid.getSum("applyoftaxamount");
        //获取累计验工计价金额
        BigDecimal totalSettleOfTaxAmount = (BigDecimal) getModel().
            getValue("totalsettleoftaxamount",rowIndex);
        //获取累计付款金额
        BigDecimal totalRealOfTaxAmount = (BigDecimal) getModel().
            getValue("totalrealoftaxamount",rowIndex);
        //判断累计验工计价金额是否为0
        if(totalSettleOfTaxAmount.compareTo(BigDecimal.ZERO) != 0){
            //重新计算期末付款比例 （累计付款金额+本次付款金额）/累计验工计价金额
            BigDecimal rate = applyOfTaxAmount.add(totalRealOfTaxAmount)
                //设置除法计算时的精度及取舍方法
                .divide(totalSettleOfTaxAmount,6,BigDecimal.ROUND_HALF_DOWN)
                .multiply(BigDecimal.valueOf(100));
            getModel().setValue("endpaymentrate",rate,rowIndex);
        }
        getModel().setValue("sumamount",sumAmount);
    }

    /**
     * Every F7 select listener added here is this plugin, so beforeF7Select filters all of them by
     * field name. The view-detail listeners cancel the default detail view and open the contract,
     * project or invoice form instead.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit invoice = this.getView().getControl("invoice");
        invoice.addBeforeF7SelectListener(this);

        BasedataEdit contPartb = this.getView().getControl("contpartb");
        contPartb.addBeforeF7SelectListener(this);

        BasedataEdit contract = this.getView().getControl("entrycontract");
        if (contract != null){
            contract.addBeforeF7SelectListener(this);
            contract.addBeforeF7ViewDetailListener(
                beforeF7ViewDetailEvent -> {
                    beforeF7ViewDetailEvent.setCancel(true);
                    this.getView().showForm(DetailBillUtils
                            .viewDetail("pmct_outcontract", beforeF7ViewDetailEvent.getPkId()));
                }
            );
        }

        BasedataEdit project = (BasedataEdit) this.getView().getControl("project");
        project.addBeforeF7ViewDetailListener(
            beforeF7ViewDetailEvent -> {
                beforeF7ViewDetailEvent.setCancel(true);
                this.getView().showForm(ProjectHelper
                    .getProjectDetailShowParameter(beforeF7ViewDetailEvent.getPkId()));
            }
        );

        BasedataEdit invoiceNo = this.getControl("invoice");
        if (invoiceNo != null){
            invoiceNo.addBeforeF7ViewDetailListener(
                    beforeF7ViewDetailEvent -> {
                        beforeF7ViewDetailEvent.setCancel(true);
                        this.getView().showForm(DetailBillUtils
                                .viewDetail("pmct_ininvoice", beforeF7ViewDetailEvent.getPkId()));
                    }
            );
        }

        // Row clicks on the contract grid go to entryRowClick, which refreshes the deduction
        // button and field state for the clicked row.
        EntryGrid entryGrid = this.getView().getControl("entryentity");
        if (entryGrid != null) {
            entryGrid.addRowClickListener(this); // 注册行点击事件监听器
        }

        BasedataEdit budgetItem = this.getView().getControl("bugdetitem");
        budgetItem.addBeforeF7SelectListener(this);

        BasedataEdit entryPro = this.getView().getControl("contpro");
        entryPro.addBeforeF7SelectListener(this);

        BasedataEdit person =  this.getView().getControl("person");
        person.addBeforeF7SelectListener(this);
    }

    /**
     * The split float-bottom total is recomputed before every operation. The rest of the method
     * validates per operation key, cancelling with a tip when a check fails, or opens a list form.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        String key = operate.getOperateKey();
        this.setDeductibleaMountSum();
        if (StringUtils.equals(key,"newsubentry")) {
            this.addInvoiceEntryRow(args);
        } else if ("deletesubentry".equals(key)) {
            this.deleteInvoiceEntryRow(args);
        } else if ("autofetch".equals(key)) {
            doAutoFetch(args);
        } else if ("selectcontract".equals(key)) {
            this.selectContract(args, key);
        } else if ("deleteentry".equals(key)) {
            deletePayEntry();
        } else if ("refresh".equals(key)) {
            // Reloads the approval record for this bill and sets the right pane with the same rule
            // afterBindData uses.
            ApprovalRecord record = this.getControl("approvalrecordap");
            DynamicObject dynamicObject = this.getModel().getDataEntity();
            WorkflowUtils workflowUtils = new WorkflowUtils();
            workflowUtils.setWorkflow(dynamicObject,record);
            SplitContainer sContainer = this.getControl("splitcontainerap");
            boolean flag = WorkflowServiceHelper
                    .inProcess(ObjectUtils.nullSafeToString(dynamicObject.getPkValue()));
            List<IApprovalRecordGroup> arData = record.getArData();
            if (arData!= null && arData.size()>0 || flag){
                sContainer.changeFlexStatus(SplitDirection.right, Boolean.FALSE);
            }else{
                sContainer.changeFlexStatus(SplitDirection.right, Boolean.TRUE);
            }

        } else if (OPERATE_NEW_SPLIT_ENTRY.equals(key)){
            // Split rows belong to one contract row, so adding one requires exactly one selected
            // contract row.
            EntryGrid grid = this.getView().getControl("entryentity");
            int[] rows = grid.getEntryState().getSelectedRows();
            if(rows.length!=1){
                this.getView().showTipNotification(ResManager.loadKDString(
                    "\u8bf7\u9009\u62e9\u4e00\u6761\u5408\u540c\u4ed8\u6b3e\u4fe1\u606f\u8bb0\u5f55\u3002",
                    "PaymentApplyEditPlugin_27", "pmgt-pmct-formplugin",
                    new Object[0]));
                args.setCancel(true);
            }
        } else if(StringUtils.equals(OPERATE_PRE_PAY_DEDUCTION,key)){
            // Zero or several selected rows cancel. Both checks run, but only one can match a
            // given selection.
            EntryGrid grid = this.getView().getControl("entryentity");
            int[] rows = grid.getEntryState().getSelectedRows();
            if(rows.length == 0){
                this.getView().showTipNotification(ResManager.loadKDString(
                    "\u8bf7\u9009\u62e9\u9700\u8981\u8fdb\u884c\u9884\u4ed8\u6b3e\u62b5\u6263\u7684\u5408\u540c\u4ed8\u6b3e\u4fe1\u606f\u884c\uff08\u652f\u51fa\u7c7b\u578b\u4e0d\u4e3a\u201c\u9884\u4ed8\u6b3e\u201d\uff09\u3002",
                    "PaymentApplyEditPlugin_18", "pmgt-pmct-formplugin",
                    new Object[0]));
                args.setCancel(true);
            }
            if(rows.length > 1){
                this.getView().showTipNotification(ResManager.loadKDString(
                    "\u8bf7\u9009\u62e9\u5355\u4e2a\u9700\u8981\u8fdb\u884c\u9884\u4ed8\u6b3e\u62b5\u6263\u7684\u5408\u540c\u4ed8\u6b3e\u4fe1\u606f\u884c\uff08\u652f\u51fa\u7c7b\u578b\u4e0d\u4e3a\u201c\u9884\u4ed8\u6b3e\u201d\uff09\u3002",
                    "PaymentApplyEditPlugin_19", "pmgt-pmct-formplugin",
                    new Object[0]));
                args.setCancel(true);
            }
        } else if("save".equals(key) || "submit".equals(key) || "unsubmit".equals(key)
            || "audit".equals(key) || "unaudit".equals(key)){
            // These operations first refresh each row's totals from stored data. Changed contract
            // names go to the page cache for afterDoOperation.
            this.updateEntryData();
        } else if (StringUtils.equals(OPERATE_DELETE_SPLIT_ENTRY,key)){
            this.beforeDeleteSplitEntry();
        } else if (StringUtils.equals(PAY_REGISTER_PUSH_OP, key)){
            // The helper's check must pass first. After that, each row's locked amount must stay
            // below its payable amount, and the first row that fails cancels the operation with
            // its contract name.
            if(ApplyConvertHelper.validateIsBankBOTP(this.getModel().getDataEntity().getPkValue())){
                this.getView().showTipNotification(ResManager.loadKDString(
                    "\u5355\u636e\u72b6\u6001\u662f\u201c\u5df2\u5ba1\u6838\u201d\u3001\u8fd8\u672a\u201c\u6574\u5355\u4ed8\u6e05\u201d\u3001\u4e14\u6ca1\u6709\u5173\u8054\u672a\u5ba1\u6838\u7684\u94f6\u884c\u4fe1\u606f\u53d8\u66f4\u5355\u7684\u6570\u636e\u624d\u80fd\u64cd\u4f5c\u3002",
                    "PaymentApplyEditPlugin_33", "pmgt-pmct-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
            DynamicObjectCollection entries = this.getModel().getEntryEntity("entryentity");
            for(DynamicObject entry : entries){
                // Stops when the locked amount has reached the payable amount. The operation is
                // cancelled.
                if(entry.getBigDecimal("entrylockamount")
                        .compareTo(entry.getBigDecimal("thispayableamount")) >= 0){
                    this.getView().showTipNotification(
                        String.format(ResManager.loadKDString(
                            "%s\u7684\u201c\u5df2\u9501\u5b9a\u542b\u7a0e\u91d1\u989d\u201d\u5c06\u8d85\u51fa\u9650\u989d\u3002",
                            "PaymentApplyEditPlugin_34", "pmgt-pmct-formplugin", new Object[0]),
                        entry.getDynamicObject("entrycontract").getString("billname")));
                    args.setCancel(true);
                    return;
                }
            }
        } else if (StringUtils.equals(CAS_PAY_PUSH_OP, key)){
            if(ApplyConvertHelper.validateCanNotBankChangePush
                (this.getModel().getDataEntity().getPkValue())){
                this.getView().showTipNotification(ResManager.loadKDString(
                        "\u5355\u636e\u72b6\u6001\u662f\u201c\u5df2\u5ba1\u6838\u201d\u3001\u8fd8\u672a\u201c\u6574\u5355\u4ed8\u6e05\u201d\u3001\u4e14\u6ca1\u6709\u5173\u8054\u672a\u5ba1\u6838\u7684\u94f6\u884c\u4fe1\u606f\u53d8\u66f4\u5355\u7684\u6570\u636e\u624d\u80fd\u64cd\u4f5c\u3002",
                        "PaymentApplyEditPlugin_33", "pmgt-pmct-formplugin", new Object[0]));
                args.setCancel(true);
            }
        } else if ("bankinfopush".equals(key)){
            if(ApplyConvertHelper.validateCanNotBankChangePush
                (this.getModel().getDataEntity().getPkValue())){
                this.getView().showTipNotification(ResManager.loadKDString(
                        "\u5355\u636e\u72b6\u6001\u662f\u201c\u5df2\u5ba1\u6838\u201d\u3001\u8fd8\u672a\u201c\u6574\u5355\u4ed8\u6e05\u201d\u3001\u4e14\u6ca1\u6709\u5173\u8054\u672a\u5ba1\u6838\u7684\u94f6\u884c\u4fe1\u606f\u53d8\u66f4\u5355\u7684\u6570\u636e\u624d\u80fd\u64cd\u4f5c\u3002",
                        "PaymentApplyEditPlugin_33", "pmgt-pmct-formplugin", new Object[0]));
                args.setCancel(true);
            }
        } else if ("bankinfolist".equals(key)){
            Long paymentApplyPk = (Long)getModel().getDataEntity().getPkValue();
            ListShowParameter parameter = new ListShowParameter();
            // Only audited bills can open the list. It is filtered to bank change bills of this
            // payment application and opened in a new main tab.
            if (ApplyConvertHelper.validateCanNotBankChangeList(paymentApplyPk)){
                this.getView().showTipNotification(
                    ResManager.loadKDString("\u5355\u636e\u72b6\u6001\u5fc5\u987b\u4e3a\u5df2\u5ba1\u6838\u624d\u80fd\u64cd\u4f5c\u3002",
                        "PaymentApplyEditPlugin_35",
                        "pmgt-pmct-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
            parameter.getListFilterParameter().getQFilters().add(new QFilter(
                "paymentapply", "=", paymentApplyPk));
            parameter.setBillFormId("pmct_bankchange");
            parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            this.getView().showForm(parameter);
        }
    }

    /**
     * Runs before the selected split rows are deleted, so their prepayment amounts are subtracted
     * from the current sum. Example: prepayment splits of 100, 50 and 30 with 50 selected give a
     * deduction of 130.
     */
    protected void beforeDeleteSplitEntry() {
        EntryGrid splitEntryGrid  = this.getControl("payapplysplitentry");
        int[] selectRows = splitEntryGrid.getSelectRows();
        boolean calculateThisPrePayDeduction = false;
        BigDecimal sumSplitAmount = BigDecimal.ZERO;
        for(int index = 0; index < selectRows.length; index++){
            DynamicObject split = this.getModel()
                .getEntryRowEntity("payapplysplitentry", selectRows[index]);
            if(split.getBoolean("prepaysplit")){
                calculateThisPrePayDeduction = true;
                sumSplitAmount = sumSplitAmount.add(split.getBigDecimal("cursplitamt"));
            }
        }
        if(calculateThisPrePayDeduction){
            int contractCurRow = this.getModel().getEntryCurrentRowIndex(
                "entryentity");
            BigDecimal thisPrePayDeduction = this.getSumCurSplitAmountByPrePaySplit()
                .subtract(sumSplitAmount);
            this.getModel().beginInit();
            this.getModel().setValue("thisprepaydeduction", thisPrePayDeduction,
                contractCurRow);
            this.getModel().endInit();
            this.getView().updateView("thisprepaydeduction", contractCurRow);
            // The new deduction is written under init, then passed in with validate false. Only
            // the payable amounts are recomputed, and the contract-level cap is not applied.
            this.thisPrePayDeductionChange(thisPrePayDeduction, contractCurRow, false);
        }
        this.setEntryPrePayEnable((DynamicObject) this.getModel()
            .getEntryEntity("payapplysplitentry").getParent());
    }

    /**
     * Refreshes each contract row's stored totals from the contract and related data. Rows are
     * changed in place on the entry objects. The names of contracts whose totals changed are
     * joined with commas and placed in the page cache under "contractName", which afterDoOperation
     * reads and removes.
     */
    private void updateEntryData() {
        DynamicObject org = (DynamicObject) getModel().getValue("org");
        DynamicObject period = (DynamicObject) getModel().getValue("period");
        DynamicObjectCollection contractPayCollection = this.getModel().getEntryEntity("entryentity");
        if(contractPayCollection!=null && contractPayCollection.size()>0){
            String contractName = "";
            for(DynamicObject contractPay : contractPayCollection){
                boolean flag = false;
                DynamicObject contract = contractPay.getDynamicObject("entrycontract");
                if(contract != null){
                    contract = BusinessDataServiceHelper.loadSingle(contract.getPkValue(),
                        EntityMetadataCache.getDataEntityType("pmct_outcontract"));
                    DynamicObject entryPro = contractPay.getDynamicObject("contpro");
                    DynamicObject supplier = contractPay.getDynamicObject("contpartb");
                    // A changed contract total is copied in and marks the row as changed.
                    if(contractPay.getBigDecimal("totaloftaxamount").compareTo(contract.getBigDecimal("totaloftaxamount"))!=0){
                        contractPay.set("totaloftaxamount", contract.getBigDecimal("totaloftaxamount"));
                        flag = true;
                    }
                    BigDecimal totalSettleOfTaxAmount;
                    BigDecimal totalRealOfTaxAmount;
                    boolean multiPartSettlement = contract.getBoolean("multipartsettlement");
                    String multiPayType = contract.getString("multipaytype");
                    // Multi-part, separate-pay contracts get settled and paid totals from
                    // MultiSettleAmtService for the row's org, project, period and supplier. Other
                    // contracts get them from InComeUtils for the contract, period and supplier.
                    if (multiPartSettlement && StringUtils.equals(multiPayType,"separatepay")){
                        MultiSettleAmtService multiSettleAmtService = new MultiSettleAmtService();
                        totalSettleOfTaxAmount = multiSettleAmtService.getMultiSettleAmount(org, entryPro, contract,
                                period, supplier);
                        totalRealOfTaxAmount = multiSettleAmtService.getMultiPayAmount(org, entryPro,
                                contract, period, supplier);
                    } else {
                        InComeUtils inComeUtils = new InComeUtils();
                        totalSettleOfTaxAmount = inComeUtils.totalsettleoftaxamount(contract,period,supplier);
                        totalRealOfTaxAmount = inComeUtils.totalrealoftaxamount(contract,period,supplier);
                    }
                    if(contractPay.getBigDecimal("totalsettleoftaxamount")
                            .compareTo(totalSettleOfTaxAmount)!=0){

                        contractPay.set("totalsettleoftaxamount", totalSettleOfTaxAmount);
                        flag = true;
                    }
                    if(contractPay.getBigDecimal("totalrealoftaxamount")
                            .compareTo(totalRealOfTaxAmount)!=0){

                        contractPay.set("totalrealoftaxamount", totalRealOfTaxAmount);
                        flag = true;
                    }
                    // Unpaid = settled − paid. It is written every time but does not mark the row
                    // as changed.
                    contractPay.set("totalunpaidoftaxamount", totalSettleOfTaxAmount.subtract(totalRealOfTaxAmount));

                    QFilter contractFilter = new QFilter("contract", "=", contract.getPkValue());

                    BigDecimal invoiceOfTaxAmount = BigDecimal.ZERO;
                    BigDecimal totalUnInvoiceAmount;
                    // Single-party contracts take their invoiced total from the contract.
                    // Multi-party contracts sum the claimed, audited invoices of the contract's
                    // party B. Uninvoiced = invoiced − paid; 800 invoiced with 500 paid gives 300.
                    if(!contract.getBoolean("ismulticontract")){
                        invoiceOfTaxAmount = contract.getBigDecimal("totalinvoiceoftaxamount");
                        totalUnInvoiceAmount = contract.getBigDecimal("totalinvoiceoftaxamount")
                            .subtract(totalRealOfTaxAmount);
                    } else {
                        QFilter statusFilter = new QFilter("billstatus", "=",
                            StatusEnum.CHECKED.getValue());
                        QFilter claimFilter = new QFilter("isclaimed", "=", Boolean.TRUE);
                        QFilter contpartbFilter = new QFilter("contpartb", "=",
                            contract.getDynamicObject("partb").getPkValue());
                        DynamicObject[] invoices= BusinessDataServiceHelper.load(
                            "pmct_ininvoice", "contract,contpartb,totaloftaxamount",
                            new QFilter[] {contractFilter, statusFilter, claimFilter, contpartbFilter});
                        if(invoices.length > 0){
                            for(DynamicObject inVo : invoices){
                                invoiceOfTaxAmount = invoiceOfTaxAmount.add(
                                    inVo.getBigDecimal("totaloftaxamount"));
                            }
                        }
                        totalUnInvoiceAmount = invoiceOfTaxAmount.subtract(totalRealOfTaxAmount);
                    }
                    // The comparison uses the same invoiced total that is written when they
                    // differ. The uninvoiced amount is always refreshed from the invoiced and paid
                    // totals.
                    contractPay.set("totaluninvoicetaxamount", totalUnInvoiceAmount);
                    if(contractPay.getBigDecimal("totalinvoiceoftaxamount")
                            .compareTo(invoiceOfTaxAmount)!=0){

                        contractPay.set("totalinvoiceoftaxamount", invoiceOfTaxAmount);
                        flag = true;
                    }
                    DynamicObjectCollection payApplySplitEntry = contractPay
                        .getDynamicObjectCollection("payapplysplitentry");
                    // Each split row's contract, settled and paid amounts are refreshed from the
                    // contract budget record for its item. These refreshes never mark the row as
                    // changed.
                    if (payApplySplitEntry != null && payApplySplitEntry.size() > 0) {
                        for (DynamicObject payApplySplit : payApplySplitEntry) {
                            DynamicObject proBudget = payApplySplit.getDynamicObject(
                                "bugdetitem");
                            if (proBudget != null) {
                                QFilter budgetFilter = new QFilter("budgetitem", "=",
                                    proBudget.getPkValue());
                                DynamicObject contractBudget = BusinessDataServiceHelper.loadSingle(
                                    "pmbs_contractbudget",
                                    String.join(",", "contractauditamtex", "settleauditamtex", "payapplyauditamtex"),
                                    new QFilter[]{contractFilter, budgetFilter});

                                if (contractBudget != null) {
                                    payApplySplit.set("contractamount", contractBudget.getBigDecimal(
                                        "contractauditamtex"));
                                    payApplySplit.set("settledamount", contractBudget.getBigDecimal(
                                        "settleauditamtex"));
                                    payApplySplit.set("payedamount", contractBudget.getBigDecimal(
                                        "payapplyauditamtex"));
                                }
                            }
                        }
                    }
                    if (flag) {
                        // Builds "A", then "A,B", as each changed contract name is added.
                        if (StringUtils.isNotEmpty(contractName)) {
                            contractName = contractName + "," + contract.getString("billname");
                        } else {
                            contractName = contractName + contract.getString("billname");
                        }
                    }
                }
            }
            // Only when some row changed are the in-place edits pushed with updateEntryCache and
            // the names cached. Split-only refreshes are not pushed here.
            if(StringUtils.isNotEmpty(contractName) ){
                getModel().updateEntryCache(contractPayCollection);
                getView().getPageCache().put("contractName",contractName);
            }
        }
    }

    /**
     * Limits the budget item F7 of a split row to leaf project budget items outside the excluded
     * source type. Projects come from the current row's contpro; without one, from the contract's
     * shared projects for multi-part settlement, or else from the contract's project. With no
     * project found, the F7 is cancelled with a tip.
     */
    private void newSplitEntry(BeforeF7SelectEvent event) {
        Set<Object> proIdSet;
        int entryCurrentRowIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
        DynamicObject entryRowEntity = this.getModel()
            .getEntryRowEntity("entryentity", entryCurrentRowIndex);
        DynamicObject entryContPro = entryRowEntity.getDynamicObject("contpro");
        if (entryContPro != null) {
            proIdSet = new HashSet<>(1);
            proIdSet.add(entryContPro.getPkValue());
        } else {
            DynamicObject entryContract = entryRowEntity.getDynamicObject("entrycontract");
            // Without contpro, the row's contract must be set, since it is reloaded by primary
            // key.
            entryContract = BusinessDataServiceHelper
                .loadSingle(entryContract.getPkValue(), "pmct_outcontract");
            boolean multipartSettlement = entryContract.getBoolean("multipartsettlement");
            if (multipartSettlement) {
                proIdSet = ContractHelper.getSharePermPros(this.getView(), entryContract);
                if (proIdSet == null || proIdSet.isEmpty()) {
                    this.getView().showTipNotification(ResManager.loadKDString(
                        "\u6ca1\u6709\u9879\u76ee\u9884\u7b97\u9879\uff0c\u65e0\u6cd5\u65b0\u589e\u3002",
                        "PaymentApplyEditPlugin_10", "pmgt-pmct-formplugin", new Object[0]));
                    event.setCancel(Boolean.TRUE);
                    return;
                }
            } else {
                DynamicObject contProject = entryContract.getDynamicObject("project");
                if (contProject == null) {
                    this.getView().showTipNotification(ResManager.loadKDString(
                        "\u6ca1\u6709\u9879\u76ee\u9884\u7b97\u9879\uff0c\u65e0\u6cd5\u65b0\u589e\u3002",
                        "PaymentApplyEditPlugin_10", "pmgt-pmct-formplugin", new Object[0]));
                    event.setCancel(Boolean.TRUE);
                    return;
                }
                proIdSet = new HashSet<>(1);
                proIdSet.add(contProject.getPkValue());
            }
        }
        List<QFilter> qFilters = new ArrayList<>();
        qFilters.add(new QFilter("project", "in", proIdSet));
        // 获取预算项中存在没有子预算节点的叶子节点序列
        DynamicObject[] budgetItems = BusinessDataServiceHelper.load(
            "pmas_projectbudget", "parent", qFilters.toArray(new QFilter[0]));
        // Keeps only items that have no child item. Each candidate costs one query for its
        // children.
        List<Object> ids = Arrays.stream(budgetItems).filter(budgetItem -> {
            QFilter parentFilter = new QFilter("parent", "=",
                budgetItem.getLong("id"));
            DynamicObject[] children = BusinessDataServiceHelper
                .load("pmas_projectbudget", "", new QFilter[]{parentFilter});

            return children == null || children.length == 0;
        }).map(DynamicObject::getPkValue).collect(Collectors.toList());
        QFilter filter = new QFilter("id", "in", ids);
        filter.and(new QFilter("sourcetype", "!=", BudgetSourceTypeEnum.IN.getValue()));
        ListShowParameter parameter = (ListShowParameter) event.getFormShowParameter();
        parameter.getListFilterParameter().getQFilters().add(filter);
    }

    /**
     * Before the selected contract rows are deleted, the invoices claimed through each row are
     * released. deleteEntryData then clears the invoice sub-entry; the operation itself deletes
     * the contract rows.
     */
    private void deletePayEntry() {
        EntryGrid entryGrid = this.getControl("entryentity");
        int[] selRows = entryGrid.getEntryState().getSelectedRows();
        for (int i = 0; i < selRows.length; i++) {
            DynamicObject entryObj = (DynamicObject) this.getModel()
                .getEntryEntity("entryentity").get(selRows[i]);
            DynamicObject contract = entryObj.getDynamicObject("entrycontract");
            DynamicObjectCollection subEntryCol = entryObj.getDynamicObjectCollection("subentryentity");
            if (subEntryCol.size() > 0 && contract!=null) {
                unclaimSubEntry(subEntryCol,contract);
            }
        }
        getModel().deleteEntryData("subentryentity");
    }

    /**
     * Needs a period and an org. Opens a multi-select contract list filtered by
     * ContractSelectSupport for outgoing contracts of this org and the header project. The picked
     * contracts come back through closedCallBack under action id "pmct_outcontract".
     */
    private void selectContract(BeforeDoOperationEventArgs args, String key) {
        DynamicObject period = (DynamicObject) this.getModel().getValue("period");
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        if (period == null) {
            this.getView().showTipNotification(ResManager.loadKDString(
                "\u8bf7\u9009\u62e9\u671f\u95f4\u3002",
                "PaymentApplyEditPlugin_28", "pmgt-pmct-formplugin", new Object[0]));
            args.setCancel(true);
            return;
        }
        DynamicObject project = (DynamicObject) this.getModel().getValue("project");
        ListShowParameter parameter = ShowFormHelper.
            createShowListForm("pmct_outcontractf7", true, 2);
        parameter.setShowUsed(true);
        parameter.setShowApproved(true);
        long pkValue = Long.parseLong(org.getPkValue().toString());
        List<Long> orgs = new ArrayList<>();
        orgs.add(pkValue);

        ContractSelectSupport contractSelectSupport = new ContractSelectSupport();
        QFilter contractFilter = contractSelectSupport
            .getContractFilter(this.getView().getEntityId(), key, PayDirectionEnum.OUT, orgs,project);

        parameter.getListFilterParameter().getQFilters().add(contractFilter);
        CloseCallBack callBack = new CloseCallBack(this, "pmct_outcontract");
        parameter.setCloseCallBack(callBack);
        this.getView().showForm(parameter);
    }

    /**
     * Requires a project and a period. Loads the contracts that match the selection filter and
     * rebuilds the contract rows from their pay plan rows whose planned pay time falls inside the
     * period. Any existing rows are cleared first.
     */
    private void doAutoFetch(BeforeDoOperationEventArgs args) {
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        DynamicObject project = (DynamicObject) this.getModel().getValue("project");
        DynamicObject period = (DynamicObject) this.getModel().getValue("period");
        List<Long> ids = new ArrayList<>();
        if(project == null){
            this.getView().showTipNotification(ResManager.loadKDString(
                "\u8bf7\u9009\u62e9\u9879\u76ee\u3002",
                "PaymentApplyEditPlugin_29", "pmgt-pmct-formplugin", new Object[0]));
            args.setCancel(true);
        } else if(period == null) {
            this.getView().showTipNotification(ResManager.loadKDString(
                "\u8bf7\u9009\u62e9\u671f\u95f4\u3002",
                "PaymentApplyEditPlugin_28", "pmgt-pmct-formplugin", new Object[0]));
            args.setCancel(true);
        } else {

            Date beginDate = (Date) period.getDate("begindate");
            Date endDate = (Date) period.getDate("enddate");
            new QFilter("number","=",ContractStatusEnum.RUNNING.getValue());
            ContractSelectSupport contractSelectSupport = new ContractSelectSupport();
            QFilter contractFilter = contractSelectSupport.getContractFilter(
                this.getView().getEntityId(), null, PayDirectionEnum.OUT, Collections.singletonList(org.getLong("id")),project);
            DynamicObject[] plans = BusinessDataServiceHelper
                .load("pmct_outcontract", "id",new QFilter[]{contractFilter});
            // With no matching contract, a tip is shown and the operation goes on without changes.
            if(plans.length <1){
                this.getView().showTipNotification(ResManager.loadKDString(
                    "\u8bf7\u6dfb\u52a0\u8be5\u671f\u95f4\u652f\u51fa\u5408\u540c\u7684\u4ed8\u6b3e\u8ba1\u5212\u3002",
                    "PaymentApplyEditPlugin_30", "pmgt-pmct-formplugin",
                    new Object[0]));
                return;
            }
            for (DynamicObject d : plans) {
                Long contractId = Long.parseLong(d.get("id").toString());
                ids.add(contractId);
            }
            // Rows are cleared before it is known whether any plan row falls inside the period, so
            // an empty result leaves no rows.
            this.getModel().deleteEntryData("entryentity");
            this.getModel().setValue("sumamount", BigDecimal.ZERO);
            DynamicObject[] outContracts = BusinessDataServiceHelper.load(ids.toArray(),
                EntityMetadataCache.getDataEntityType("pmct_outcontract"));
            List<DynamicObjectCollection> totalEntriesList = new ArrayList<>();
            for (DynamicObject outContract : outContracts) {
                DynamicObjectCollection entries = outContract.getDynamicObjectCollection("outcontpayplanentry");
                if (!entries.isEmpty()) {
                    totalEntriesList.add(entries);
                }
                for (DynamicObject entry : entries) {
                    Date planPayTime = entry.getDate("planpaytime");
                    // Plan rows with no planned time, or a time before the period's start or after
                    // its end, are skipped. Times equal to either bound are kept.
                    if (planPayTime == null || planPayTime.before(beginDate) ||
                        planPayTime.after(endDate)) {
                        continue;
                    }
                    // Setting entrycontract outside init runs its handler first (contpro, party,
                    // setAllAmount, splits). The values written next replace the totals, rates and
                    // amounts that handler wrote on the new row.
                    int rowIndex = this.getModel().createNewEntryRow("entryentity");
                    // 单据明细行列
                    this.getModel().setValue("entrycontract",outContract.getPkValue(), rowIndex);
                    this.getModel().setValue("paymenttype", entry.get("paytype"), rowIndex);
                    this.getModel().setValue("contcurrency", outContract
                        .getDynamicObject("currency").getPkValue(), rowIndex);
                    // Single-rate contracts take the rate of their tax rate basedata; multi-rate
                    // contracts use the stored average rate.
                    if(!outContract.getBoolean("ismultirate")){
                        this.getModel().setValue("conttaxrate", outContract
                            .getDynamicObject("taxrate").getBigDecimal("taxrate"), rowIndex);
                    } else {
                        this.getModel().setValue("conttaxrate", outContract
                            .getBigDecimal("avgtaxrate"), rowIndex);
                    }
                    this.getModel().setValue("totaloftaxamount", outContract
                        .get("totaloftaxamount"), rowIndex);
                    BigDecimal totalSettleOfTaxAmount;
                    BigDecimal totalRealOfTaxAmount;
                    boolean multiPartSettlement = outContract.getBoolean("multipartsettlement");
                    String multiPayType = outContract.getString("multipaytype");
                    // Separate-pay multi-party contracts use MultiSettleAmtService for the header
                    // project and grey the three total cells. Other contracts use the contract's
                    // stored totals.
                    if (multiPartSettlement && StringUtils.equals(multiPayType,"separatepay")){
                        MultiSettleAmtService multiSettleAmtService = new MultiSettleAmtService();
                        totalSettleOfTaxAmount = multiSettleAmtService
                            .getMultiTotalSettleOfTaxAmt(org, project, outContract);
                        totalRealOfTaxAmount = multiSettleAmtService
                            .getMultiTotalPayOfTaxAmt(org, project, outContract);
                        this.setCellColor("totaloftaxamount", rowIndex);
                        this.setCellColor("totalinvoiceoftaxamount",rowIndex);
                        this.setCellColor("totaluninvoicetaxamount",rowIndex);
                    } else {
                        totalSettleOfTaxAmount = outContract
                            .getBigDecimal("totalsettleoftaxamount");
                        totalRealOfTaxAmount = outContract
                            .getBigDecimal("totalrealoftaxamount");
                    }
                    this.getModel().setValue("totalsettleoftaxamount", totalSettleOfTaxAmount,
                        rowIndex);
                    this.getModel().setValue("totalrealoftaxamount", totalRealOfTaxAmount,
                        rowIndex);
                    this.getModel().setValue("controlrate", outContract
                        .getBigDecimal("payrate"),rowIndex);
                    if(!outContract.getBoolean("ismulticontract")){
                        this.getModel().setValue("totalinvoiceoftaxamount", outContract
                            .getBigDecimal("totalinvoiceoftaxamount"), rowIndex);
                        this.getModel().setValue("totaluninvoicetaxamount", outContract
                            .getBigDecimal("totalinvoiceoftaxamount")
                            .subtract(totalRealOfTaxAmount), rowIndex);
                    } else {
                        QFilter filter = new QFilter("contract", "=", outContract.getPkValue());
                        filter.and(new QFilter("billstatus", "=", StatusEnum.CHECKED.getValue()));
                        filter.and(new QFilter("isclaimed", "=", Boolean.TRUE));
                        filter.and(new QFilter("contpartb", "=",
                            outContract.getDynamicObject("partb").getPkValue()));
                        DynamicObject[] invoices= BusinessDataServiceHelper.load(
                            "pmct_ininvoice", "contract,contpartb,totaloftaxamount",
                            new QFilter[] {filter});
                        BigDecimal invoiceOfTaxAmount = BigDecimal.ZERO;
                        if(invoices.length > 0){
                            for(DynamicObject invo : invoices){
                                invoiceOfTaxAmount = invoiceOfTaxAmount.add(
                                    invo.getBigDecimal("totaloftaxamount"));
                            }
                        }
                        this.getModel().setValue("totaluninvoicetaxamount",
                            invoiceOfTaxAmount.subtract(totalRealOfTaxAmount),
                            rowIndex);
                        this.getModel().setValue("totalinvoiceoftaxamount", invoiceOfTaxAmount,
                            rowIndex);
                    }

                    this.getModel().setValue("totalunpaidoftaxamount", totalSettleOfTaxAmount
                        .subtract(totalRealOfTaxAmount), rowIndex);

                    // 付款计划行信息
                    this.getModel().setValue("amount", entry.get("payamount"), rowIndex);
                    // The plan amount becomes the tax-inclusive amount, which runs
                    // applyoftaxamoutChanged. The end payment rate it computes is then replaced by
                    // the plan's pay percentage.
                    this.getModel().setValue("applyoftaxamount", entry.get("payamount"), rowIndex);
                    this.getModel().setValue("endpaymentrate", entry.get("paypercent"),rowIndex);
                }
            }
            // This list holds only contracts that have any plan rows, so the tip appears only when
            // none of them has a plan, not when no plan row falls inside the period.
            if (totalEntriesList.isEmpty()) {
                this.getView().showTipNotification(ResManager.loadKDString(
                    "\u8bf7\u6dfb\u52a0\u8be5\u671f\u95f4\u652f\u51fa\u5408\u540c\u7684\u4ed8\u6b3e\u8ba1\u5212\u3002",
                    "PaymentApplyEditPlugin_30", "pmgt-pmct-formplugin", new Object[0]));
                return;
            }
        }
        // The cache is updated before the grid sum is read, so the header sum includes the new
        // rows.
        getModel().updateCache();
        EntryGrid entryGrid = this.getView().getControl("entryentity");
        BigDecimal sumAmount = entryGrid.getSum("applyoftaxamount");
        getModel().setValue("sumamount", sumAmount);
    }

    /**
     * Requires selected invoice rows under the current contract row. Their use amounts are
     * subtracted from the row's tax-inclusive amount, floored at zero: 500 minus 200 and 400 gives
     * 0. The invoices are released, then save and refresh run.
     */
    private void deleteInvoiceEntryRow(BeforeDoOperationEventArgs args) {
        EntryGrid subGrid = this.getControl("subentryentity");
        int[] selRows =  subGrid.getEntryState().getSelectedRows();
        if(selRows.length == 0){
            this.getView().showTipNotification(ResManager.loadKDString(
                "\u8bf7\u9009\u4e2d\u4e00\u884c\u8fdb\u884c\u64cd\u4f5c\u3002",
                "PaymentApplyEditPlugin_31", "pmgt-pmct-formplugin", new Object[0]));
            args.setCancel(true);
            return;
        }
        int upCurIndex = getModel().getEntryCurrentRowIndex("entryentity");
        DynamicObject rowEntity = getModel().getEntryRowEntity("entryentity",
                upCurIndex);
        DynamicObjectCollection subEntryCol = rowEntity.getDynamicObjectCollection("subentryentity");
        DynamicObjectCollection invoiceEntry = new DynamicObjectCollection();
        // 单据明细本次申请金额扣除所删发票的申请金额
        BigDecimal entryAppOfTaxAmt= rowEntity.getBigDecimal("applyoftaxamount");
        for (int i = 0; i < selRows.length; i++) {
            DynamicObject subEntry = subEntryCol.get(selRows[i]);
            entryAppOfTaxAmt = entryAppOfTaxAmt.subtract(subEntry.getBigDecimal("applyoftaxamtvo"));
            invoiceEntry.add(subEntry);
        }
        entryAppOfTaxAmt = entryAppOfTaxAmt.compareTo(BigDecimal.ZERO) < 0 ? BigDecimal.ZERO : entryAppOfTaxAmt;
        // This write is outside init, so applyoftaxamoutChanged recomputes the row from the
        // reduced amount.
        getModel().setValue("applyoftaxamount", entryAppOfTaxAmt, upCurIndex);
        getView().updateView("applyoftaxamount",upCurIndex);
        DynamicObject upContract = rowEntity.getDynamicObject("entrycontract");
        if (invoiceEntry.size() > 0 && upContract!= null) {
            unclaimSubEntry(invoiceEntry,upContract);
            getView().invokeOperation(OperationEnum.SAVE.getValue());
            getView().invokeOperation("refresh");
        }
    }

    /**
     * Invoices can be added only to a bill that already exists in storage and is temp-saved, with
     * exactly one contract row selected.
     */
    private void addInvoiceEntryRow(BeforeDoOperationEventArgs args) {
        String billId = this.getModel().getDataEntity().getPkValue().toString();
        boolean exists = QueryServiceHelper.exists("pmct_paymentapply"
            , billId);

        if (exists && StatusEnum.TEMPSAVE.getValue().
            equals(getModel().getValue("billstatus"))){
            EntryGrid grid = this.getView().getControl("entryentity");
            int[] rows = grid.getEntryState().getSelectedRows();
            if(rows.length!=1){
                this.getView().showTipNotification(ResManager.loadKDString(
                    "\u8bf7\u9009\u62e9\u4e00\u6761\u5408\u540c\u4ed8\u6b3e\u4fe1\u606f\u8bb0\u5f55\u3002",
                    "PaymentApplyEditPlugin_27", "pmgt-pmct-formplugin",
                    new Object[0]));
                args.setCancel(true);
                return;
            }
            this.showInvoice("subentryentity");
        } else{
            this.getView().showTipNotification(
                    ResManager.loadKDString("\u5355\u636e\u4e0d\u662f\u6682\u5b58\u72b6\u6001\uff0c\u8bf7\u5148\u4fdd\u5b58\u5355\u636e\u3002",
                            "PaymentApplyEditPlugin_0", "pmgt-pmct-formplugin", new Object[0]));
            args.setCancel(true);
        }
    }

    /**
     * Releases the invoices behind the given invoice rows and deletes those rows from storage.
     * Callers pass only non-empty collections; get(0) supplies the entity type for the delete.
     */
    private void unclaimSubEntry(DynamicObjectCollection subEntryCol, DynamicObject contract) {
        if (contract == null){
            return;
        }
        List<DynamicObject> invoiceList = new ArrayList<>();
        Object[] delSubPks = new Object[subEntryCol.size()];
        BigDecimal invoiceTotalOfTaxAmount = BigDecimal.ZERO;
        BigDecimal invoiceTotalAmount = BigDecimal.ZERO;
        for (int i = 0; i < subEntryCol.size(); i++) {
            DynamicObject subEntry = subEntryCol.get(i);
            DynamicObject invoice = subEntry.getDynamicObject("invoice");
            if (invoice != null) {

                invoice = BusinessDataServiceHelper.loadSingle(invoice.getPkValue(),"pmct_ininvoice");
                String invoiceSourceId = invoice.getString("invoicesourceid");
                // 统计界面的拆分单据
                if (StringUtils.isNotBlank(invoiceSourceId)) {
                    InvoiceHelper.deleteInvoice(invoice,getModel().getDataEntity().getPkValue().toString());
                } else {
                    boolean isUpdateInvoice = subEntry.getBoolean("isupdateinvoice");
                    // Only invoices this bill claimed, which selectInvoiceBack marks with
                    // isupdateinvoice, have their claim fields reset and their amounts counted for
                    // the contract. Invoices claimed elsewhere are saved unchanged.
                    if (isUpdateInvoice) {
                        invoice.set("isclaimed", Boolean.FALSE);
                        invoice.set("project", null);
                        invoice.set("contract", null);
                        invoice.set("contpartb",null);
                        invoice.set("connecttype", "null");
                        invoiceTotalOfTaxAmount = invoiceTotalOfTaxAmount.add(invoice.getBigDecimal("totaloftaxamount"));
                        invoiceTotalAmount = invoiceTotalAmount.add(invoice.getBigDecimal("totalamount"));
                    }
                    invoiceList.add(invoice);
                }
            }
            delSubPks[i] = subEntry.getPkValue();
        }
        // The contract's invoiced totals drop by the released invoices: releasing 113 and 226
        // tax-inclusive lowers totalinvoiceoftaxamount by 339. The contract is saved before the
        // rows are deleted and the invoices saved.
        contract = BusinessDataServiceHelper.loadSingle(contract.getPkValue(), "pmct_outcontract");
        BigDecimal invoiceOfTaxAmount = contract.getBigDecimal("totalinvoiceoftaxamount");
        BigDecimal invoiceAmount = contract.getBigDecimal("totalinvoiceamount");
        contract.set("totalinvoiceoftaxamount",invoiceOfTaxAmount.subtract(invoiceTotalOfTaxAmount));
        contract.set("totalinvoiceamount",invoiceAmount.subtract(invoiceTotalAmount));

        SaveServiceHelper.update(contract);
        DeleteServiceHelper.delete(subEntryCol.get(0).getDataEntityType(),delSubPks);
        if (invoiceList.size() > 0) {
            SaveServiceHelper.save(invoiceList.toArray(new DynamicObject[invoiceList.size()]));
        }
    }


    /**
     * Opens a modal multi-select invoice list for the first selected contract row. Callers have
     * ensured exactly one row is selected. The result returns under action id entryType, which
     * closedCallBack sends to selectInvoiceBack.
     */
    private void showInvoice(String entryType) {
        // Starts from unclaimed invoices, adds an or for invoices already linked to the row's
        // contract, then narrows with and on the account org, audited status and not cancelled.
        QFilter filter = new QFilter("isclaimed", "=", false);
        EntryGrid grid = this.getView().getControl("entryentity");
        int[] rows = grid.getEntryState().getSelectedRows();
        DynamicObject rowEntity = this.getModel().getEntryRowEntity("entryentity", rows[0]);
        DynamicObject contract = rowEntity.getDynamicObject("entrycontract");
        if (contract != null) {
            filter.or(new QFilter("contract", "=",
                Long.parseLong(contract.getPkValue().toString())));
        }
        Object accountOrgId = ((DynamicObject) this.getModel().getValue("accountorg")).getPkValue();
        filter.and(new QFilter("accountorg", "=", accountOrgId));
        filter.and(new QFilter("billstatus", "=", StatusEnum.CHECKED.getValue()));
        filter.and(new QFilter("invoicestatus", "!=", InvoiceStatusEnum.CANCEL_2.getValue()));
        // 排除单据明细行中已选中的进项发票
        DynamicObjectCollection subEntry = rowEntity.getDynamicObjectCollection("subentryentity");
        // Invoices already on the row are left out. Every existing invoice row must reference an
        // invoice.
        if (subEntry!= null  && subEntry.size() > 0){
            Set<Long> selectInvoiceIds = subEntry.stream()
                    .map(entry -> Long.parseLong(entry.getDynamicObject("invoice").
                            getPkValue().toString())).collect(Collectors.toSet());
            filter.and(new QFilter("id", "not in", selectInvoiceIds));
        }
        ListShowParameter param = ShowFormHelper.createShowListForm("pmct_ininvoicef7", true);
        param.getListFilterParameter().setFilter(filter);
        param.setMultiSelect(true);
        param.setCloseCallBack(new CloseCallBack(this, entryType));
        param.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(param);
    }


    /**
     * Runs after each operation has finished. It recomputes totals, opens lists or dialogs, and
     * reads and removes the page-cache keys written before the operation.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        FormOperate operate = (FormOperate) afterDoOperationEventArgs.getSource();
        String key = operate.getOperateKey();
        switch (key) {
            case "deleteentry":
                // After rows are deleted, the header sum is rebuilt from the remaining rows,
                // skipping empty amounts, and so is the payable total.
                BigDecimal sumamount = BigDecimal.ZERO;
                DynamicObjectCollection dCollection = (DynamicObjectCollection) this.getModel()
                                .getEntryEntity("entryentity");
                for( DynamicObject dObject : dCollection) {
                    BigDecimal entryBigDecimal = (BigDecimal) dObject.get("applyoftaxamount");
                    if (null != entryBigDecimal) {
                        sumamount = sumamount.add(entryBigDecimal);
                    }
                }
                getModel().setValue("sumamount", sumamount);
                this.setPayAbleAmount();
                break;
            case "autofetch":
                DynamicObjectCollection entryCol = getModel().getEntryEntity("entryentity");
                BigDecimal sumamount1 = entryCol.stream().map(
                        entry1-> entry1.getBigDecimal("applyoftaxamount"))
                        .reduce(BigDecimal.ZERO, BigDecimal::add);
                getModel().setValue("sumamount", sumamount1);
                break;
            case "trackup":
                // Finds the source bills of this payment application. With none, only a tip is
                // shown. Otherwise the pay item book list opens in a new tab, filtered to the
                // source ids and given the bill's org.
                Object pkValue = this.getModel().getDataEntity().getPkValue();
                Map<String, HashSet<Long>> sourceBills = BFTrackerServiceHelper
                .findSourceBills("pmct_paymentapply", new Long[]{(Long) pkValue});
                // 查询源单，如果源单为空，提示“没有关联数据。”
                if (sourceBills.size() == 0) {
                    this.getView().showTipNotification(ResManager.loadKDString(
                        "\u6ca1\u6709\u5173\u8054\u6570\u636e\u3002",
                        "PaymentApplyEditPlugin_7", "pmgt-pmct-formplugin", new Object[0]));
                    return;
                }

                // 增加源单列表界面的过滤条件：根据查询到的源单进行过滤
                List<String> orgIds = new ArrayList<>(1);
                // 将当前单据的组织传给列表界面，由列表界面自己进行过滤
                orgIds.add(this.getModel().getDataEntity().getDynamicObject("org").getString("id"));
                ListShowParameter listShowParameter = new ListShowParameter();
                listShowParameter.setCustomParam("org", orgIds);
                listShowParameter.setCaption(ResManager.loadKDString(
                        "\u5408\u540c\u4ed8\u6b3e\u6761\u76ee-\u67e5\u770b",
                        "PaymentApplyEditPlugin_8", "pmgt-pmct-formplugin", new Object[0]));
                listShowParameter.setBillFormId("pmbs_contractpayitembook");
                listShowParameter.getListFilterParameter().getQFilters()
                        .add(new QFilter("id", "in", sourceBills.get("pmbs_contractpayitembook")));
                // 在新页签中打开
                listShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                this.getView().showForm(listShowParameter);
                break;
            case "save":
                // Both keys are removed on every save so their values do not carry over. The tip
                // appears only when totals changed, the save succeeded, and the save was not
                // started by selectInvoiceBack, which sets "newEntry" and shows its own tip.
                String flag = this.getView().getPageCache().get("newEntry");
                this.getView().getPageCache().remove("newEntry");
                String contractName = this.getView().getPageCache().get("contractName");
                this.getView().getPageCache().remove("contractName");
                if(flag == null && StringUtils.isNotEmpty(contractName)
                    && afterDoOperationEventArgs.getOperationResult().isSuccess()){
                    this.getView().updateView("entryentity");
                    DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
                    // 付款申请分摊：刷新“支出类型”是否禁用
                    for(int i=0; i<entryEntity.size(); i++){
                        DynamicObject entry = entryEntity.get(i);
                        if (entry.getDynamicObject("payitem") != null ) {
                            getView().setEnable(Boolean.FALSE, i, "paymenttype");
                        } else {
                            getView().setEnable(Boolean.TRUE, i, "paymenttype");
                        }
                        setEntryPrePayEnable(entry);
                    }
                    this.getView().updateView("payapplysplitentry");
                    this.getView().showTipNotification(String.format(ResManager.loadKDString(
                            "\u201c\u5408\u540c\u4ed8\u6b3e\u4fe1\u606f\u201d\u4e2d\u5408\u540c\u201c%s\u201d\u7684\u7d2f\u8ba1\u91d1\u989d\u6709\u53d8\u52a8\uff0c\u8bf7\u6ce8\u610f\u8c03\u6574\u201c\u672c\u6b21\u7533\u8bf7\u542b\u7a0e\u91d1\u989d\u201d\u3002",
                            "PaymentApplyEditPlugin_32", "pmgt-pmct-formplugin", new Object[0])
                        , contractName));
                }
                break;
            case "submit":
            case "audit":
            case "unsubmit":
            case "unaudit":
                // The status operations show the same changed-totals tip whenever updateEntryData
                // recorded names. They also grey the totals of separate-pay contracts again, since
                // the rows are repainted.
                contractName = this.getView().getPageCache().get("contractName");
                this.getView().getPageCache().remove("contractName");
                if(StringUtils.isNotEmpty(contractName)){
                    this.getView().updateView("entryentity");
                    // 付款申请分摊：刷新分摊分录
                    this.getView().updateView("payapplysplitentry");
                    this.getView().showTipNotification(String.format(ResManager.loadKDString(
                            "\u201c\u5408\u540c\u4ed8\u6b3e\u4fe1\u606f\u201d\u4e2d\u5408\u540c\u201c%s\u201d\u7684\u7d2f\u8ba1\u91d1\u989d\u6709\u53d8\u52a8\uff0c\u8bf7\u6ce8\u610f\u8c03\u6574\u201c\u672c\u6b21\u7533\u8bf7\u542b\u7a0e\u91d1\u989d\u201d\u3002",
                            "PaymentApplyEditPlugin_32", "pmgt-pmct-formplugin", new Object[0])
                        , contractName));
                }
                DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
                for(int i=0; i<entryEntity.size(); i++){
                    DynamicObject entry = entryEntity.get(i);
                    DynamicObject contract = entry.getDynamicObject("entrycontract");
                    if(contract!=null){
                        contract = BusinessDataServiceHelper.loadSingle(contract.getPkValue(),
                                EntityMetadataCache.getDataEntityType("pmct_outcontract"));
                        boolean multiPartSettlement = contract.getBoolean("multipartsettlement");
                        String multiPayType = contract.getString("multipaytype");
                        if (multiPartSettlement && StringUtils.equals(multiPayType,"separatepay")){
                            this.setCellColor("totaloftaxamount", i);
                            this.setCellColor("totalinvoiceoftaxamount",i);
                            this.setCellColor("totaluninvoicetaxamount",i);
                        }
                    }
                }
                break;
            case OPERATE_PRE_PAY_DEDUCTION_DETAIL:
                afterDoPrePayDeductionDetail();
                break;
            case OPERATE_PRE_PAY_DEDUCTION:
                afterDoPrePayDeduction();
                break;
            case OPERATE_NEW_SPLIT_ENTRY:
                this.setEntryPrePayEnable(
                        (DynamicObject) this.getModel().getEntryEntity(
                                "payapplysplitentry").getParent());
                break;
            default:
                break;
        }
    }

    /**
     * 是否控制本次预付款抵扣字段禁用
     * @param contractEntry 单据明细的行对象
     */
    protected void setEntryPrePayEnable(DynamicObject contractEntry){
        // Sets the enable state of the row's deduction field and of its split rows' budget items.
        // The grid row is seq − 1, so seq 1 is row 0.
        if (contractEntry == null) {
            return;
        }
        int rowIndex = contractEntry.getInt("seq") - 1;
        // A prepayment row cannot carry a deduction. In other rows, the deduction is typed in only
        // while no prepayment split exists. Once one does, the deduction follows the splits, and
        // those splits' budget items are locked.
        if (StringUtils.equals(contractEntry.getString("paymenttype"), ContractPayTypeEnum.PREPAYMENT.getValue())){
            getView().setEnable(Boolean.FALSE, rowIndex, "thisprepaydeduction");
        } else {
            // 是否有“是预付款分摊=是”的分录
            DynamicObjectCollection splitEntry = contractEntry
                    .getDynamicObjectCollection("payapplysplitentry");
            long count = splitEntry.stream().filter(entry -> entry.getBoolean("prepaysplit")).count();
            if (count == 0){
                getView().setEnable(Boolean.TRUE, rowIndex, "thisprepaydeduction");
            } else {
                getView().setEnable(Boolean.FALSE, rowIndex, "thisprepaydeduction");
                for(int splitRowIndex = 0; splitRowIndex < splitEntry.size(); splitRowIndex++){
                    if (splitEntry.get(splitRowIndex).getBoolean("prepaysplit")){
                        getView().setEnable(Boolean.FALSE, splitRowIndex, "bugdetitem");
                    } else {
                        getView().setEnable(Boolean.TRUE, splitRowIndex, "bugdetitem");
                    }
                }
            }
        }
    }

    /**
     * 设置本次应付金额（合同）
     */
    private void setPayAbleAmount(){
        // Header payable total = the sum of thispayableamount over all contract rows.
        BigDecimal payAbleAmount = BigDecimal.ZERO;
        DynamicObjectCollection contractEntry = this.getModel()
                .getEntryEntity("entryentity");
        if(contractEntry != null){
            for(DynamicObject entry : contractEntry){
                payAbleAmount = payAbleAmount.add(entry.getBigDecimal("thispayableamount"));
            }
        }
        this.getModel().setValue("payableamount", payAbleAmount);
    }

    /**
     * Opens the modal prepayment budget picker for the current contract row, passing org, contpro
     * when set, contract and currency. The picked items come back through
     * selectPrePayBudgetItemBack.
     */
    private void afterDoPrePayDeduction() {
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.setBillFormId("pmas_projectbudget");
        showParameter.setFormId("pmbs_prepaysplitbudget");
        showParameter.setLookUp(true);
        showParameter.setShowTitle(Boolean.FALSE);
        showParameter.setCaption(ResManager.loadKDString("\u9884\u4ed8\u6b3e\u5206\u644a\u9884\u7b97\u9879",
            "PaymentApplyEditPlugin_20",
            "pmgt-pmct-formplugin", new Object[0]));
        OpenStyle openStyle = new OpenStyle();
        openStyle.setShowType(ShowType.Modal);
        showParameter.setOpenStyle(openStyle);

        DynamicObject contEntry = (DynamicObject) this.getModel().getEntryEntity(
            "payapplysplitentry").getParent();

        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        showParameter.setCustomParam("org", org.getPkValue());
        // 获取合同付款信息中的项目信息
        DynamicObject contPro = contEntry.getDynamicObject("contpro");
        if (contPro != null) {
            showParameter.setCustomParam("contpro", contPro.getPkValue());
        }
        // 获取合同付款信息中的合同信息
        DynamicObject cont = contEntry.getDynamicObject("entrycontract");
        showParameter.setCustomParam("entrycontract", cont.getPkValue());
        // 获取币种信息
        DynamicObject contCurrency = contEntry.getDynamicObject("contcurrency");
        showParameter.setCustomParam("contcurrency", contCurrency.getPkValue());
        showParameter.setCloseCallBack(new CloseCallBack(this, "pmbs_prepaysplitbudget"));

        this.getView().showForm(showParameter);
    }

    /**
     * Requires exactly one selected contract row, and passes that row's contract, amounts,
     * currency, project, payment type and deduction to the detail dialog. closedCallBack has no
     * branch for this dialog's action id, so closing it changes nothing here.
     */
    private void afterDoPrePayDeductionDetail() {
        EntryGrid entryGrid = (EntryGrid) this.getView().getControl("entryentity");
        int[] selectRows = entryGrid.getSelectRows();
        if(selectRows.length <= 0){
            this.getView().showTipNotification(ResManager.loadKDString(
                "\u8bf7\u9009\u62e9\u9700\u8981\u67e5\u770b\u9884\u4ed8\u6b3e\u62b5\u6263\u8be6\u60c5\u7684\u5408\u540c\u4ed8\u6b3e\u4fe1\u606f\u884c\u3002",
                "PaymentApplyEditPlugin_17", "pmgt-pmct-formplugin", new Object[0]));
            return;
        }
        if(selectRows.length > 1){
            this.getView().showTipNotification(ResManager.loadKDString(
                "\u8bf7\u9009\u62e9\u4e00\u6761\u5408\u540c\u4ed8\u6b3e\u4fe1\u606f\u8bb0\u5f55\u3002",
                "PaymentApplyEditPlugin_27", "pmgt-pmct-formplugin", new Object[0]));
            return;
        }
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("pmct_prepaydetail");
        showParameter.setAppId(this.getView().getFormShowParameter().getAppId());
        OpenStyle openStyle = new OpenStyle();
        openStyle.setShowType(ShowType.Modal);
        showParameter.setOpenStyle(openStyle);
        // 获取合同信息
        DynamicObject entryContract = (DynamicObject) this.getModel().
            getValue("entrycontract", selectRows[0]);
        showParameter.setCustomParam("contract", entryContract.getPkValue());
        // 获取合同金额
        BigDecimal contractAmount = (BigDecimal) this.getModel().
            getValue("totaloftaxamount", selectRows[0]);
        showParameter.setCustomParam("contractamount", contractAmount);
        // 获取币种信息
        DynamicObject contCurrency = (DynamicObject) this.getModel().
            getValue("contcurrency", selectRows[0]);
        showParameter.setCustomParam("contractcurrency", contCurrency.getPkValue());
        // 获取项目信息
        DynamicObject project = (DynamicObject) this.getModel().
            getValue("contpro", selectRows[0]);
        if(project != null ){
            showParameter.setCustomParam("project", project.getPkValue());
        }
        // 获取支出类型
        String paymentType = (String) this.getModel().
            getValue("paymenttype", selectRows[0]);
        showParameter.setCustomParam("paymenttype", paymentType);
        // 分录“本次预付款抵扣字段”
        BigDecimal thisPrePayDeductionAmount = (BigDecimal) this.getModel().
            getValue("thisprepaydeduction", selectRows[0]);
        showParameter.setCustomParam("thisprepaydeduction", thisPrePayDeductionAmount);
        DynamicObject org = (DynamicObject)this.getModel().
            getValue("org");
        showParameter.setCustomParam("org", org.getPkValue());
        // 单据状态
        String billStatus = (String)this.getModel().
            getValue("billstatus", selectRows[0]);
        showParameter.setCustomParam("billstatus", billStatus);
        showParameter.setCloseCallBack(new CloseCallBack(this, "pmct_prepaydetail"));
        this.getView().showForm(showParameter);
    }

    /**
     * Each list result is routed by action id. A null return, as when a list is closed without a
     * choice, is ignored.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        String actionId = event.getActionId();
        if (actionId.equals("pmct_outcontract") && event.getReturnData() != null){
            this.selectContractCloseBack(event);
        } else if ("subentryentity".equals(actionId) && event.getReturnData() != null){
            selectInvoiceBack(event);
        } else if ("pmbs_prepaysplitbudget".equals(actionId) && event.getReturnData() != null){
            this.selectPrePayBudgetItemBack(event);
        }
    }

    /**
     * 选择预付款分摊预算项
     * @param event 关闭回调事件
     */
    @SuppressWarnings("unchecked")
    protected void selectPrePayBudgetItemBack(ClosedCallBackEvent event){
        // The returned map goes from budget item primary key to deductible amount. Each entry
        // becomes a prepayment split row under the current contract row, added straight to the
        // data collection, so no change events fire. The sequence continues after the existing
        // rows: with 3 rows, two picks get 4 and 5.
        Map<String, BigDecimal> returnData = (Map<String, BigDecimal>) event.getReturnData();
        DynamicObject contractEntry = (DynamicObject) this.getModel()
                .getDataEntity(true).getDynamicObjectCollection("entryentity")
                .get(this.getModel().getEntryCurrentRowIndex(
                "entryentity"));
        DynamicObjectCollection splitEntry = contractEntry.getDynamicObjectCollection(
            "payapplysplitentry");
        DynamicObject entryContract = contractEntry.getDynamicObject("entrycontract");
        int index = splitEntry.size() + 1;
        for(Map.Entry<String, BigDecimal> entry : returnData.entrySet()){
            DynamicObject split = new DynamicObject(splitEntry.getDynamicObjectType());
            split.set("seq", index++);
            DynamicObject budgetItem = null;
            if (QueryServiceHelper.exists("pmas_projectbudget", entry.getKey())){
                 budgetItem = BusinessDataServiceHelper.loadSingle(
                        entry.getKey(), "pmas_projectbudget");
                split.set("bugdetitem", budgetItem);
            }
            split.set("prepaysplit", Boolean.TRUE);
            split.set("deductibleamount", entry.getValue());
            // 本次付款申请分摊设置为剩余可抵扣金额
            split.set("cursplitamt", this.getDeductibleAmount(budgetItem));
            // 获取该预算项在本合同上的累计审核金额，赋值给分录“合同金额”、“结算金额”、“已付款”
            QFilter filter = new QFilter("budgetitem", "=", entry.getKey());
            filter.and(new QFilter("contract", "=", entryContract.getPkValue()));
            DynamicObject[] contBudgetInfo = BusinessDataServiceHelper.load(
                    "pmbs_contractbudget",
                    "contract, projectcurrency, contractcurrency, budgetitem, occupyamt, performamt, " +
                            "contractsubmitamt, contractauditamt, settlesubmitamt, settleauditamt, payapplysubmitamt, " +
                            "payapplyauditamt, actualsubmitamt, actualauditamt, occupyamtex, performamtex, " +
                            "contractsubmitamtex, contractauditamtex, settlesubmitamtex, settleauditamtex, " +
                            "payapplysubmitamtex, payapplyauditamtex, actualsubmitamtex, actualauditamtex",
                    new QFilter[]{filter});
            if(contBudgetInfo.length>0){
                BigDecimal contractAuditAmtEx= contBudgetInfo[0].getBigDecimal("contractauditamtex");
                BigDecimal settleAuditAmtEx= contBudgetInfo[0].getBigDecimal("settleauditamtex");
                BigDecimal payApplyAuditAmtEx= contBudgetInfo[0].getBigDecimal("payapplyauditamtex");
                split.set("contractamount", contractAuditAmtEx);
                split.set("settledamount",  settleAuditAmtEx);
                split.set("payedamount",    payApplyAuditAmtEx);
            }
            splitEntry.add(split);
        }
        this.getView().updateView("payapplysplitentry");
        // 本次预付款抵扣=所有预付款分摊的金额之和
        int contractCurRow = this.getModel().getEntryCurrentRowIndex(
            "entryentity");
        // The deduction is set from the sum of prepayment splits outside init, so
        // thisPrePayDeductionChange runs with the contract-level cap.
        this.getModel().setValue("thisprepaydeduction",
                this.getSumCurSplitAmountByPrePaySplit(), contractCurRow);
        // 如果单据明细有预付款分摊的分录，则“本次预付款抵扣”字段禁用
        this.setEntryPrePayEnable((DynamicObject) splitEntry.getParent());
        this.setDeductibleaMountSum();
    }

    /**
     * Adds an invoice row for each picked invoice under the current contract row. Unclaimed
     * invoices are claimed for the row's contract and added to the contract's invoiced totals. The
     * contract, the invoices and the bill are then saved, and the view is refreshed.
     */
    protected void selectInvoiceBack(ClosedCallBackEvent event) {
        ListSelectedRowCollection rows = (ListSelectedRowCollection) event.getReturnData();
        DynamicObject[] invArr = new DynamicObject[rows.size()];
        int index = 0;
        int upCurIndex = getModel().getEntryCurrentRowIndex("entryentity");
        DynamicObject upCurEntryEntity = getModel().getEntryRowEntity("entryentity",
                upCurIndex);
        DynamicObject upContract = (DynamicObject) getModel().
                getValue("entrycontract", upCurIndex);
        upContract = BusinessDataServiceHelper.loadSingle(upContract.getPkValue(),
                "pmct_outcontract");
        //合同累计匹配发票含税金额--- 参与计算
        BigDecimal invoiceTotalOfTaxAmount = upContract.getBigDecimal("totalinvoiceoftaxamount");
        //合同累计匹配发票金额--- 参与计算
        BigDecimal invoiceTotalAmount = upContract.getBigDecimal("totalinvoiceamount");
        BigDecimal applyOfTaxAmount = BigDecimal.ZERO;
        DynamicObjectCollection subEntryEntity = upCurEntryEntity.getDynamicObjectCollection("subentryentity");
        // The row's tax-inclusive amount keeps building on its value only when it already has
        // invoice rows. Otherwise it starts from zero and becomes the invoice sum. Example: 300
        // with one invoice, plus an invoice of 113 with 13 used, gives 400; without earlier
        // invoices it gives 100.
        if (rows.size() > 0 && subEntryEntity.size() > 0){
            applyOfTaxAmount = upCurEntryEntity.getBigDecimal("applyoftaxamount");
        }

        for (ListSelectedRow row : rows) {
            Object invoicePk = row.getPrimaryKeyValue().toString();
            int rowIndex = this.getModel().createNewEntryRow("subentryentity");
            // Setting invoice outside init also runs the invoice branch of propertyChanged. That
            // branch fills the same currency and amount cells, which the writes below set again
            // from this fuller load.
            this.getModel().setValue("invoice", invoicePk.toString(), rowIndex);
            // 增加带出对应发票信息到进项发票分录
            DynamicObject invoice = BusinessDataServiceHelper.loadSingle(invoicePk, "pmct_ininvoice",
                "isClaimed,contract,project,connecttype,currency,totalamount,totaltax,"
                    + "totaloftaxamount,contpartb,totaluseamt");
            DynamicObject currency = invoice.getDynamicObject("currency");
            if (currency != null) {
                getModel().setValue("invoicecurrency", currency.getPkValue(),rowIndex);
            }
            getModel().setValue("invoiceamount", invoice.getBigDecimal("totalamount"), rowIndex);
            getModel().setValue("invoicetax", invoice.getBigDecimal("totaltax"), rowIndex);
            getModel().setValue("oftaxinvoiceamount", invoice.getBigDecimal("totaloftaxamount"), rowIndex);
            // 计算出本次用款金额(发票含税金额-已使用金额)
            BigDecimal subEntryApplyAmt = NumberHelper.subtract(invoice.getBigDecimal("totaloftaxamount"),
                    invoice.getBigDecimal("totaluseamt"));
            getModel().setValue("applyoftaxamtvo",subEntryApplyAmt, rowIndex);
            applyOfTaxAmount = applyOfTaxAmount.add(subEntryApplyAmt);
            // An invoice already claimed gets isupdateinvoice false and leaves the contract totals
            // as they are, so unclaimSubEntry will not release it later.
            if (invoice.getBoolean("isclaimed")) {
                getModel().setValue("isupdateinvoice", false, rowIndex);
            } else {
                getModel().setValue("isupdateinvoice", true, rowIndex);
                invoice.set("isclaimed", true);
                invoice.set("contract", upContract);
                invoice.set("contpartb", upContract.getDynamicObject("partb").getPkValue());
                invoice.set("project", upCurEntryEntity.getDynamicObject("contpro"));
                invoice.set("connecttype", "contract");
                invoiceTotalOfTaxAmount = invoiceTotalOfTaxAmount
                    .add(invoice.getBigDecimal("totaloftaxamount"));
                invoiceTotalAmount = invoiceTotalAmount.add(invoice.getBigDecimal("totalamount"));
            }
            invArr[index++] = invoice;
        }
        upContract.set("totalinvoiceoftaxamount",invoiceTotalOfTaxAmount);
        upContract.set("totalinvoiceamount",invoiceTotalAmount);
        SaveServiceHelper.update(upContract);
        SaveServiceHelper.save(invArr);
        // The row's tax-inclusive amount is set only when something was picked. Uninvoiced = the
        // new invoiced total − paid.
        if(rows.size() > 0){
            // 重置单据明细行申请含税金额（合同）
            getModel().setValue("applyoftaxamount", applyOfTaxAmount, upCurIndex);
        }
        // 更新合同累计匹配发票含税金额
        getModel().setValue("totalinvoiceoftaxamount", invoiceTotalOfTaxAmount, upCurIndex);
        // 更新合同累计未开票含税金额
        BigDecimal totalRealOfTaxAmount = (BigDecimal) getModel().
                getValue("totalrealoftaxamount", upCurIndex);
        getModel().setValue("totaluninvoicetaxamount", invoiceTotalOfTaxAmount.subtract(totalRealOfTaxAmount), upCurIndex);
        getView().updateView("applyoftaxamount",upCurIndex);
        getView().updateView("totalinvoiceoftaxamount",upCurIndex);
        getView().updateView("totaluninvoicetaxamount",upCurIndex);
        // The flag tells the save branch of afterDoOperation to skip its tip, since this method
        // shows its own.
        getView().getPageCache().put("newEntry", "true");
        getView().invokeOperation(OperationEnum.SAVE.getValue());
        getView().showTipNotification(String.format(ResManager.loadKDString(
                "\u201c\u5408\u540c\u4ed8\u6b3e\u4fe1\u606f\u201d\u4e2d\u5408\u540c\u201c%s\u201d\u7684\u7d2f\u8ba1\u91d1\u989d\u6709\u53d8\u52a8\uff0c\u8bf7\u6ce8\u610f\u8c03\u6574\u201c\u672c\u6b21\u7533\u8bf7\u542b\u7a0e\u91d1\u989d\u201d\u3002",
                "PaymentApplyEditPlugin_32", "pmgt-pmct-formplugin", new Object[0])
            , upContract.getString("billname")));
        getView().invokeOperation("refresh");
    }

    protected void budgetCloseBack(ClosedCallBackEvent closedCallBackEvent) {
    }

    /**
     * Each picked contract adds a contract row in selection order. Setting entrycontract runs its
     * propertyChanged branch, which fills the rest of the row.
     */
    protected void selectContractCloseBack(ClosedCallBackEvent event) {
        ListSelectedRowCollection rows = (ListSelectedRowCollection) event.getReturnData();
        List<Object> selectedIds = new ArrayList<>();
        for (ListSelectedRow row : rows) {
            selectedIds.add(row.getPrimaryKeyValue());
        }
        for (Object pk : selectedIds) {
            int row = this.getModel().createNewEntryRow("entryentity");
            this.getModel().setValue("entrycontract", pk, row);
        }
    }

    /**
     * Appends one split row for each contract budget record of the contract at row addRow, limited
     * to one project set. The set is the row's contpro; without one, the contract's shared
     * projects for multi-part settlement, or the contract's own project. When that set is empty or
     * missing, no project filter is added.
     */
    private void fillSplitEntry(int addRow){
        DynamicObject model = this.getModel().getDataEntity(true);
        DynamicObject addContractRowObj = (DynamicObject) model
        .getDynamicObjectCollection("entryentity").get(addRow);
        DynamicObject entryContract = addContractRowObj.getDynamicObject("entrycontract");
        DynamicObject entryContPro = addContractRowObj.getDynamicObject(
            "contpro");
        DynamicObject contract = BusinessDataServiceHelper.loadSingle(
        entryContract.getPkValue(), "pmct_outcontract");
        if(contract != null){
            QFilter filter = new QFilter("contract", "=", contract.getPkValue());
            if(entryContPro == null){
                boolean multiPartSettlement = contract.getBoolean("multipartsettlement");
                if(multiPartSettlement){
                    Set<Object> proIdSet = ContractHelper.getSharePermPros(this.getView(), contract);
                    if(proIdSet != null && !proIdSet.isEmpty()){
                        filter.and("budgetitem.project", "in", proIdSet);
                    }
                }else{
                    DynamicObject contPro = contract.getDynamicObject("project");
                    if(contPro != null){
                        filter.and("budgetitem.project", "=", contPro.getPkValue());
                    }
                }
            }else{
                filter.and("budgetitem.project", "=", entryContPro.getPkValue());
            }
            DynamicObject[] contractBudgetEntry = BusinessDataServiceHelper
            .load("pmbs_contractbudget", String.join(",", "id", "budgetitem",
            "contractauditamtex", "settleauditamtex", "payapplyauditamtex"), new QFilter[]{filter});
            DynamicObjectCollection paySplitEntry = addContractRowObj
             .getDynamicObjectCollection("payapplysplitentry");
            // Rows are added directly to the data collection, so no change events fire. Sequence
            // numbers start at 1 whatever rows already exist, and updateView shows the result.
            for (int i = 0; i < contractBudgetEntry.length; i++) {
                DynamicObject contractBudget = contractBudgetEntry[i];
                DynamicObject paySplitEntryRowObj = paySplitEntry.addNew();
                // 分录序号：依次递增赋值
                paySplitEntryRowObj.set("seq", i + 1);
                // 赋值“付款申请分摊分录.预算项”：预算项取前一步筛选出的预算项。
                paySplitEntryRowObj.set("bugdetitem", contractBudget.getDynamicObject("budgetitem"));
                // 赋值“付款申请分摊分录.合同金额”：合同金额取前一步筛选出的预算项的累计合同审核金额。
                paySplitEntryRowObj.set("contractamount", contractBudget.getBigDecimal("contractauditamtex"));
                // 赋值“付款申请分摊分录.结算金额”：结算金额取前一步筛选出的预算项的累计结算审核金额。
                paySplitEntryRowObj.set("settledamount", contractBudget.getBigDecimal("settleauditamtex"));
                // 赋值“付款申请分摊分录.已付款”：已付款取前一步筛选出的预算项的累计付款申请单审核金额。
                paySplitEntryRowObj.set("payedamount", contractBudget.getBigDecimal("payapplyauditamtex"));
            }
            this.getView().updateView("payapplysplitentry");
        }
    }

    /**
     * Fills one contract row's totals for the given org, period, contract, project and supplier.
     * It also sets the tax-inclusive amount to settled minus paid, the fund plan amount, the
     * invoiced totals, the end payment rate and the deduction.
     */
    private void setAllAmount(DynamicObject org, DynamicObject period, DynamicObject contract
        , DynamicObject entryContPro, int row, DynamicObject supplier) {
        BigDecimal totalSettleOfTaxAmount;
        BigDecimal totalRealOfTaxAmount;
        boolean multiPartSettlement = contract.getBoolean("multipartsettlement");
        String multiPayType = contract.getString("multipaytype");
        if (multiPartSettlement && StringUtils.equals(multiPayType,"separatepay")){
            MultiSettleAmtService multiSettleAmtService = new MultiSettleAmtService();
            totalSettleOfTaxAmount = multiSettleAmtService.getMultiSettleAmount(org, entryContPro,
                    contract, period, supplier);
            totalRealOfTaxAmount = multiSettleAmtService.getMultiPayAmount(org, entryContPro,
                    contract, period, supplier);
            this.setCellColor("totaloftaxamount", row);
            this.setCellColor("totalinvoiceoftaxamount",row);
            this.setCellColor("totaluninvoicetaxamount",row);
        } else {
            InComeUtils inComeUtils = new InComeUtils();
            totalSettleOfTaxAmount = inComeUtils.
                    totalsettleoftaxamount(contract,period,supplier);
            totalRealOfTaxAmount = inComeUtils.
                    totalrealoftaxamount(contract,period,supplier);
        }
        getModel().setValue("totalsettleoftaxamount", totalSettleOfTaxAmount, row);
        getModel().setValue("totalrealoftaxamount", totalRealOfTaxAmount, row);
        // Unpaid = settled − paid, also used as the new tax-inclusive amount: 1000 settled with
        // 600 paid gives 400. The write fires applyoftaxamoutChanged.
        BigDecimal totalSettleAndUnRealPayAmount = totalSettleOfTaxAmount.subtract(totalRealOfTaxAmount);
        getModel().setValue("totalunpaidoftaxamount", totalSettleAndUnRealPayAmount, row);
        getModel().setValue("applyoftaxamount",totalSettleAndUnRealPayAmount, row);

        MonthlyFundPlanEditService monthlyFundPlanEditService = new MonthlyFundPlanEditService();
        BigDecimal amount = BigDecimal.ZERO;
        // The monthly fund plan for this period and contract supplies the amount when one of its
        // entries matches the contract. That entry's key is set into the header fundplan, and
        // otherwise the amount is zero.
        DynamicObject fundPlanBill = monthlyFundPlanEditService.
                getPeriodFundPlanAmount(period,contract,org,entryContPro);
        if (fundPlanBill != null){
            DynamicObjectCollection entryEntity = fundPlanBill
                    .getDynamicObjectCollection("outcontractplanentity");
            DynamicObject targetEntry = entryEntity.stream()
                    .filter(entry -> StringUtils.equals(contract.getPkValue().toString(),
                            entry.getDynamicObject("outcontract").getPkValue().toString()))
                    .findFirst().orElse(null);
            if(targetEntry != null){
                amount = targetEntry.getBigDecimal("outperiodplanamt");
                this.getModel().setValue("fundplan", targetEntry.getPkValue());
            }
        }
        getModel().setValue("amount", amount, row);

        if(!contract.getBoolean("ismulticontract")){
            getModel().setValue("totaluninvoicetaxamount", contract
                    .getBigDecimal("totalinvoiceoftaxamount").subtract(totalRealOfTaxAmount), row);
            getModel().setValue("totalinvoiceoftaxamount", contract
                    .getBigDecimal("totalinvoiceoftaxamount"), row);
        } else {
            QFilter filter = new QFilter("contract", "=",
                    contract.getPkValue());
            filter.and(new QFilter("billstatus", "=", "C"));
            filter.and(new QFilter("isclaimed", "=", Boolean.TRUE));
            // Multi-party invoice totals are limited to the given supplier only when one is
            // passed.
            if (supplier != null) {
                filter.and(new QFilter("contpartb", "=", supplier.getPkValue()));
            }
            DynamicObject[] invoices= BusinessDataServiceHelper.load("pmct_ininvoice",
                    "contract,contpartb,totaloftaxamount", new QFilter[]{filter});
            BigDecimal invoiceOfTaxAmount = BigDecimal.ZERO;
            if(invoices.length > 0){
                for(DynamicObject inVo : invoices){
                    invoiceOfTaxAmount = invoiceOfTaxAmount.add(
                            inVo.getBigDecimal("totaloftaxamount"));
                }
            }
            getModel().setValue("totaluninvoicetaxamount",
                    invoiceOfTaxAmount.subtract(totalRealOfTaxAmount),
                    row);
            getModel().setValue("totalinvoiceoftaxamount", invoiceOfTaxAmount,
                    row);
        }
        // This paid ÷ settled rate replaces the one applyoftaxamoutChanged computed from incl +
        // paid earlier in this method. With 1000 settled, 600 paid and 400 incl, 100.000000
        // becomes 60.000000. A zero settled total keeps the earlier value.
        if (totalSettleOfTaxAmount.compareTo(BigDecimal.ZERO) != 0){
           getModel().setValue("endpaymentrate", totalRealOfTaxAmount.divide(
                   totalSettleOfTaxAmount, 6, BigDecimal.ROUND_HALF_DOWN)
                   .multiply(BigDecimal.valueOf(100)), row);
        }
        PrePayService prePayService = new PrePayService();
        Object projectId = entryContPro == null ? null : entryContPro.getPkValue();
        DynamicObjectCollection contractEntries = this.getModel()
            .getEntryEntity("entryentity");
        BigDecimal deductibleAmountByContract = prePayService
            .getDeductibleAmountByContract(contract, projectId, org.getPkValue());
        BigDecimal thisDeductionAmountByContract = prePayService
            .getThisDeductionAmountByContract(contract, projectId, contractEntries);
        // Deduction = contract deductible amount − this bill's deductions for the contract. It is
        // written outside init, so thisPrePayDeductionChange recomputes the payable amounts.
        getModel().setValue("thisprepaydeduction",
            deductibleAmountByContract.subtract(thisDeductionAmountByContract), row);
    }

    /**
     * Sends one cell style, grey background and black text, for the given field and row of the
     * contract grid.
     */
    private void setCellColor(String fieldKey, int row){
        AbstractGrid grid = this.getView().getControl("entryentity");
        List<CellStyle> csList = new ArrayList<>();
        CellStyle cs = new CellStyle();
        cs.setBackColor("gray");
        cs.setForeColor("black");
        cs.setFieldKey(fieldKey);
        cs.setRow(row);
        csList.add(cs);
        grid.setCellStyle(csList);
    }

    /**
     * Adds list filters to the F7 lookups registered in registerListener, chosen by field name.
     * Org must be set, since it is read before the branch.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        super.beforeF7Select(event);
        String propertyName = event.getProperty().getName();
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        if (propertyName.equals("invoice")) {
            QFilter filter = new QFilter("org", "=", org.getPkValue());
            ListShowParameter parameter = (ListShowParameter) event.getFormShowParameter();
            parameter.getListFilterParameter().getQFilters().add(filter);
        } else if (StringUtils.equalsIgnoreCase("entrycontract", propertyName)) {
            ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
            ContractHelper.getContractByStatus("pmct_paymentapply", showParameter,
                PayDirectionEnum.OUT.getValue());
        } else if ("contpartb".equals(propertyName)) {
            // Parties come from the current row's contract: party B plus each other party. Without
            // a contract the id list is empty, so the filter is built with an empty list.
            DynamicObject contract = (DynamicObject) this.getModel().getValue("entrycontract",
                    getModel().getEntryCurrentRowIndex("entryentity"));
            List<Object> contPartbs = new ArrayList<>();
            if (contract != null) {
                // 获取乙方
                DynamicObject partb = contract.getDynamicObject("partb");
                // 获取其他方
                DynamicObjectCollection otherPart = contract.getDynamicObjectCollection("otherpart");
                contPartbs.add(partb.getPkValue());
                if (otherPart.size() > 0) {
                    for (DynamicObject other : otherPart) {
                        contPartbs.add(other.getDynamicObject("fbasedataid").getPkValue());
                    }
                }
            }
            QFilter contPartbFilter = new QFilter("id", "in", contPartbs);
            ListShowParameter parameter = (ListShowParameter) event.getFormShowParameter();
            parameter.getListFilterParameter().getQFilters().add(contPartbFilter);
        } else if (StringUtils.equals(propertyName, "bugdetitem")) {
            newSplitEntry(event);
        } else if (StringUtils.equals(propertyName, "contpro")) {

            // Uses the event's own row, limits the list through ContractHelper for that row's
            // contract, and allows a single choice. Without a contract no filter is added.
            DynamicObject contract = (DynamicObject)getModel().getValue("entrycontract",event.getRow());
            if (contract != null) {
                ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
                showParameter.getListFilterParameter().setFilter(ContractHelper.getEntryProFilter(
                        getView().getFormShowParameter().getAppId(),getView().getEntityId(),contract));
                showParameter.setMultiSelect(false);
            }
        } else if (StringUtils.equals(propertyName, "person")) {
            ListShowParameter param = (ListShowParameter) event.getFormShowParameter();
            //F7基础资料字段设置为下拉选择
            param.setF7Style(3);
            List<QFilter> qFilterList = param.getListFilterParameter().getQFilters();
            // The person list is limited by the current user's org range for the header project.
            // Project id 0 is passed when no project is set, and no filter is added when the
            // helper returns null.
            long currUserId = RequestContext.get().getCurrUserId();
            long projectId = 0;
            Object projectObj = this.getModel().getValue("project");
            if(projectObj!=null){
                DynamicObject project = (DynamicObject) projectObj;
                projectId = Long.parseLong(project.getPkValue().toString());
            }
            QFilter qFilter = UserOrgRangeHelper.loadUserOrgRanges(currUserId,projectId);
            if(qFilter!=null){
                qFilterList.add(qFilter);
            }
        }
    }

    /**
     * A click on the contract grid refreshes the deduction button and the clicked row's deduction
     * enable state. Row −1 is replaced by 0, so the first row is used.
     */
    @Override
    public void entryRowClick(RowClickEvent evt) {
        RowClickEventListener.super.entryRowClick(evt);
        Control source = (Control) evt.getSource();
        if (source.getKey().equals("entryentity")) {
            this.setPrePayDeductionButtonEnable();
            // 判断选中的行 修改本次预付款抵扣 如果选中的行支出类型是预付款 则禁用本次预付款抵扣 否则启用
            int row = evt.getRow();
            if(row == -1){
                row = 0;
            }
            this.setEntryPrePayEnable(
                this.getModel().getEntryRowEntity("entryentity", row));
        }
    }

    /**
     * The prepayment deduction button is disabled only when exactly one contract row is selected
     * and the current row, the parent of the split collection, is a prepayment. Otherwise it is
     * enabled.
     */
    private void setPrePayDeductionButtonEnable() {
        // 如果选中行支出类型为预付款, 则不可操作预付款抵扣按钮
        EntryGrid contractEntryGrid = this.getControl("entryentity");
        DynamicObjectCollection payApplySplitEntry = this.getModel().
            getEntryEntity("payapplysplitentry");
        if(payApplySplitEntry != null && payApplySplitEntry.getParent() != null &&
            StringUtils.equals(((DynamicObject) payApplySplitEntry.getParent()).getString("paymenttype"), ContractPayTypeEnum.PREPAYMENT.getValue())
            && contractEntryGrid.getSelectRows().length == 1){
            this.getView().setEnable(false, "prepaydeduction");
        } else {
            this.getView().setEnable(true, "prepaydeduction");
        }
    }

    protected void showOrHidePayApplySplitEntry() {
    }


    /**
     * Sets the split grid's float-bottom deductible total. Prepayment splits are keyed by budget
     * item, so a later row replaces an earlier one for the same item: A 100, A 100 and B 50 give
     * 150. With no split collection, nothing is set.
     */
    private void setDeductibleaMountSum() {
        EntryGrid grid = this.getControl("payapplysplitentry");
        Map<String, String> floatBottomData = new HashMap<>(16);
        // 获取币种
        DynamicObject contCurrency = (DynamicObject)this.getModel().getValue("contcurrency");
        DynamicObjectCollection collection = this.getModel().getEntryEntity("payapplysplitentry");
        if (collection == null){
            return;
        }
        Map<Long, BigDecimal> sumMap = new HashMap<>(16);
        for (DynamicObject dynamicObject : collection) {
            if (dynamicObject.getBoolean("prepaysplit")){
                DynamicObject budgetItem = (DynamicObject)dynamicObject.get("bugdetitem");
                if (budgetItem != null){
                    Long id = Long.parseLong(budgetItem.getPkValue().toString());
                    sumMap.put(id, dynamicObject.getBigDecimal("deductibleamount"));
                }
            }
        }

        BigDecimal sum = Arrays.stream(sumMap.values().toArray(new BigDecimal[]{}))
                .reduce(BigDecimal.ZERO, BigDecimal::add);
        floatBottomData.put("deductibleamount", CurrencyFormatUtil
            .getAfterFormatString(contCurrency, sum));
        grid.setFloatButtomData(floatBottomData);
    }

    /**
     * Bills that are not temp-saved are marked unchanged before closing, so closing them does not
     * report unsaved changes.
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        String billStatus = this.getModel().getDataEntity().getString("billstatus");
        if (!StatusEnum.TEMPSAVE.getValue().equals(billStatus)){
            this.getModel().setDataChanged(false);
        }
    }
}
