/*
 * Backs the edit form of a payment registration bill whose rows each hold one contract's payment
 * figures for a project and period. Rows come from two paths: the autofetch operation sums payment
 * applications with billstatus "C" per contract and supplier, and the selectcontract operation
 * opens a contract list whose closing callback adds rows. Each new row gets accumulated priced,
 * paid and applied tax-inclusive amounts, plus budget split rows built from the contract's budget
 * records. propertyChanged keeps each row's tax-exclusive, tax and tax-inclusive amounts and its
 * payment rates in step, and clears rows when the project or period no longer fits. On save,
 * submit, audit and their reversals the accumulated amounts are reloaded, and contracts whose
 * figures changed are passed through the page cache to afterDoOperation, which also chains save,
 * audit and payconfirm for pushed bills.
 */
package kd.pmgt.pmct.formplugin.register;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.CellStyle;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.SplitContainer;
import kd.bos.form.control.SplitDirection;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.bos.workflow.component.ApprovalRecord;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordGroup;
import kd.pmgt.pmbs.business.helper.ContractHelper;
import kd.pmgt.pmbs.common.enums.BudgetSourceTypeEnum;
import kd.pmgt.pmbs.common.enums.PayDirectionEnum;
import kd.pmgt.pmbs.common.enums.StatusEnum;
import kd.pmgt.pmbs.common.utils.DetailBillUtils;
import kd.pmgt.pmbs.common.utils.EcPeriodUtils;
import kd.pmgt.pmct.business.manage.ContractSelectSupport;
import kd.pmgt.pmct.business.manage.MultiSettleAmtService;
import kd.pmgt.pmct.common.utils.InComeUtils;
import kd.pmgt.pmct.common.utils.WorkflowUtils;
import kd.pmgt.pmct.formplugin.base.AbstractPmctBillPlugin;

public class PaymentRegisterEditPlugin extends AbstractPmctBillPlugin implements BeforeF7SelectListener, RowClickEventListener {

    private static final Log log = LogFactory.getLog(PaymentRegisterEditPlugin.class);

    /**
     * Comma-joined select list "entryentity,entrycontract,applyoftaxamount,contpartb" used when
     * loading pmct_paymentapply in autofetch. mergePaymentApplys reads exactly these fields, so
     * any field it starts to read must be added here too.
     */
    private static String paymentSelector = Stream.of("entryentity",
            "entrycontract", "applyoftaxamount", "contpartb").collect(Collectors.joining(","));

    private static final String CONTCURRENCY = "contcurrency";
    /**
     * Serves both as the confirm-dialog callback id matched in confirmCallBack and as the
     * page-cache key holding the previous contpro primary key as a string, or null when the field
     * was empty before.
     */
    public static final String CONFIRMCALLBACK_CONT_PRO_CHANGE = "contprochange";

    /**
     * New bills default bizdate to now and put the right pane of splitcontainerap in the same flex
     * state that afterBindData uses when there is no approval history.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        getModel().setValue("bizdate", new Date());
        SplitContainer sContainer =  getControl("splitcontainerap");
        sContainer.changeFlexStatus(SplitDirection.right, true);
        // The period is filled only when a current period exists; otherwise it stays empty, and
        // autofetch and selectcontract refuse to run until the user picks one.
        DynamicObject period = EcPeriodUtils.getCurrentPeriod();
        if(period != null){
            getModel().setValue("period", period.getPkValue());
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Passing false keeps the rows that were just bound and only resets panel visibility and
        // the project's must-input flag.
        onChangeSourceType(false);
        SplitContainer sContainer =  getControl("splitcontainerap");
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // Inside the workflow approval page the pane is always set to true, whatever the approval
        // history.
        if ("wf_approvalpage_bac".equals(formShowParameter.getParentFormId())) {
            sContainer.changeFlexStatus(SplitDirection.right, Boolean.TRUE);
        } else {
            DynamicObject bill = this.getModel().getDataEntity();
            // A primary key that renders as "0" skips the workflow lookup, so inProcess stays
            // false and only the approval record data decides the pane state.
            String billPk = ObjectUtils.nullSafeToString(bill.getPkValue());
            boolean inProcess = false;
            if (!"0".equals(billPk)) {
                inProcess = WorkflowServiceHelper.inProcess(billPk);
            }
            ApprovalRecord record = getControl("approvalrecordap");

            List<IApprovalRecordGroup> arData = record.getArData();
            // Any approval record group or a running workflow sets the pane to false; only a bill
            // with neither gets true.
            if ((arData != null && arData.size() > 0) || inProcess) {
                sContainer.changeFlexStatus(SplitDirection.right, Boolean.FALSE);
            } else {
                sContainer.changeFlexStatus(SplitDirection.right, Boolean.TRUE);
            }
        }

        //设置合同分录合同内项目字段是否可编辑
        DynamicObjectCollection entryEntity = getModel().getEntryEntity("entryentity");
        DynamicObject project = (DynamicObject) getModel().getValue("project");
        // Runs on every bind so reopened bills get the same per-row contpro lock that
        // closedCallBack applies when a row is created; the lock depends on the header project and
        // the row's contract.
        for (int i = 0; i < entryEntity.size(); i++) {
            DynamicObject entry = entryEntity.get(i);
            getView().setEnable(ContractHelper.getContractProjectEnable(project, entry.getDynamicObject("entrycontract")), i, "contpro");
        }
    }

    /**
     * With clearData true all entryentity rows are deleted first. Either way advconap is shown,
     * itempanel is hidden and project stops being mandatory; the shown caller passes false.
     */
    private void onChangeSourceType(boolean clearData) {
        if (clearData) {
            getModel().deleteEntryData("entryentity");
        }
        getView().setVisible(Boolean.TRUE, "advconap");
        getView().setVisible(Boolean.FALSE, "itempanel");
        FieldEdit project = (FieldEdit) getControl("project");
        project.setMustInput(false);
    }


    /**
     * Dispatches on the changed field name and reads only the first ChangeData entry. The old
     * value is captured up front so the contpartb branch can restore it. Derived fields are mostly
     * written between beginInit and endInit so they do not re-enter this method, which is why
     * those branches call updateView themselves afterwards.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        Object oldValue = e.getChangeSet()[0].getOldValue();
        String propertyName = e.getProperty().getName();
        // The tax-inclusive amount drives the split. Example with tax rate 13: 113 gives exclusive
        // 113 / 1.13 = 100.000000 and tax 13.000000; with 387 already paid and 1000 priced,
        // endpaymentrate = (113 + 387) / 1000 * 100 = 50.000000.
        if (propertyName.equals("thispaymentoftaxamount")){
            ChangeData changeData = e.getChangeSet()[0];
            int rowIndex = changeData.getRowIndex();
            BigDecimal applyOfTaxAmount = (BigDecimal) changeData.getNewValue();
            BigDecimal totalSettleOfTaxAmount = (BigDecimal) getModel().getValue("totalsettleoftaxamount",rowIndex);
            BigDecimal totalRealOfTaxAmount = (BigDecimal) getModel().getValue("totalrealoftaxamount",rowIndex);
            // The end rate is recomputed only when the priced total is non-zero; otherwise it
            // keeps its previous value instead of dividing by zero.
            if(totalSettleOfTaxAmount.compareTo(BigDecimal.ZERO)!=0){
                // Written outside init mode, so the endpaymentrate branch runs next and recolors
                // the rate cells through updateEndStartRate.
                getModel().setValue("endpaymentrate", applyOfTaxAmount.add(totalRealOfTaxAmount).divide(totalSettleOfTaxAmount, 6, BigDecimal.ROUND_HALF_DOWN).multiply(BigDecimal.valueOf(100L)),rowIndex);
            }

            BigDecimal taxRate = BigDecimal.ZERO;
            DynamicObject rateObj = (DynamicObject) getModel().getValue("taxrate", rowIndex);
            if (rateObj != null) {
                taxRate = rateObj.getBigDecimal("taxrate");
            }
            // The rate is stored as a percentage, so it is divided by 100 first; dividing by 100
            // always terminates, so the unscaled divide cannot throw. The outer divide rounds
            // half-down to 6 decimals.
            BigDecimal paymentamount = applyOfTaxAmount
                    .divide(BigDecimal.ONE.add(taxRate.divide(BigDecimal.valueOf(100L))), 6, BigDecimal.ROUND_HALF_DOWN);
            BigDecimal paymenttaxamount = applyOfTaxAmount.subtract(paymentamount);

            // Init mode keeps the exclusive and tax fields from triggering their own branches,
            // which would recompute the inclusive amount again and chain back here.
            getModel().beginInit();
            getModel().setValue("thispaymentamount", paymentamount, rowIndex);
            getModel().setValue("thispaymenttaxamount", paymenttaxamount, rowIndex);
            getModel().endInit();
            getView().updateView("thispaymentamount", rowIndex);
            getView().updateView("thispaymenttaxamount", rowIndex);
        }else if (propertyName.equals("project")) {
            DynamicObject project = (DynamicObject) e.getChangeSet()[0].getNewValue();
            if (project == null) {
                return;
            }
            Set<Object> projectSet = new HashSet<>();
            DynamicObjectCollection entry = getModel().getEntryEntity("entryentity");
            for (int i = 0; i < entry.size(); i++) {
                DynamicObject entryObject = entry.get(i);
                if (entryObject != null) {
                    DynamicObject contract = entryObject.getDynamicObject("entrycontract");
                    if (contract != null) {
                        DynamicObject contractProject = contract.getDynamicObject("project");
                        //合同存在项目为空的情况，项目为必录校验之一，不考虑数据错乱，直接清空合同分录
                        if (contractProject == null) {
                            // A single contract without a project clears every row at once and
                            // stops the scan.
                            getModel().deleteEntryData("entryentity");// 清空分录数据
                            return;
                        }
                        projectSet.add(contractProject.getPkValue());
                    }
                }
            }
            projectSet.add(project.getPkValue());
            if (projectSet.size() > 1) {
                getModel().deleteEntryData("entryentity");// 清空分录数据
            }
        } else if (propertyName.equals("period")) {
            // Every period change deletes all rows, because their accumulated amounts were
            // computed for the previous period.
            getModel().deleteEntryData("entryentity");// 清空分录数据
        } else if (StringUtils.equals(propertyName, "startpaymentrate")) {
            ChangeData changeData = e.getChangeSet()[0];
            int rowIndex = changeData.getRowIndex();
            BigDecimal startReceiptRate = (BigDecimal) changeData.getNewValue();
            BigDecimal endReceiptRate = (BigDecimal) this.getModel().getValue("endpaymentrate");
            updateEndStartRate(startReceiptRate, endReceiptRate,rowIndex);
        } else if (StringUtils.equals(propertyName, "endpaymentrate")) {
            ChangeData changeData = e.getChangeSet()[0];
            int rowIndex = changeData.getRowIndex();
            BigDecimal endReceiptRate = (BigDecimal) changeData.getNewValue();
            BigDecimal startReceiptRate = (BigDecimal) this.getModel().getValue("startpaymentrate");
            updateEndStartRate(startReceiptRate, endReceiptRate,rowIndex);
        } else if (StringUtils.equals(propertyName, "thispaymentamount")) {
            ChangeData changeData = e.getChangeSet()[0];
            int rowIndex = changeData.getRowIndex();
            BigDecimal paymentamount = (BigDecimal) changeData.getNewValue();
            // 取税率
            BigDecimal taxRate = BigDecimal.ZERO;
            DynamicObject rateObj = (DynamicObject) getModel().getValue("taxrate", rowIndex);
            if (rateObj != null) {
                taxRate = rateObj.getBigDecimal("taxrate");
            }
            // 计算税额
            BigDecimal paymenttaxamount = paymentamount.multiply(taxRate.divide(BigDecimal.valueOf(100L)));
            // 更新表体
            BigDecimal paymentoftaxamount = paymentamount.add(paymenttaxamount);
            getModel().beginInit();
            getModel().setValue("thispaymentoftaxamount", paymentoftaxamount, rowIndex);
            getModel().setValue("thispaymenttaxamount", paymenttaxamount, rowIndex);
            getModel().endInit();
            BigDecimal totalSettleOfTaxAmount = (BigDecimal) getModel().getValue("totalsettleoftaxamount",rowIndex);
            BigDecimal totalRealOfTaxAmount = (BigDecimal) getModel().getValue("totalrealoftaxamount",rowIndex);
            // The inclusive amount is read back after the init-mode write so the end rate uses the
            // value just computed.
            BigDecimal applyOfTaxAmount = (BigDecimal) getModel().getValue("thispaymentoftaxamount",rowIndex);
            if(totalSettleOfTaxAmount.compareTo(BigDecimal.ZERO)!=0){
                getModel().setValue("endpaymentrate", applyOfTaxAmount.add(totalRealOfTaxAmount).divide(totalSettleOfTaxAmount, 6, BigDecimal.ROUND_HALF_DOWN).multiply(BigDecimal.valueOf(100L)),rowIndex);
            }
            getView().updateView("thispaymentoftaxamount", rowIndex);
            getView().updateView("thispaymenttaxamount", rowIndex);
            getView().updateView("endpaymentrate", rowIndex);
        } else if (StringUtils.equals(propertyName, "thispaymenttaxamount")) {
            ChangeData changeData = e.getChangeSet()[0];
            int rowIndex = changeData.getRowIndex();
            BigDecimal applyOfTaxAmount = (BigDecimal) getModel().getValue("thispaymentoftaxamount", rowIndex);
            BigDecimal taxAmount = (BigDecimal) getModel().getValue("thispaymenttaxamount", rowIndex);
            getModel().beginInit();
            getModel().setValue("thispaymentamount", applyOfTaxAmount.subtract(taxAmount), rowIndex);
            getModel().endInit();
            getView().updateView("thispaymentamount", rowIndex);
            BigDecimal totalSettleOfTaxAmount = (BigDecimal) getModel().getValue("totalsettleoftaxamount", rowIndex);
            BigDecimal totalRealOfTaxAmount = (BigDecimal) getModel().getValue("totalrealoftaxamount", rowIndex);
            if(totalSettleOfTaxAmount.compareTo(BigDecimal.ZERO)!=0){
                getModel().setValue("endpaymentrate", applyOfTaxAmount.add(totalRealOfTaxAmount).divide(totalSettleOfTaxAmount, 6, BigDecimal.ROUND_HALF_DOWN).multiply(BigDecimal.valueOf(100L)),rowIndex);
            }
            getView().updateView("thispaymentoftaxamount", rowIndex);
            getView().updateView("thispaymenttaxamount", rowIndex);
            getView().updateView("endpaymentrate", rowIndex);
        } else if (StringUtils.equals(propertyName, "taxrate")) {
            /*
             税率变动公式：
                本次申请含税金额=本次申请金额*（1+税率）
                本次申请金额=本次申请含税金额/(1+税率)
             1.本次申请含税金额有值，需要用本次申请含税金额除以改后的税率；
			 2.仅当本次申请含税金额为0，才能用本次申请金额乘以改后的税率。
             */
            ChangeData changeData = e.getChangeSet()[0];
            // The row's new tax rate is read from the model rather than from the change set; a
            // cleared rate counts as zero.
            int rowIndex = changeData.getRowIndex();
            // 计算基础值
            BigDecimal taxRate = BigDecimal.ZERO;
            DynamicObject rateObj = (DynamicObject) getModel().getValue("taxrate", rowIndex);
            if (rateObj != null) {
                taxRate = rateObj.getBigDecimal("taxrate");
            }
            BigDecimal applyOfTaxAmount = (BigDecimal) getModel().getValue("thispaymentoftaxamount", rowIndex);
            BigDecimal applyAmount = (BigDecimal) getModel().getValue("thispaymentamount", rowIndex);
            // A non-zero inclusive amount wins. This write is outside init mode, so the
            // thispaymentamount branch then re-derives tax and inclusive from the 6-decimal
            // exclusive result. Example: 113 with the rate changed to 9 gives 113 / 1.09 =
            // 103.669725.
            if (applyOfTaxAmount!= null && applyOfTaxAmount.compareTo(BigDecimal.ZERO )!= 0) {
                getModel().setValue("thispaymentamount", applyOfTaxAmount
                        .divide(BigDecimal.ONE.add(taxRate.divide(BigDecimal.valueOf(100L))), 6, BigDecimal.ROUND_HALF_DOWN));
            }else if (applyAmount!= null && applyAmount.compareTo(BigDecimal.ZERO )!= 0) {
                getModel().setValue("thispaymentoftaxamount", applyAmount
                        .multiply(BigDecimal.ONE.add(taxRate.divide(BigDecimal.valueOf(100L)))));
            }
        }else if (StringUtils.equals(propertyName, "contpartb")) {
            ChangeData changeData = e.getChangeSet()[0];
            DynamicObject contPartB = (DynamicObject) changeData.getNewValue();
            int rowIndex = changeData.getRowIndex();
            // The supplier cannot be cleared: the old value captured at the top is written back in
            // init mode so no further branch runs, and the view is refreshed.
            if (contPartB == null) {
                getView().showTipNotification(ResManager.loadKDString("该字段为必填字段，不能清空。", "PaymentRegisterEditPlugin_9", "pmgt-pmct-formplugin"));
                getModel().beginInit();
                getModel().setValue("contpartb", oldValue, rowIndex);
                getModel().endInit();
                getView().updateView("contpartb", rowIndex);
                return;
            }
            DynamicObject org = (DynamicObject) this.getModel().getValue("org");
            DynamicObject contract = (DynamicObject) this.getModel().getValue("entrycontract", rowIndex);
            DynamicObject entryContPro = (DynamicObject) this.getModel().getValue("contpro", rowIndex);
            DynamicObject supplier = (DynamicObject) this.getModel().getValue("contpartb", rowIndex);
            DynamicObject period = (DynamicObject) this.getModel().getValue("period");
            // The accumulated amounts depend on the supplier, so they are reloaded for the row's
            // contract, contract project and period before the bank fields are refilled.
            setAllAmount(org, period, contract, entryContPro, rowIndex, supplier);
            //银行帐号、银行名称与承包方对应
            changeBankInfo(contPartB, rowIndex);
        } else if (StringUtils.equals(propertyName, "bankaccount")) {
            ChangeData changeData = e.getChangeSet()[0];
            int rowIndex = changeData.getRowIndex();
            String newBankAccount = (String) e.getChangeSet()[0].getNewValue();
            // An emptied account also clears the bank name, and the account itself is stored as
            // null.
            if (StringUtils.isEmpty(newBankAccount)) {
                this.getModel().setValue("bankname", null, rowIndex);
                this.getModel().setValue("bankaccount", null, rowIndex);
            }
        } else if (StringUtils.equals(propertyName, "budgetitem")) {
            DynamicObject budgetItemObject = (DynamicObject) e.getChangeSet()[0].getNewValue();
            if (budgetItemObject == null) {
                return;
            }
            int entryCurrentRowIndex = getModel().getEntryCurrentRowIndex("entryentity");
            DynamicObject entryContract = getModel().getDataEntity(true).getDynamicObjectCollection("entryentity").get(entryCurrentRowIndex).getDynamicObject("entrycontract");
            DynamicObject contCurrency = getModel().getDataEntity(true).getDynamicObjectCollection("entryentity").get(entryCurrentRowIndex).getDynamicObject("contcurrency");
            //查找合同预算信息的值对应字段带出对应本次预算指标的信息
            QFilter contFilter = new QFilter("contract", "=", entryContract.getPkValue());
            QFilter budgetFilter = new QFilter("budgetitem", "=", budgetItemObject.getPkValue());
            contFilter.and(budgetFilter);
            // Only the contract budget record matching both the contract and the chosen budget
            // item is used; with several matches the first wins, and with none the three amounts
            // are cleared.
            DynamicObject[] contractBudgetEntry = BusinessDataServiceHelper.load("pmbs_contractbudget", String.join(",",
                    "id", "budgetitem", "contractauditamtex", "settleauditamtex", "actualauditamtex"), new QFilter[]{contFilter});
            int rowIndex = e.getChangeSet()[0].getRowIndex();
            getModel().setValue("subcurrency", contCurrency, rowIndex);
            if (contractBudgetEntry.length > 0) {
                getModel().setValue("contractamount", contractBudgetEntry[0].getBigDecimal("contractauditamtex"), rowIndex);
                getModel().setValue("settleamount", contractBudgetEntry[0].getBigDecimal("settleauditamtex"), rowIndex);
                getModel().setValue("actualpayamt", contractBudgetEntry[0].getBigDecimal("actualauditamtex"), rowIndex);
            } else {
                getModel().setValue("contractamount", null, rowIndex);
                getModel().setValue("settleamount", null, rowIndex);
                getModel().setValue("actualpayamt", null, rowIndex);
            }
        } else if (StringUtils.equals(propertyName, "contpro")) {
            getPageCache().put(CONFIRMCALLBACK_CONT_PRO_CHANGE, oldValue == null ? null : String.valueOf(((DynamicObject) oldValue).getPkValue()));

            getView().showConfirm(ResManager.loadKDString("切换或清除项目将删除现有项目的“付款分摊”信息，是否继续？", "PaymentRegisterEditPlugin_12",
                    "pmgt-pmct-formplugin"), MessageBoxOptions.OKCancel, new ConfirmCallBackListener(CONFIRMCALLBACK_CONT_PRO_CHANGE, this));
        } else if (StringUtils.equals(propertyName, "payitem")) {
            ChangeData changeData = e.getChangeSet()[0];
            int rowIndex = changeData.getRowIndex();
            // 若“付款事项”被清空则“付款类型”字段同步被清空，若选择带出“付款事项”关联的“付款类型”。
            if (changeData.getNewValue() != null) {
                getModel().setValue("paymenttype", ((DynamicObject) changeData.getNewValue()).getString("paytype"), rowIndex);
            } else {
                getModel().setValue("paymenttype", null, rowIndex);
            }

            getModel().beginInit();
            // 付款事项赋值，付款申请单清空
            getModel().setValue("payapplyno", null, rowIndex);
            getModel().endInit();
            getView().updateView("payapplyno", rowIndex);
        } else if (StringUtils.equals(propertyName, "payapplyno")) {
            ChangeData changeData = e.getChangeSet()[0];
            int rowIndex = changeData.getRowIndex();
            getModel().beginInit();
            // 付款申请单赋值，付款事项，付款类型同步赋值，若清空则同步清空
            if (changeData.getNewValue() != null) {
                getModel().setValue("payitem", ((DynamicObject) changeData.getNewValue()).getDynamicObject("payitem"), rowIndex);
                getModel().setValue("paymenttype", ((DynamicObject) changeData.getNewValue()).getString("paymenttype"), rowIndex);
            } else {
                getModel().setValue("payitem", null, rowIndex);
                getModel().setValue("paymenttype", null, rowIndex);
            }

            getModel().endInit();
            getView().updateView("payitem", rowIndex);
            getView().updateView("paymenttype", rowIndex);
        }
    }

    /**
     * Handles the answer to the contpro dialog for the currently selected contract row. Only a Yes
     * result keeps the new value: the row's amounts are recomputed for it, and its split rows are
     * deleted and rebuilt. Any other result restores the cached key.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String message = messageBoxClosedEvent.getCallBackId();
        if (message.equals(CONFIRMCALLBACK_CONT_PRO_CHANGE)) {
            int row = this.getModel().getEntryCurrentRowIndex("entryentity");
            if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                DynamicObject period = (DynamicObject) this.getModel().getValue("period");
                DynamicObject org = (DynamicObject) this.getModel().getValue("org");

                DynamicObject contract = this.getModel().getEntryRowEntity("entryentity", row).getDynamicObject("entrycontract");
                // The full pmct_outcontract record is loaded so setAllAmount can read
                // multipartsettlement and multipaytype.
                contract = BusinessDataServiceHelper.loadSingle(contract.getPkValue(), "pmct_outcontract");
                DynamicObject entryConPro = this.getModel().getEntryRowEntity("entryentity", row).getDynamicObject("contpro");
                DynamicObject supplier = this.getModel().getEntryRowEntity("entryentity", row).getDynamicObject("contpartb");
                setAllAmount(org, period, contract, entryConPro, row, supplier);
                // fillSplitEntry only appends, so the existing split rows must be removed first or
                // the budget items would appear twice.
                this.getModel().deleteEntryData("subentryentity");
                this.fillSplitEntry(row);
            } else {
                String contPro = this.getPageCache().get(CONFIRMCALLBACK_CONT_PRO_CHANGE);
                getModel().beginInit();
                // The cached string is parsed back to a long key, and a null cache value puts back
                // an empty project. Init mode keeps the restore from reopening the dialog.
                getModel().setValue("contpro", contPro == null ? null : Long.parseLong(contPro), row);
                getModel().endInit();
                getView().updateView("contpro", row);
            }
        }
    }

    /**
     * Adds this plugin as the F7 filter listener for contract, supplier, payment item, budget
     * item, contract project and payment application. For contract, budget item and payment
     * application it replaces the default detail view with opening the related bill. Only
     * entrycontract and payapplyno are null-checked; the other controls are expected to exist on
     * the form.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 合同
        BasedataEdit contract = getView().getControl("entrycontract");
        if (contract != null) {
            // 加载合同过滤条件
            contract.addBeforeF7SelectListener(this);
            contract.addBeforeF7ViewDetailListener(beforeF7ViewDetailEvent -> {
                // Cancelling the default detail view and opening the contract bill instead shows
                // the full pmct_outcontract form.
                beforeF7ViewDetailEvent.setCancel(true);
                this.getView().showForm(DetailBillUtils.viewDetail("pmct_outcontract", beforeF7ViewDetailEvent.getPkId()));
            });
        }
        // 承包方
        BasedataEdit contPartb = getView().getControl("contpartb");
        contPartb.addBeforeF7SelectListener(this);
        // 付款事项
        BasedataEdit payItem = getView().getControl("payitem");
        payItem.addBeforeF7SelectListener(this);
        // 预算事项
        BasedataEdit budgetItem = getView().getControl("budgetitem");
        budgetItem.addBeforeF7SelectListener(this);
        budgetItem.addBeforeF7ViewDetailListener(beforeF7ViewDetailEvent -> {
            beforeF7ViewDetailEvent.setCancel(true);
            this.getView().showForm(DetailBillUtils.viewDetail("pmas_projectbudget", beforeF7ViewDetailEvent.getPkId()));
        });

        EntryGrid entryGrid = getView().getControl("entryentity");
        entryGrid.addRowClickListener(this);
        // 合同内项目
        BasedataEdit entryPro = getView().getControl("contpro");
        entryPro.addBeforeF7SelectListener(this);
        // 付款申请
        BasedataEdit payApplyNo = getView().getControl("payapplyno");
        if(payApplyNo != null){
            payApplyNo.addBeforeF7SelectListener(this);
            payApplyNo.addBeforeF7ViewDetailListener(beforeF7ViewDetailEvent -> {
                beforeF7ViewDetailEvent.setCancel(true);
                // The picked key is a row id inside pmct_paymentapply, so the detail lookup goes
                // through "entryentity.id" rather than the bill id.
                this.getView().showForm(DetailBillUtils.viewDetail("pmct_paymentapply", "entryentity.id",beforeF7ViewDetailEvent.getPkId()));
            });
        }

    }

    /**
     * Required by RowClickEventListener, which is registered on entryentity above; a row click
     * does nothing here.
     */
    @Override
    public void entryRowClick(RowClickEvent evt) {}

    protected void showOrHidePaySplitEntry() {}

    /**
     * Dispatches on the operation key. Where a precondition fails, the operation is cancelled
     * before it runs.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate =  (FormOperate)args.getSource();
        String key = operate.getOperateKey();
        IDataModel model = this.getModel();
        switch (key) {
            // Both project and period are required; a missing one shows a tip and cancels the
            // operation.
            case "autofetch": {
                DynamicObject project = (DynamicObject) model.getValue("project");
                DynamicObject period = (DynamicObject) model.getValue("period");
                if (project == null) {
                    getView().showTipNotification(ResManager.loadKDString("请选择项目。", "PaymentRegisterEditPlugin_13",
                            "pmgt-pmct-formplugin"));
                    args.setCancel(true);
                    break;
                }
                if (period == null) {
                    getView().showTipNotification(ResManager.loadKDString("请选择期间。", "PaymentRegisterEditPlugin_2",
                            "pmgt-pmct-formplugin"));
                    args.setCancel(true);
                    break;
                }
                QFilter projectFilter = new QFilter("project", "=", project.getPkValue());
                QFilter periodFilter = new QFilter("period", "=", period.getPkValue());
                // The same three filters (project, period, billstatus "C") are applied to both the
                // multi-contract payment applications and the single-contract applications.
                QFilter billStatusFilter = new QFilter("billstatus", "=", "C");
                QFilter[] paymentFilters = new QFilter[]{projectFilter, periodFilter, billStatusFilter};
                DynamicObject[] paymentApplys = BusinessDataServiceHelper.load("pmct_paymentapply", paymentSelector, paymentFilters);
                DynamicObject[] singleApplymentPays = BusinessDataServiceHelper.load("pmct_applymentpay", "contract,supplier,paydetailentry.curpayamtoftax", paymentFilters);
                // With nothing to fetch, the existing rows are kept and a tip is shown; the method
                // returns without cancelling the operation.
                if (paymentApplys.length < 1 && singleApplymentPays.length < 1) {
                    getView().showTipNotification(ResManager.loadKDString("请添加该期间的付款申请单或付款申请（单合同）。",
                            "PaymentRegisterEditPlugin_14", "pmgt-pmct-formplugin"));
                    return;
                }
                // contract, applyAmount
                HashMap<Object, DynamicObject> contractMap = new HashMap<>();
                HashMap<Object, BigDecimal> sumApplyamountMap = new HashMap<>();
                mergePaymentApplys(paymentApplys, contractMap, sumApplyamountMap);
                mergeSingleApplymentPays(singleApplymentPays, contractMap, sumApplyamountMap);

                // Existing rows are replaced only after it is known that there is something to
                // fetch.
                model.deleteEntryData("entryentity");
                InComeUtils inComeUtils = new InComeUtils();
                HashMap<Object, BigDecimal> finalSumApplyamountMap = sumApplyamountMap;
                contractMap.forEach((pk, contract) -> {
                    int row = model.createNewEntryRow("entryentity");
                    model.setValue("entrycontract", contract.getPkValue(), row);
                    model.setValue("contcurrency", contract.getDynamicObject("currency").getPkValue(), row);
                    // Set in init, as the income register does, so the contpro confirm does not fire.
                    model.beginInit();
                    model.setValue("contpro", project, row);
                    model.endInit();
                    BigDecimal contTaxRate;
                    // Multi-rate contracts carry an average rate in lstavgtaxrate; the others read
                    // the rate from the lsttaxrate base data.
                    if (contract.getBoolean("ismultirate")) {
                        contTaxRate = contract.getBigDecimal("lstavgtaxrate");
                    } else {
                        contTaxRate = contract.getDynamicObject("lsttaxrate").getBigDecimal("taxrate");
                    }
                    model.setValue("conttaxrate", contTaxRate, row);
                    model.setValue("totaloftaxamount", contract.get("totaloftaxamount"), row);
                    // 合同期间已定价的累计含税金额
                    BigDecimal totalsettleoftaxamount = inComeUtils.totalsettleoftaxamount(contract, period, contract.getDynamicObject("partb"));
                    //当月付款分摊单累计已收的金额
                    BigDecimal totalrealoftaxamount = inComeUtils.totalrealoftaxamount(contract, period, contract.getDynamicObject("partb"));
                    model.setValue("totalsettleoftaxamount", totalsettleoftaxamount, row);
                    model.setValue("totalrealoftaxamount", totalrealoftaxamount, row);
                    // Unpaid is priced minus paid. Example: 1000 priced and 250 paid gives 750.
                    model.setValue("totalunpaidoftaxamount", totalsettleoftaxamount.subtract(totalrealoftaxamount), row);

                    //获取付款申请单总的本次申请含税金额
                    Object partbPk = contract.getDynamicObject("partb").getPkValue();
                    // The lookup always uses the contract's own partb, so sums that the merge
                    // methods stored under another supplier key are not shown; a missing key
                    // writes null.
                    Object pkValue = contract.getPkValue().toString()+partbPk;
                    model.setValue("preapplyoftaxamtsum", finalSumApplyamountMap.get(pkValue), row);
                    model.setValue("controlrate", contract.getBigDecimal("payrate"), row);

                    boolean multiPartSettlement = contract.getBoolean("multipartsettlement"); //是否含有多方结算
                    String multiPayType = contract.getString("multipaytype");
                    // Only multi-party contracts that pay each party separately get gray total and
                    // unpaid cells.
                    if (multiPartSettlement && StringUtils.equals(multiPayType, "separatepay")) {
                        setCellColor("totaloftaxamount", row);
                        setCellColor("totalunpaidoftaxamount", row);
                    }

                    // 起始付款比例：累计已付含税金额/累计定价含税金额
                    if (totalsettleoftaxamount.compareTo(BigDecimal.ZERO) != 0) {
                        // Start rate = paid / priced * 100, rounded half-even to 5 decimals before
                        // scaling. Example: 250 / 1000 gives 0.25000, which becomes 25.00000.
                        model.setValue("startpaymentrate", totalrealoftaxamount.divide(totalsettleoftaxamount, 5, BigDecimal.ROUND_HALF_EVEN).multiply(BigDecimal.valueOf(100L)), row);
                    }

                    // Runs after contpro is set, because the split rows are filtered by the row's
                    // contract project.
                    fillSplitEntry(row);
                });

                break;
            }
            // A period is required. The contract list opens in multi-select mode, filtered by
            // ContractSelectSupport for outgoing contracts of the current org and project. The
            // chosen rows come back in closedCallBack under the action id "pmct_outcontract".
            case "selectcontract": {
                DynamicObject period = (DynamicObject) model.getValue("period");
                DynamicObject org = (DynamicObject) model.getValue("org");
                if (period == null) {
                    getView().showTipNotification(ResManager.loadKDString("请选择期间。", "PaymentRegisterEditPlugin_2",
                            "pmgt-pmct-formplugin"));
                    args.setCancel(true);
                    break;
                }
                DynamicObject project = (DynamicObject) model.getValue("project");
                ListShowParameter parameter = ShowFormHelper.createShowListForm("pmct_contractf7", true, 2);
                parameter.setShowUsed(true);
                parameter.setShowApproved(true);
                // The org key is parsed to a long and passed as a one-element org list.
                long pkValue = Long.parseLong(org.getPkValue().toString());
                List<Long> orgs = new ArrayList<>();
                orgs.add(pkValue);
                ContractSelectSupport contractSelectSupport = new ContractSelectSupport();
                // 获取合同列表过滤参数
                QFilter contractFilter = contractSelectSupport.getContractFilter(this.getView().getEntityId(), key, PayDirectionEnum.OUT, orgs, project);
                parameter.getListFilterParameter().getQFilters().add(contractFilter);
                CloseCallBack callBack = new CloseCallBack(this, "pmct_outcontract");
                parameter.setCloseCallBack(callBack);
                this.getView().showForm(parameter);
                break;
            }
            // Reloads the approval record through WorkflowUtils, then applies the same pane rule
            // as afterBindData, this time without the unsaved-key check.
            case "refresh": {
                ApprovalRecord record = getControl("approvalrecordap");
                DynamicObject dynamicObject = model.getDataEntity();
                WorkflowUtils workflowUtils = new WorkflowUtils();
                workflowUtils.setWorkflow(dynamicObject, record);

                SplitContainer sContainer = this.getControl("splitcontainerap");
                boolean inProcess = WorkflowServiceHelper.inProcess(ObjectUtils.nullSafeToString(dynamicObject.getPkValue()));
                List<IApprovalRecordGroup> arData = record.getArData();
                if ((arData != null && arData.size() > 0) || inProcess) {
                    sContainer.changeFlexStatus(SplitDirection.right, Boolean.FALSE);
                } else {
                    sContainer.changeFlexStatus(SplitDirection.right, Boolean.TRUE);
                }
                break;
            }
            // Before these operations, each row's accumulated amounts are recomputed from the
            // freshly loaded contract, using the same two sources as setAllAmount. Rows whose
            // total, priced, paid or applied amount differed are flagged. Unpaid is always
            // rewritten but never flags the row.
            case "save":
            case "submit":
            case "unsubmit":
            case "audit":
            case "unaudit": {
                //保存时将单据体合同含税金额字段重新赋值--多方结算对应多条记录，过滤加上乙方，取对应的金额
                DynamicObjectCollection contractPayCollection = this.getModel().getEntryEntity("entryentity");
                DynamicObject org = (DynamicObject) this.getModel().getValue("org");
                DynamicObject period = (DynamicObject) model.getValue("period");
                // Stays empty when no row changed, which afterDoOperation reads as no notice.
                String contractName = "";
                if (contractPayCollection.size() > 0) {
                    InComeUtils inComeUtils = new InComeUtils();
                    for (DynamicObject contractPay : contractPayCollection) {
                        //获取每个合同分录标记值，若有更改则为true，合同名称显示
                        boolean flag = false;
                        DynamicObject contract = contractPay.getDynamicObject("entrycontract");
                        DynamicObject entryPro = contractPay.getDynamicObject("contpro");
                        DynamicObject supplier = contractPay.getDynamicObject("contpartb");
                        if (contract != null) {
                            contract = BusinessDataServiceHelper.loadSingle(contract.getPkValue(), EntityMetadataCache.getDataEntityType("pmct_outcontract"));
                            //含税合同金额
                            if (contractPay.getBigDecimal("totaloftaxamount").compareTo(contract.getBigDecimal("totaloftaxamount")) != 0) {
                                flag = true;
                                contractPay.set("totaloftaxamount", contract.getBigDecimal("totaloftaxamount"));
                            }
                            BigDecimal totalSettleOfTaxAmount,totalRealOfTaxAmount,totalPayApplyOfTaxAmount;
                            boolean multiPartSettlement = contract.getBoolean("multipartsettlement"); // 是否含有多方结算
                            String multiPayType = contract.getString("multipaytype"); // 付款方式
                            // Multi-party separate payment queries MultiSettleAmtService with org,
                            // contract project and supplier; other contracts go through
                            // InComeUtils by contract, period and supplier.
                            if (multiPartSettlement && StringUtils.equals(multiPayType, "separatepay")) {
                                MultiSettleAmtService multiSettleAmtService = new MultiSettleAmtService();
                                //多方结算
                                //累计定价含税金额
                                totalSettleOfTaxAmount = multiSettleAmtService.getMultiSettleAmount(org, entryPro, contract, period, supplier);
                                //当月累计已付的含税金额
                                totalRealOfTaxAmount = multiSettleAmtService.getMultiPayAmount(org, entryPro, contract, period, supplier);
                                totalPayApplyOfTaxAmount = multiSettleAmtService.getMultiPayApplyAmount(org, entryPro, contract, period, supplier);
                            } else {
                                // 合同期间已定价的累计含税金额
                                totalSettleOfTaxAmount = inComeUtils.totalsettleoftaxamount(contract, period, supplier);
                                //当月付款分摊单累计已收的金额
                                totalRealOfTaxAmount = inComeUtils.totalrealoftaxamount(contract, period, supplier);
                                totalPayApplyOfTaxAmount = inComeUtils.totalApplyOfTaxAmount(contract, period, supplier);
                            }
                            //累计定价含税金额
                            if(contractPay.getBigDecimal("totalsettleoftaxamount").compareTo(totalSettleOfTaxAmount) != 0) {
                                flag = true;
                                contractPay.set("totalsettleoftaxamount", totalSettleOfTaxAmount);
                            }
                            //当月累计已付的含税金额
                            if(contractPay.getBigDecimal("totalrealoftaxamount").compareTo(totalRealOfTaxAmount) != 0){
                                flag = true;
                                contractPay.set("totalrealoftaxamount", totalRealOfTaxAmount);
                            }
                            //累计申请含税金额
                            if(contractPay.getBigDecimal("preapplyoftaxamtsum").compareTo(totalPayApplyOfTaxAmount) != 0){
                                flag = true;
                                contractPay.set("preapplyoftaxamtsum", totalPayApplyOfTaxAmount);
                            }
                            //累计未付含税金额
                            contractPay.set("totalunpaidoftaxamount", totalSettleOfTaxAmount.subtract(totalRealOfTaxAmount));
                        }
                        if (flag) {
                            if (StringUtils.isNotEmpty(contractName)) {
                                // Names of flagged contracts are comma-joined. Example: A then B
                                // changed gives "A,B".
                                contractName = contractName + "," + contract.getString("billname");
                            } else {
                                contractName = contractName + contract.getString("billname");
                            }
                        }
                    }
                    //赋值后更新单据体
                    this.getModel().updateEntryCache(contractPayCollection);
                    //给提示contractName字段置上合同名称，
                    this.getView().getPageCache().put("contractName", contractName);
                }
                break;
            }
            case "newsplitentry":
                // A new split row needs exactly one selected contract row; zero or several
                // selected rows cancel the operation.
                EntryGrid grid = this.getView().getControl("entryentity");
                int[] rows = grid.getEntryState().getSelectedRows();
                if (rows.length != 1) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择一条合同付款信息记录。",
                            "PaymentRegisterEditPlugin_15", "pmgt-pmct-formplugin"));
                    args.setCancel(true);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Reads and clears the changed-contract names. For a bill not pushed, a non-empty list
     * refreshes the rows and shows a notice naming the contracts. The pushed flag is cast straight
     * to boolean, so the field must hold a value.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        FormOperate operate =  (FormOperate)args.getSource();
        String key = operate.getOperateKey();

        if ("save".equals(key) || "submit".equals(key) || "audit".equals(key)) {
            String contractName = this.getView().getPageCache().get("contractName");
            this.getView().getPageCache().remove("contractName");
            boolean isPush = (boolean) this.getModel().getValue("pushed");
            if (StringUtils.isNotEmpty(contractName) && !isPush) {
                this.getView().updateView("entryentity");
                this.getView().showTipNotification(String.format(ResManager.loadKDString("“付款信息”中合同“%s”的累计金额有变动，请注意调整“本次实付含税总金额”。",
                        "PaymentRegisterEditPlugin_16", "pmgt-pmct-formplugin"), contractName));
            }
            // Pushed bills are chained: a successful save invokes audit, and a failed save or
            // failed audit sets billstatus back to temporary save. Successful results hide the
            // platform message, and a successful audit shows its own confirmation instead.
            if (isPush) {
                if ("save".equals(key)) {
                    if (args.getOperationResult().isSuccess()) {
                        this.getView().invokeOperation("audit");
                    } else {
                        this.getModel().setValue("billstatus", StatusEnum.TEMPSAVE.getValue());
                    }
                }
                if ("audit".equals(key)) {
                    if (!args.getOperationResult().isSuccess()) {
                        this.getModel().setValue("billstatus", StatusEnum.TEMPSAVE.getValue());
                    } else {
                        this.getView().showSuccessNotification(ResManager.loadKDString("确认付款成功。",
                                "PaymentRegisterEditPlugin_17", "pmgt-pmct-formplugin"));
                    }
                }
                if (args.getOperationResult().isSuccess()) {
                    args.getOperationResult().setShowMessage(false);
                }
            }
        } else if ("payconfirm".equals(key)) {
            // 已推送的单据确认付款成功后，状态置为未审核并保存
            boolean isPush= (boolean) this.getModel().getValue("pushed");
            if (args.getOperationResult().isSuccess() && isPush) {
                this.getModel().setValue("billstatus", StatusEnum.UNCHECKED.getValue());
                this.getView().invokeOperation("save");
            }
        }
    }


    /**
     * A cancelled list returns null and is ignored. Each selected contract gets a new row, filled
     * in an order that matters: the contract and contract project come first, because setting
     * contpartb at the end fires propertyChanged, whose supplier branch reads them to compute the
     * amounts and bank fields.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        if (event.getActionId().equals("pmct_outcontract")) {
            if (event.getReturnData() == null) {
                return;
            }
            ListSelectedRowCollection rows = (ListSelectedRowCollection)event.getReturnData();
            List<Object> selectedIds = new ArrayList<>(rows.size());
            for(ListSelectedRow row : rows){
                selectedIds.add(row.getPrimaryKeyValue());
            }
            DynamicObject project = (DynamicObject) getModel().getValue("project");
            for (Object pk : selectedIds) {
                int row = this.getModel().createNewEntryRow("entryentity");
                this.getModel().setValue("entrycontract", pk, row);
                DynamicObject contract = BusinessDataServiceHelper.loadSingle(pk, "pmct_outcontract");
                DynamicObject entryContPro = ContractHelper.getContractProject(getView().getFormShowParameter().getAppId(), getView().getEntityId(), project, contract);
                getModel().beginInit();
                // Init mode stops the contpro confirm dialog from opening for a freshly created
                // row.
                getModel().setValue("contpro", entryContPro, row);
                getModel().endInit();
                getView().updateView("contpro", row);
                getView().setEnable(ContractHelper.getContractProjectEnable(project, contract),row,"contpro");
                this.getModel().setValue("contcurrency", contract.getDynamicObject("currency").getPkValue(), row);
                this.getModel().setValue("totaloftaxamount", contract.get("totaloftaxamount"), row);
                if (!contract.getBoolean("ismultirate")) {
                    // Only single-rate contracts preset the row's tax rate; the taxrate branch
                    // then runs, but with both amounts still zero it changes nothing.
                    this.getModel().setValue("taxrate", contract.getDynamicObject("lsttaxrate"), row);
                }
                this.getModel().setValue("controlrate", contract.getBigDecimal("payrate"), row);
                // 多方合同才允许修改承包方
                if (contract.getBoolean("ismulticontract")) {
                    getView().setEnable(Boolean.TRUE, row, "contpartb");
                } else {
                    getView().setEnable(Boolean.FALSE, row, "contpartb");
                }
                // Written outside init mode, so the contpartb branch recomputes the accumulated
                // amounts and fills the bank name and account from this supplier.
                this.getModel().setValue("contpartb", contract.getDynamicObject("partb"), row);

                this.fillSplitEntry(row);
            }
        }
    }

    /**
     * 设置金额变动。
     *
     * @param org
     * @param period
     * @param contract
     * @param row
     */
    private void setAllAmount(DynamicObject org, DynamicObject period, DynamicObject contract, DynamicObject entryConPro, int row, DynamicObject supplier) {
        // Picks the amount source the same way the save-time refresh does, then writes priced,
        // paid, applied and unpaid amounts to the row. Example: priced 1000 and paid 250 give
        // unpaid 750 and start rate 25.000000 (half-down, 6 decimals). Because the start rate is
        // written outside init mode, the startpaymentrate branch then recolors the rate cells.
        BigDecimal totalRealOfTaxAmount, totalSettleOfTaxAmount, totalPayApplyOfTaxAmount;
        MultiSettleAmtService multiSettleAmtService = new MultiSettleAmtService();
        boolean multiPartSettlement = contract.getBoolean("multipartsettlement"); // 是否含有多方结算
        String multiPayType = contract.getString("multipaytype"); // 付款方式
        if (multiPartSettlement && StringUtils.equals(multiPayType, "separatepay")) {
            //多方结算
            //累计定价含税金额
            totalSettleOfTaxAmount = multiSettleAmtService.getMultiSettleAmount(org, entryConPro, contract, period, supplier);
            //当月累计已付的含税金额
            totalRealOfTaxAmount = multiSettleAmtService.getMultiPayAmount(org, entryConPro, contract, period, supplier);
            totalPayApplyOfTaxAmount = multiSettleAmtService.getMultiPayApplyAmount(org, entryConPro, contract, period, supplier);
            // In this path only the contract total cell is grayed for separate-pay multi-party
            // contracts.
            setCellColor("totaloftaxamount", row);
        } else {
            InComeUtils inComeUtils = new InComeUtils();
            // 合同期间已定价的累计含税金额
            totalSettleOfTaxAmount = inComeUtils.totalsettleoftaxamount(contract, period, supplier);
            //当月付款分摊单累计已收的金额
            totalRealOfTaxAmount = inComeUtils.totalrealoftaxamount(contract, period, supplier);
            totalPayApplyOfTaxAmount = inComeUtils.totalApplyOfTaxAmount(contract, period, supplier);
        }
            //累计定价含税金额
        this.getModel().setValue("totalsettleoftaxamount", totalSettleOfTaxAmount, row);
        //当月累计已付的含税金额
        this.getModel().setValue("totalrealoftaxamount", totalRealOfTaxAmount, row);
            //累计申请含税金额
        this.getModel().setValue("preapplyoftaxamtsum", totalPayApplyOfTaxAmount, row);
            //累计未付含税金额
        this.getModel().setValue("totalunpaidoftaxamount", totalSettleOfTaxAmount.subtract(totalRealOfTaxAmount), row);

            //起始付款比例
        if (totalSettleOfTaxAmount.compareTo(BigDecimal.ZERO) != 0) {
            this.getModel().setValue("startpaymentrate", totalRealOfTaxAmount.divide(totalSettleOfTaxAmount, 6, BigDecimal.ROUND_HALF_DOWN).multiply(BigDecimal.valueOf(100L)), row);
        }

    }


    /**
     * 根据合同默认付款分摊预算事项
     *
     * @param addRow
     */
    private void fillSplitEntry(int addRow) {
        // Split rows are appended straight onto the row's subentryentity collection, not through
        // the model, hence the updateView at the end. Existing split rows are not removed here, so
        // callers that rebuild must delete them first.
        DynamicObject model = this.getModel().getDataEntity(true);
        DynamicObject addContractRowObj = model.getDynamicObjectCollection("entryentity").get(addRow);
        DynamicObject entryContract = addContractRowObj.getDynamicObject("entrycontract");
        DynamicObject entryContPro = addContractRowObj.getDynamicObject("contpro");
        DynamicObject contract = BusinessDataServiceHelper.loadSingle(entryContract.getPkValue(), "pmct_outcontract");
        if (contract != null) {
            // Every budget record of the contract qualifies, narrowed by project: the row's
            // contract project when set; otherwise, for multi-party contracts, the shared projects
            // the user may use; otherwise the contract's own project.
            QFilter filter = new QFilter("contract", "=", contract.getPkValue());
            //合同内项目为空时，按合同取项目
            if(entryContPro == null){
                //判断合同是否有共享
                boolean multiPartSettlement = contract.getBoolean("multipartsettlement");
                //有共享则取有权限的共享项目
                if(multiPartSettlement){
                    Set<Object> proIdSet = ContractHelper.getSharePermPros(this.getView(),contract);
                    // A null or empty permitted set adds no project restriction, so all of the
                    // contract's budget records are used.
                    if(proIdSet != null && !proIdSet.isEmpty()){
                        filter.and("budgetitem.project","in",proIdSet);
                    }
                }else{
                    //无共享则取合同对应的项目
                    DynamicObject contPro = contract.getDynamicObject("project");
                    if(contPro != null){
                        filter.and("budgetitem.project","=",contPro.getPkValue());
                    }
                }
            }else{
                //按照合同指定，预算事项过滤条件：合同和履行项目的项目预算
                filter.and("budgetitem.project","=",entryContPro.getPkValue());
            }
            //查找合同预算信息把预算事项放入这个分录下
            DynamicObject contractCurrency = contract.getDynamicObject("currency");
            DynamicObject[] contractBudgetEntry = BusinessDataServiceHelper.load("pmbs_contractbudget",
                    String.join(",", "id","budgetitem", "contractauditamtex", "settleauditamtex", "actualauditamtex"), new QFilter[]{filter});
            DynamicObjectCollection paySplitEntry = addContractRowObj.getDynamicObjectCollection("subentryentity");
            // One split row per budget record, numbered from 1. Example: three records give seq 1,
            // 2 and 3, each carrying the contract amounts and the contract's currency.
            for (int i = 0; i < contractBudgetEntry.length; i++) {
                DynamicObject contractBudget = contractBudgetEntry[i];
                DynamicObject paySplitEntryRowObj = paySplitEntry.addNew();
                paySplitEntryRowObj.set("seq", i + 1);
                paySplitEntryRowObj.set("budgetitem", contractBudget.getDynamicObject("budgetitem"));
                paySplitEntryRowObj.set("contractamount", contractBudget.getBigDecimal("contractauditamtex"));
                paySplitEntryRowObj.set("settleamount", contractBudget.getBigDecimal("settleauditamtex"));
                paySplitEntryRowObj.set("actualpayamt", contractBudget.getBigDecimal("actualauditamtex"));
                paySplitEntryRowObj.set("subcurrency", contractCurrency);
            }
            this.getView().updateView("subentryentity");
        }
    }

    /**
     * Sends one style per call, with gray background and black text, for a single cell.
     */
    private void setCellColor(String fieldKey, int row) {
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
     * 合并付款申请（单合同）
     *
     * @param singleApplymentPays
     * @param contractMap
     * @param sumApplyamountMap
     */
    private void mergeSingleApplymentPays(DynamicObject[] singleApplymentPays, HashMap<Object, DynamicObject> contractMap, HashMap<Object, BigDecimal> sumApplyamountMap) {
        for (DynamicObject singleApplymentPay : singleApplymentPays) {
            DynamicObjectCollection payDetailEntry = singleApplymentPay.getDynamicObjectCollection("paydetailentry");
            Object contPk = singleApplymentPay.getDynamicObject("contract").getPkValue();
            DynamicObject contract = BusinessDataServiceHelper.loadSingle(contPk, "pmct_outcontract");
            for (DynamicObject payDetailObj : payDetailEntry) {
                BigDecimal curpayamtoftax = payDetailObj.getBigDecimal("curpayamtoftax");

                // The application's supplier takes priority; without one, the contract's partb is
                // used for the key.
                Object partbPk = singleApplymentPay.getDynamicObject("supplier") != null ? singleApplymentPay.getDynamicObject("supplier").getPkValue() : contract.getDynamicObject("partb").getPkValue();
                Object pkValue = contPk.toString() + partbPk;
                if (!contractMap.containsKey(contPk)) {
                    contractMap.put(contPk, contract);
                }
                if (sumApplyamountMap.containsKey(pkValue)) {
                    curpayamtoftax = sumApplyamountMap.get(pkValue).add(curpayamtoftax);
                }
                sumApplyamountMap.put(pkValue, curpayamtoftax);
            }

        }
    }

    /**
     * 合并付款申请单
     * @param paymentApplys
     * @param contractMap
     * @param sumApplyamountMap
     */
    private void mergePaymentApplys(DynamicObject[] paymentApplys, HashMap<Object, DynamicObject> contractMap, HashMap<Object, BigDecimal> sumApplyamountMap) {
        // 合并付款申请
        DynamicObjectCollection entries = new DynamicObjectCollection();
        for (DynamicObject paymentAppl : paymentApplys) {
            entries.addAll(paymentAppl.getDynamicObjectCollection("entryentity"));
        }
        for (DynamicObject contractApply : entries) {
            BigDecimal applyoftaxamount = contractApply.getBigDecimal("applyoftaxamount");
            // Rows without a contract are skipped and add nothing to either map.
            if (null != contractApply.getDynamicObject("entrycontract")) {
                Object contPk = contractApply.getDynamicObject("entrycontract").getPkValue();
                DynamicObject contract = BusinessDataServiceHelper.loadSingle(contPk, "pmct_outcontract");

                // The row's contpartb takes priority over the contract's partb for the key.
                Object partbPk = contractApply.getDynamicObject("contpartb") != null ? contractApply.getDynamicObject("contpartb").getPkValue() : contract.getDynamicObject("partb").getPkValue();
                Object pkValue = contPk.toString() + partbPk;
                if (!contractMap.containsKey(contPk)) {
                    contractMap.put(contPk, contract);
                }
                if (sumApplyamountMap.containsKey(pkValue)) {
                    applyoftaxamount = sumApplyamountMap.get(pkValue).add(applyoftaxamount);
                }
                sumApplyamountMap.put(pkValue, applyoftaxamount);
            }
        }
    }

    /**
     * Only the foreground color, row and field are set, and the style is added to the caller's
     * list; the caller applies the whole list to the grid.
     */
    private void setCellStyle(String entryKey, int rowIndex, String fieldKey, String color, List<CellStyle> ls) {
        CellStyle cellStyle = new CellStyle();
        cellStyle.setRow(rowIndex);
        cellStyle.setFieldKey(fieldKey);
        cellStyle.setForeColor(color);
        ls.add(cellStyle);
    }

    /**
     * A rate strictly above 100 is shown in red and anything else in the normal dark gray.
     * Example: 100.5 is red and exactly 100 is not. Both cells of the row are styled in a single
     * grid call.
     */
    private void updateEndStartRate(BigDecimal startReceiptRate, BigDecimal endReceiptRate,int rowIndex) {
        EntryGrid grid = getView().getControl("entryentity");
        //对已付金额占累计主金额（已定价）超过一百时添加红字
        List <CellStyle> cellStyles = new ArrayList<>();
        if (startReceiptRate.compareTo(BigDecimal.valueOf(100)) > 0) {
            setCellStyle("entryentity", rowIndex, "startpaymentrate", "#DC143C", cellStyles);
        } else {
            setCellStyle("entryentity", rowIndex, "startpaymentrate", "#545454", cellStyles);
        }
        if (endReceiptRate.compareTo(BigDecimal.valueOf(100)) > 0) {
            setCellStyle("entryentity", rowIndex, "endpaymentrate", "#DC143C", cellStyles);
        } else {
            setCellStyle("entryentity", rowIndex, "endpaymentrate", "#545454", cellStyles);
        }
        grid.setCellStyle(cellStyles);
    }


    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        super.beforeF7Select(beforeF7SelectEvent);
        String propertyName = beforeF7SelectEvent.getProperty().getName();
        if (StringUtils.equalsIgnoreCase("entrycontract", propertyName)) {
            // 合同-获取运行中（已生效）的数据
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            // The contract F7 is narrowed by ContractHelper to outgoing contracts in the statuses
            // it allows for this bill type.
            ContractHelper.getContractByStatus("pmct_paymentregister", showParameter, PayDirectionEnum.OUT.getValue());
        } else if ("contpartb".equals(propertyName)) {
            // Offers the current row contract's partb plus every base-data entry in its otherpart
            // collection. Without a contract, the filter is built over an empty key list.
            DynamicObject contract = (DynamicObject) getModel().getValue("entrycontract", getModel().getEntryCurrentRowIndex("entryentity"));
            List<Object> contPartbs = new ArrayList<>();
            if (contract != null) {
                DynamicObject partb = contract.getDynamicObject("partb");
                DynamicObjectCollection otherPart = contract.getDynamicObjectCollection("otherpart");
                contPartbs.add(partb.getPkValue());
                if (otherPart.size() > 0) {
                    for (DynamicObject other : otherPart) {
                        contPartbs.add(other.getDynamicObject("fbasedataid").getPkValue());
                    }
                }
            }
            QFilter contPartbFilter = new QFilter("id", "in", contPartbs);
            ListShowParameter parameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            parameter.getListFilterParameter().getQFilters().add(contPartbFilter);
        }else if ("payitem".equals(propertyName)) {
            // Payment items are limited to the current row's contract; without a contract, no
            // extra filter is added.
            DynamicObject contract = (DynamicObject)getModel().getValue("entrycontract",getModel().getEntryCurrentRowIndex("entryentity"));
            QFilter contractFilter = null;
            ListShowParameter parameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            if(null != contract){
                contractFilter = new QFilter("contract","=", contract.getPkValue());
                parameter.getListFilterParameter().getQFilters().add(contractFilter);
            }
        }else if (StringUtils.equalsIgnoreCase("budgetitem", propertyName)) {
            //根据当前行的合同内项目或合同，过滤项目的末级预算项
            int entryCurrentRowIndex = getModel().getEntryCurrentRowIndex("entryentity");
            DynamicObject entryRowEntity = getModel().getEntryRowEntity("entryentity", entryCurrentRowIndex);
            DynamicObject entryContPro = entryRowEntity.getDynamicObject("contpro");
            Set<Object> proIdSet = null;
            if (entryContPro != null) {
                proIdSet = new HashSet<>(1);
                proIdSet.add(entryContPro.getPkValue());
            } else {
                DynamicObject entryContract = entryRowEntity.getDynamicObject("entrycontract");
                entryContract = BusinessDataServiceHelper.loadSingle(entryContract.getPkValue(), "pmct_outcontract");
                boolean multipartSettlement = entryContract.getBoolean("multipartsettlement");
                if (multipartSettlement) {
                    proIdSet = ContractHelper.getSharePermPros(this.getView(), entryContract);
                    if (proIdSet == null || proIdSet.isEmpty()) {
                        //没有可用的项目，直接提示，退出
                        getView().showTipNotification(ResManager.loadKDString("没有项目预算项，无法新增。", "PaymentRegisterEditPlugin_7",
                                "pmgt-pmct-formplugin"));
                        beforeF7SelectEvent.setCancel(Boolean.TRUE);
                        return;
                    }
                } else {
                    DynamicObject contProject = entryContract.getDynamicObject("project");
                    if (contProject == null) {
                        getView().showTipNotification(ResManager.loadKDString("没有项目预算项，无法新增。", "PaymentRegisterEditPlugin_7",
                                "pmgt-pmct-formplugin"));
                        beforeF7SelectEvent.setCancel(Boolean.TRUE);
                        return;
                    }
                    proIdSet = new HashSet<>(1);
                    proIdSet.add(contProject.getPkValue());
                }
            }
            List<QFilter> qFilters = new ArrayList<>();
            qFilters.add(new QFilter("project", "in", proIdSet));
            // Only leaf budget items are offered: each item is kept when a query for children
            // pointing at it finds none. Example: A with children A1 and A2 keeps A1 and A2 and
            // drops A. This runs one query per budget item. Items whose sourcetype equals the IN
            // value are excluded.
            DynamicObject[] budgetItems = BusinessDataServiceHelper.load("pmas_projectbudget", "parent",
                    qFilters.toArray(new QFilter[0]));
            List<Object> ids = Arrays.stream(budgetItems).filter(budgetItem -> {
                QFilter parentFilter = new QFilter("parent", "=", budgetItem.getLong("id"));
                DynamicObject[] children = BusinessDataServiceHelper.load("pmas_projectbudget", "", new QFilter[]{parentFilter});
                return children == null || children.length == 0;
            }).map(DataEntityBase::getPkValue).collect(Collectors.toList());
            QFilter filter = new QFilter("id", "in", ids);
            filter.and(new QFilter("sourcetype", "!=", BudgetSourceTypeEnum.IN.getValue()));
            ListShowParameter parameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            //过滤末级的 根据id集合和是否末级控制
            parameter.getListFilterParameter().getQFilters().add(filter);
        }else if (StringUtils.equals(propertyName,"contpro")) {
            // Uses the row given by the event rather than the current row, and replaces any
            // existing list filter with the contract's project filter.
            DynamicObject contract = (DynamicObject)getModel().getValue("entrycontract", beforeF7SelectEvent.getRow());
            if (contract == null) {
                return;
            }
            ListShowParameter showParameter  = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
            showParameter.getListFilterParameter().setFilter(ContractHelper.getEntryProFilter(getView().getFormShowParameter().getAppId(),getView().getEntityId(), contract));
        }else if (StringUtils.equals(propertyName,"payapplyno")){
            beforePayApplyNoSelect(beforeF7SelectEvent);
        }

    }

    /**
     * 付款申请单过滤值
     * @param beforeF7SelectEvent
     */
    private void beforePayApplyNoSelect(BeforeF7SelectEvent beforeF7SelectEvent) {
        // Always restricts by the bill's org, and adds the row's contract and contract project
        // when present. The filter list replaces any existing filters, and only one application
        // can be picked.
        List<QFilter> filterList = new ArrayList<>();
        Object orgId = ((DynamicObject)getModel().getValue("org")).getPkValue();
        filterList.add(new QFilter("org", "=", orgId));
        //合同
        DynamicObject entryContract = (DynamicObject)getModel().getValue("entrycontract", beforeF7SelectEvent.getRow());
        if(entryContract != null){
            Object contractId = entryContract.getPkValue();
            filterList.add(new QFilter("contract", "=", contractId));
        }
        //合同内项目
        DynamicObject contPro = (DynamicObject)getModel().getValue("contpro", beforeF7SelectEvent.getRow());
        if(contPro != null){
            filterList.add(new QFilter("contpro", "=", contPro.getPkValue()));
        }
        ListShowParameter showParameter  = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
        showParameter.setMultiSelect(false);
        showParameter.getListFilterParameter().setQFilters(filterList);
    }

    /**
     * 本方银行、收款银行取承包方默认银行信息，若承包方默认银行不存在，银行字段清空
     * @param supplier
     * @param rowIndex
     */
    private void changeBankInfo(DynamicObject supplier, int rowIndex) {
        // Reloads the supplier by its own entity type name, so any base-data type behind contpartb
        // works. The first bank row is taken, then replaced by each row flagged as default.
        // Example: [A, B default, C default] picks C; with no default, A is picked. An empty list
        // clears only the account; a bank row without a bank leaves the bank name unchanged.
        if (supplier != null) {
            String entity = supplier.getDataEntityType().getName();
            supplier = BusinessDataServiceHelper.loadSingleFromCache(supplier.getPkValue(), entity);
            DynamicObjectCollection bankColls = supplier.getDynamicObjectCollection("entry_bank");
            DynamicObject defaultBankAccountInfo = null;
            //默认账户，若默认账户不存在取第一条
            for (int i = 0; i < bankColls.size(); i++) {
                if (i == 0 || bankColls.get(i).getBoolean("isdefault_bank")) {
                    defaultBankAccountInfo = bankColls.get(i);
                }
            }
            if (defaultBankAccountInfo != null) {
                if (defaultBankAccountInfo.getDynamicObject("bank") != null) {
                    this.getModel().setValue("bankname", defaultBankAccountInfo.getDynamicObject("bank").getString("name"), rowIndex);
                }
                this.getModel().setValue("bankaccount", defaultBankAccountInfo.getString("bankaccount"), rowIndex);
            } else {
                this.getModel().setValue("bankaccount", null, rowIndex);
            }
        }
    }

}
