/*
 * List plugin for payment application bills. Before submit, unsubmit, audit or unaudit, it
 * refreshes each selected bill's per-contract amounts from the current contracts, invoices and
 * contract budgets. It saves only the bills whose flagged totals changed and leaves their bill
 * numbers and contract names in the page cache under "contractName". After a successful submit or
 * audit, afterDoOperation reads and removes that entry to show one notice per bill. Each "warn"
 * operation shows a confirm dialog, confirmCallBack runs the real operation on Yes, and
 * afterDoOperation refreshes the list once it succeeds. Bank and pay-register operations first
 * require exactly one selected row and a check in ApplyConvertHelper.
 */
package kd.pmgt.pmct.formplugin.apply;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pmgt.pmbs.common.enums.StatusEnum;
import kd.pmgt.pmct.business.manage.MultiSettleAmtService;
import kd.pmgt.pmct.formplugin.base.AbstractPmctListPlugin;
import kd.pmgt.pmct.formplugin.convert.ApplyConvertHelper;

public class PaymentApplyListPlugin extends AbstractPmctListPlugin {

    /**
     * The two warn keys double as confirm-dialog callback ids, and each is paired with a real
     * operation key that confirmCallBack invokes once the user agrees.
     */
    private static final String OPERATE_BILL_PAY_CONFIRM_WARN = "billpayconfirmwarn";
    private static final String OPERATE_BILL_PAY_CONFIRM = "billpayconfirm";
    private static final String OPERATE_PAY_INIT_WARN = "payinitwarn";
    private static final String OPERATE_PAY_INIT = "payinit";
    private static final String OPERATE_BANK_INFO_PUSH = "bankinfopush";
    /**
     * Public operation keys; beforeDoOperation gates both on a single selected row.
     */
    public static final String CAS_PAY_PUSH_OP = "caspaypush";
    public static final String PAY_REGISTER_PUSH_OP = "payregister";

    /**
     * Handles the result of an operation in three branches: trackup opens related records, submit
     * and audit report changed contract totals, and the confirm or init operations refresh the
     * list.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String name = "";
        String operateKey = args.getOperateKey();
        FormOperate source = (FormOperate) args.getSource();
        // The trackup branch finds the upstream contract pay item records of the selected bills
        // and opens them in a new tab.
        if ("trackup".equals(operateKey)) {
            ListSelectedRowCollection listSelectedData = source.getListSelectedData();
            if (listSelectedData.size() == 0) {
                getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "PaymentApplyListPlugin_0", "pmgt-pmct-formplugin", new Object[0]));
                return;
            }
            // Primary keys are cast to Long, so this branch expects Long keys on the list rows.
            List<Long> paymentApplyIds = (List) listSelectedData.stream().map(row -> (Long) row.getPrimaryKeyValue()).collect(Collectors.toList());
            // 查找付款申请单的上游单据
            Map<String, HashSet<Long>> sourceBills = BFTrackerServiceHelper.findSourceBills("pmct_paymentapply", paymentApplyIds.toArray(new Long[0]));
            if (sourceBills.size() == 0) {
                getView().showTipNotification(ResManager.loadKDString("没有关联数据。", "PaymentApplyListPlugin_1", "pmgt-pmct-formplugin", new Object[0]));
                return;
            }
            // Only the org field is loaded, which is all that is needed to collect the
            // organizations.
            DynamicObject[] paymentApplys = BusinessDataServiceHelper.load("pmct_paymentapply", "org", new QFilter[]{new QFilter("id", "in", paymentApplyIds)});
            // Duplicate org ids are removed before being passed to the opened list as the "org"
            // custom parameter.
            List<String> orgIds = Arrays.stream(paymentApplys).map(payApply -> payApply.getDynamicObject("org").getString("id")).distinct().collect(Collectors.toList());
            ListShowParameter listShowParameter = new ListShowParameter();
            listShowParameter.setCustomParam("org", orgIds);
            listShowParameter.setCaption(ResManager.loadKDString("合同付款条目-查看", "PaymentApplyListPlugin_2", "pmgt-pmct-formplugin", new Object[0]));
            listShowParameter.setBillFormId("pmbs_contractpayitembook");
            // Restricts the opened list to the ids found under the contract pay item entity in the
            // tracker result.
            listShowParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in", sourceBills.get("pmbs_contractpayitembook")));
            listShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            getView().showForm(listShowParameter);
        } else if ("submit".equals(operateKey) || "audit".equals(operateKey)) {
            // The cache entry is read only after success and is removed before it is parsed, so
            // each notice appears once. A value such as
            // "PA001:ContractA,ContractB;PA002:ContractC" splits on ";" into two bills and then on
            // ":" into bill number and contract names.
            if(args.getOperationResult().isSuccess()){
                String contractName = getView().getPageCache().get("contractName");
                getView().getPageCache().remove("contractName");
                if (StringUtils.isNotEmpty(contractName)){
                    String[] paymentNames = contractName.split(";");
                    for (String paymentName : paymentNames) {
                        String[] names = paymentName.split(":");
                        getView().showTipNotification(String.format(ResManager.loadKDString("%1$s：“合同付款信息”中合同“%2$s”的累计金额有变动，请注意调整“本次申请含税总金额”。", "PaymentApplyListPlugin_6", "pmgt-pmct-formplugin", new Object[0]), names[0], names[1]));
                    }
                }
            }
        } else if (OPERATE_BILL_PAY_CONFIRM.equals(operateKey) || OPERATE_PAY_INIT.equals(operateKey)) {
            // Reloads the list so that the status written by the confirm or init operation becomes
            // visible.
            if (args.getOperationResult().isSuccess()) {
                getView().invokeOperation("refresh");
            }
        }
    }

    /**
     * Runs before an operation starts and may cancel it. Status operations refresh entry data
     * first, warn operations open confirm dialogs, and bank and register operations are validated
     * here.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        String key = operate.getOperateKey();
        switch (key) {
            case "submit":
            case "unsubmit":
            case "audit":
            case "unaudit":
                // The refresh and save happen before the status operation itself, so the operation
                // works on the updated amounts.
                updateEntryData(operate);
                break;
            // Only shows a confirm dialog; the actual operation is triggered later from
            // confirmCallBack if the user chooses Yes.
            case OPERATE_BILL_PAY_CONFIRM_WARN:
                this.getView().showConfirm(ResManager.loadKDString("“整单付款确认”操作不可逆，且已“整单付清”的付款申请单不进行处理。“整单付款确认”可将所选付款申请单标识为“整单付清”，不可再进行付款操作，是否继续？", "PaymentApplyListPlugin_7", "pmgt-pmct-formplugin", new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener(OPERATE_BILL_PAY_CONFIRM_WARN, this));
                break;
            case OPERATE_PAY_INIT_WARN:
                this.getView().showConfirm(ResManager.loadKDString("“付款初始化”操作不可逆，且已“整单付清”的付款申请单不进行处理；“付款初始化”可将所选付款申请单标识为“整单付清”，不可再进行付款登记，并且会将所选付款申请单的“应付含税金额”写入“已实付含税金额”，是否继续？", "PaymentApplyListPlugin_5", "pmgt-pmct-formplugin", new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener(OPERATE_PAY_INIT_WARN, this));
                break;
            // Opens the bank information change list filtered to the single selected bill. The
            // helper must report that the bill may be viewed, which the message ties to the
            // audited status.
            case "bankinfolist":
                ListView listView = (ListView) this.getView();
                int rows = listView.getSelectedRows().getBillListSelectedRowCollection().size();
                // Exactly one row must be selected here.
                if (rows != 1) {// 只能选择一条数据
                    this.getView().showTipNotification(ResManager.loadKDString("请选择一条数据。", "PaymentApplyListPlugin_8", "pmgt-pmct-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }
                // The selection is read again from the list view; it is the same single row
                // counted above.
                ListSelectedRow row1 = ((ListView) this.getView()).getSelectedRows().getBillListSelectedRowCollection().get(0);
                Long paymentApplyPk = (Long) row1.getPrimaryKeyValue();
                ListShowParameter par = new ListShowParameter();
                // True from the helper means the list must not be opened, so the operation is
                // cancelled with a notice.
                boolean canNotView = ApplyConvertHelper.validateCanNotBankChangeList(paymentApplyPk);
                if (canNotView) {
                    this.getView().showTipNotification(ResManager.loadKDString("单据状态必须为已审核才能操作。", "PaymentApplyListPlugin_9", "pmgt-pmct-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }
                par.getListFilterParameter().getQFilters().add(new QFilter("paymentapply", "=", paymentApplyPk));
                par.setBillFormId("pmct_bankchange");
                par.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                this.getView().showForm(par);
                break;
            // Validation only: the operation is cancelled on a wrong selection count or when the
            // helper rejects the bill, and otherwise continues normally.
            case OPERATE_BANK_INFO_PUSH:
                ListView listView1 = (ListView) this.getView();
                int rows1 = listView1.getSelectedRows().getBillListSelectedRowCollection().size();
                if (rows1 != 1) {// 只能选择一条数据
                    this.getView().showTipNotification(ResManager.loadKDString("请选择一条数据。", "PaymentApplyListPlugin_8", "pmgt-pmct-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }
                ListSelectedRow row2 = ((ListView) this.getView()).getSelectedRows().getBillListSelectedRowCollection().get(0);
                Long paymentApplyPk1 = (Long) row2.getPrimaryKeyValue();
                boolean canNotView1 = ApplyConvertHelper.validateCanNotBankChangePush(paymentApplyPk1);
                if (canNotView1) {
                    this.getView().showTipNotification(ResManager.loadKDString("单据状态是“已审核”、还未“整单付清”、且没有关联未审核的银行信息变更单的数据才能操作。", "PaymentApplyListPlugin_10", "pmgt-pmct-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }
                break;
            // Same single-row and helper checks as the bank info push, applied to the cash payment
            // push.
            case CAS_PAY_PUSH_OP:
                ListView listView2 = (ListView) this.getView();
                int rows2 = listView2.getSelectedRows().getBillListSelectedRowCollection().size();
                if (rows2 != 1) {// 只能选择一条数据
                    this.getView().showTipNotification(ResManager.loadKDString("请选择一条数据。", "PaymentApplyListPlugin_8", "pmgt-pmct-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }
                ListSelectedRow row3 = ((ListView) this.getView()).getSelectedRows().getBillListSelectedRowCollection().get(0);
                Long paymentApplyPk2 = (Long) row3.getPrimaryKeyValue();
                boolean canNotView2 = ApplyConvertHelper.validateCanNotBankChangePush(paymentApplyPk2);
                if (canNotView2) {
                    this.getView().showTipNotification(ResManager.loadKDString("单据状态是“已审核”、还未“整单付清”、且没有关联未审核的银行信息变更单的数据才能操作。", "PaymentApplyListPlugin_10", "pmgt-pmct-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }
                break;
            // Pay register loads the full bill, checks it with validateIsBankBOTP and then
            // compares every contract entry's locked amount with its payable amount.
            case PAY_REGISTER_PUSH_OP:
                ListView listView3 = (ListView) this.getView();
                int rows3 = listView3.getSelectedRows().getBillListSelectedRowCollection().size();
                if (rows3 != 1) {// 只能选择一条数据
                    this.getView().showTipNotification(ResManager.loadKDString("请选择一条数据。", "PaymentApplyListPlugin_8", "pmgt-pmct-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }
                ListSelectedRow row4 = ((ListView) this.getView()).getSelectedRows().getBillListSelectedRowCollection().get(0);
                Long paymentApplyPk3 = (Long) row4.getPrimaryKeyValue();
                DynamicObject payment = BusinessDataServiceHelper.loadSingle(paymentApplyPk3, "pmct_paymentapply");
                boolean canNotView3 = ApplyConvertHelper.validateIsBankBOTP(payment.getPkValue());
                if (canNotView3) {
                    this.getView().showTipNotification(ResManager.loadKDString("单据状态是“已审核”、还未“整单付清”、且没有关联未审核的银行信息变更单的数据才能操作。", "PaymentApplyListPlugin_10", "pmgt-pmct-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }
                DynamicObjectCollection entries = payment.getDynamicObjectCollection("entryentity");
                for (DynamicObject entry : entries) {
                    // For example, a lock of 500 against a payable of 800 passes, while 800
                    // against 800 cancels. The first failing entry stops the loop and is named in
                    // the notice.
                    BigDecimal entrylockamount = entry.getBigDecimal("entrylockamount");
                    BigDecimal thispayableamount = entry.getBigDecimal("thispayableamount");
                    // A lock amount equal to or above the payable amount shows a notice and
                    // cancels the operation.
                    if (entrylockamount.compareTo(thispayableamount) >= 0){
                        getView().showTipNotification(String.format(ResManager.loadKDString("%s的“已锁定含税金额”将超出限额。", "PaymentApplyListPlugin_11", "pmgt-pmct-formplugin", new Object[0]), entry.getDynamicObject("entrycontract").getString("billname")));
                        args.setCancel(true);
                        return;
                    }
                }
                break;
            default:
                break;
        }


    }

    /**
     * Callback ids match the warn keys set in beforeDoOperation. Any result other than Yes leaves
     * the real operation unrun.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String message = messageBoxClosedEvent.getCallBackId();
        if (message.equals(OPERATE_BILL_PAY_CONFIRM_WARN)) {
            if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                //调用整单付款确认生效
                this.getView().invokeOperation(OPERATE_BILL_PAY_CONFIRM);
            }
        } else if (message.equals(OPERATE_PAY_INIT_WARN)) {
            if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                //调用付款初始化生效
                this.getView().invokeOperation(OPERATE_PAY_INIT);
            }
        }
    }

    /**
     * For every selected bill, reloads each contract entry's contract and rewrites the contract
     * total, settled, paid, unpaid, invoiced and uninvoiced amounts and the budget split figures.
     * A flag marks the entries whose contract, settled, paid or invoiced total changed. Only bills
     * with at least one flagged entry are saved, in one batch, and recorded in the page cache.
     */
    private void updateEntryData(FormOperate operate) {
        ListSelectedRowCollection listSelectedData = operate.getListSelectedData();
        // An empty selection only shows a notice; this method does not cancel the operation.
        if (listSelectedData.size() == 0) {
            getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "PaymentApplyListPlugin_0", "pmgt-pmct-formplugin", new Object[0]));
            return;
        }
        List<DynamicObject> paymentList = new ArrayList<>(10);
        String names = "";
        for (ListSelectedRow listSelectedDatum : listSelectedData) {
            String paymentName = "";
            Object primaryKeyValue = listSelectedDatum.getPrimaryKeyValue();
            DynamicObject payment = BusinessDataServiceHelper.loadSingle(primaryKeyValue, EntityMetadataCache.getDataEntityType("pmct_paymentapply"));
            // Selected rows whose bill can no longer be loaded are skipped.
            if (payment == null) continue;
            DynamicObject period = payment.getDynamicObject("period");
            DynamicObject org = payment.getDynamicObject("org");
            DynamicObjectCollection contractCollection = payment.getDynamicObjectCollection("entryentity");
            if (contractCollection == null) continue;
            if (contractCollection.size() > 0) {
                for (DynamicObject contractPay : contractCollection) {
                    boolean flag = false;
                    DynamicObject contract = contractPay.getDynamicObject("entrycontract");
                    if (contract == null) continue;
                    // The entry's contract reference is reloaded as a full pmct_outcontract record
                    // to read its current totals and settlement settings.
                    contract = BusinessDataServiceHelper.loadSingle(contract.getPkValue(), EntityMetadataCache.getDataEntityType("pmct_outcontract"));
                    DynamicObject entryPro = contractPay.getDynamicObject("contpro");
                    DynamicObject supplier = contractPay.getDynamicObject("contpartb");
                    //主合同含税金额
                    if (contractPay.getBigDecimal("totaloftaxamount").compareTo(contract.getBigDecimal("totaloftaxamount")) != 0) {
                        contractPay.set("totaloftaxamount", contract.getBigDecimal("totaloftaxamount"));
                        flag = true;
                    }
                    boolean multiPartSettlement = contract.getBoolean("multipartsettlement");
                    String multiPayType = contract.getString("multipaytype");
                    BigDecimal totalSettleOfTaxAmount;
                    BigDecimal totalRealOfTaxAmount;
                    // For separate payment under multi-part settlement, the settled and paid
                    // totals come from MultiSettleAmtService, scoped to the bill's org and period
                    // and the entry's project, contract and supplier. Otherwise the contract's own
                    // totals are used.
                    if ((multiPartSettlement) && StringUtils.equals(multiPayType, "separatepay")) {
                        MultiSettleAmtService multiSettleAmtService = new MultiSettleAmtService();
                        totalSettleOfTaxAmount = multiSettleAmtService.getMultiSettleAmount(org, entryPro, contract, period, supplier);
                        totalRealOfTaxAmount = multiSettleAmtService.getMultiPayAmount(org, entryPro, contract, period, supplier);
                    } else {
                        //结算含税总金额
                        totalSettleOfTaxAmount = contract.getBigDecimal("totalsettleoftaxamount");
                        //已付含税总金额
                        totalRealOfTaxAmount = contract.getBigDecimal("totalrealoftaxamount");
                    }
                    if (contractPay.getBigDecimal("totalsettleoftaxamount").compareTo(totalSettleOfTaxAmount) != 0) {
                        contractPay.set("totalsettleoftaxamount", totalSettleOfTaxAmount);
                        flag = true;
                    }
                    if (contractPay.getBigDecimal("totalrealoftaxamount").compareTo(totalRealOfTaxAmount) != 0) {
                        contractPay.set("totalrealoftaxamount", totalRealOfTaxAmount);
                        flag = true;
                    }
                    //未付含税总金额=结算含税总金额-已付含税总金额
                    BigDecimal totalSettleAndUnRealPayAmount = totalSettleOfTaxAmount.subtract(totalRealOfTaxAmount);
                    contractPay.set("totalunpaidoftaxamount", totalSettleAndUnRealPayAmount);
                    QFilter contractFilter = new QFilter("contract", "=", contract.getPkValue());
                    //累计已发票含税总金额
                    BigDecimal invoiceOfTaxAmount = BigDecimal.ZERO;
                    BigDecimal totalUnInvoiceAmount;
                    // A single contract takes its invoiced total directly. A multi-contract
                    // instead sums the audited, claimed inbound invoices for this contract and its
                    // party B, for example 300 + 200 = 500, which with 400 paid leaves 100
                    // uninvoiced.
                    if (!contract.getBoolean("ismulticontract")) {
                        invoiceOfTaxAmount = contract.getBigDecimal("totalinvoiceoftaxamount");
                        //总未发票税额=累计已发票含税总金额-已付的含税总金额
                        totalUnInvoiceAmount = contract.getBigDecimal("totalinvoiceoftaxamount").subtract(totalRealOfTaxAmount);
                    } else {
                        QFilter statusFilter = new QFilter("billstatus", "=", StatusEnum.CHECKED.getValue());
                        QFilter claimFilter = new QFilter("isclaimed", "=", Boolean.TRUE);
                        //发票供应商
                        QFilter contpartbFilter = new QFilter("contpartb", "=", contract.getDynamicObject("partb").getPkValue());
                        DynamicObject[] invoices = BusinessDataServiceHelper.load("pmct_ininvoice", "contract,contpartb,totaloftaxamount", new QFilter[]{contractFilter, statusFilter, claimFilter, contpartbFilter});
                        if (invoices.length > 0) {
                            for (DynamicObject inVo : invoices) {
                                invoiceOfTaxAmount = invoiceOfTaxAmount.add(inVo.getBigDecimal("totaloftaxamount"));
                            }
                        }
                        totalUnInvoiceAmount = invoiceOfTaxAmount.subtract(totalRealOfTaxAmount);
                    }
                    // The uninvoiced amount is always refreshed from the invoiced and paid totals.
                    contractPay.set("totaluninvoicetaxamount", totalUnInvoiceAmount);
                    // Only a change in the invoiced total raises the flag; the uninvoiced amount
                    // set above does not.
                    if (contractPay.getBigDecimal("totalinvoiceoftaxamount").compareTo(invoiceOfTaxAmount) != 0) {
                        contractPay.set("totalinvoiceoftaxamount", invoiceOfTaxAmount);
                        flag = true;
                    }
                    //项目预算执行情况
                    DynamicObjectCollection payApplySplitEntry = contractPay.getDynamicObjectCollection("payapplysplitentry");
                    if (payApplySplitEntry != null && payApplySplitEntry.size() > 0) {
                        for (DynamicObject payApplySplit : payApplySplitEntry) {
                            DynamicObject proBudget = payApplySplit.getDynamicObject("bugdetitem");
                            if (proBudget == null) continue;
                            QFilter budgetFilter = new QFilter("budgetitem", "=", proBudget.getPkValue());
                            DynamicObject contractBudget = BusinessDataServiceHelper.loadSingle("pmbs_contractbudget",
                                    String.join(",", "contractauditamtex", "settleauditamtex", "payapplyauditamtex"),
                                    new QFilter[]{contractFilter, budgetFilter});
                            if (contractBudget == null) continue;
                            payApplySplit.set("contractamount", contractBudget.getBigDecimal("contractauditamtex"));
                            payApplySplit.set("settledamount", contractBudget.getBigDecimal("settleauditamtex"));
                            payApplySplit.set("payedamount", contractBudget.getBigDecimal("payapplyauditamtex"));
                        }
                    }
                    // Contract names of flagged entries are comma-joined per bill, for example
                    // "ContractA,ContractB".
                    if (flag){
                        if (StringUtils.isNotEmpty(paymentName))
                            paymentName += "," + contract.getString("billname");
                        else
                            paymentName += contract.getString("billname");
                    }
                }
            }
            // A bill is queued for saving and reporting only when at least one entry was flagged.
            if (StringUtils.isNotEmpty(paymentName)){
                paymentList.add(payment);
                if (names.isEmpty())
                    names = payment.getString("billno") + ":" + paymentName;
                else
                    names += ";" + payment.getString("billno") + ":" + paymentName;
            }
        }
        // All changed bills are saved in one update call, and the joined names, such as
        // "PA001:ContractA;PA002:ContractB", are cached for afterDoOperation.
        if (paymentList.size() > 0) {
            SaveServiceHelper.update(paymentList.toArray(new DynamicObject[]{}));
            getView().getPageCache().put("contractName", names);
        }
    }
    /**
     * When the list has no org.id filter value, the main organization filter is cleared, so the
     * list is not restricted by main organization.
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        if(getControlFilters().getFilter("org.id").size()==0){
            e.setMainOrgQFilter(null);
        }
    }
}
