/*
 * Drives the edit form of a contract revision bill. It opens either the contract's unfinished
 * revision or a new one, copies attachments forward, and fills a new revision's header, risk rows
 * and outgoing or incoming plan rows from the contract and its pay or collect items. While the
 * user edits, it keeps plan amounts and percentages in step with the contract total and asks
 * before a row leaves the node setting or control strategy stored on its item. It also blocks
 * deleting plan rows whose items already have money or downstream bills attached. Call order
 * matters: createNewData and beforeBindData set existRevisonContract, which decides whether
 * beforeBindData refills from the contract. afterBindData then refreshes task completion states
 * and, for audited revisions, highlights differences from the previous checked version. The page
 * cache holds the serialized contract for getContract and the pending "oldValue"/"rowIndex" pair
 * passed from a change confirmation to confirmCallBack.
 */
package kd.pmgt.pmct.formplugin.revision;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.report.CellStyle;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.bill.BillView;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.util.DynamicObjectSerializeUtil;
import kd.pmgt.pmbs.business.helper.ContractCollectItemHelper;
import kd.pmgt.pmbs.business.helper.ContractPayItemHelper;
import kd.pmgt.pmbs.business.helper.FileAttachmentHelper;
import kd.pmgt.pmbs.common.enums.CompletionStatusEnum;
import kd.pmgt.pmbs.common.enums.ContractPayItemSourceEnum;
import kd.pmgt.pmbs.common.enums.ContractStatusEnum;
import kd.pmgt.pmbs.common.enums.DefaultEnum;
import kd.pmgt.pmbs.common.enums.NodeSettingSourceEnum;
import kd.pmgt.pmbs.common.enums.PayDirectionEnum;
import kd.pmgt.pmbs.common.enums.PayPlanSourceEnum;
import kd.pmgt.pmbs.common.enums.StatusEnum;
import kd.pmgt.pmbs.common.enums.TaskCompleteStateEnum;
import kd.pmgt.pmbs.common.utils.DetailBillUtils;
import kd.pmgt.pmbs.common.utils.NumberHelper;
import kd.pmgt.pmct.business.helper.ContractEditHelper;
import kd.pmgt.pmct.common.utils.ContractSupplierHelper;
import kd.pmgt.pmct.formplugin.base.AbstractPmctBillPlugin;

/**
 * Form plugin for the revision bill that also acts as its own F7 listener, so the supplier,
 * contract and both node-setting pickers all pass through beforeF7Select below before their lists
 * open.
 */
public class ContractRevisionEditPlugin extends AbstractPmctBillPlugin implements BeforeF7SelectListener {


    // 日志
    private static final Log LOG = LogFactory.getLog(ContractRevisionEditPlugin.class);
    /**
     * Confirm callback id; confirmCallBack closes the form when a box with this id is answered,
     * whatever the answer is.
     */
    private static final String REVISECONFIRM_CALLBACK = "REVISECONFIRM_CALLBACK";
    /**
     * Confirm callback id; confirmCallBack invokes the submit operation only when the answer is
     * Yes.
     */
    private static final String PAYAMOUNT_CALLBACK = "payamountcallback";

    //付款计划标签控制
    private static final String OUT_PAYPLAN_FLEX = "advconap1";
    /**
     * Key of the incoming plan tab; beforeBindData hides it when the contract direction is OUT.
     */
    private static final String IN_PAYPLAN_FLEX = "advconap";

    //附件
    private final static String ATTACHMENTPANEL = "attachmentpanel";
    // 文本附件
    private final static String TEXTATTACHMENTPANEL = "textattachmentpanel";
    /**
     * Despite the prefix, this key and PAGE_CACHE_PAY_DIRECTION are read in getContract as custom
     * parameters of the form show parameter, not from the page cache.
     */
    private static final String PAGE_CACHE_CONTRACT_ID = "contractId";
    private static final String PAGE_CACHE_PAY_DIRECTION = "paydirection";
    /**
     * Page-cache key under which getContract stores the serialized contract; once it is set, every
     * later call deserializes that copy instead of querying.
     */
    private static final String PAGE_CACHE_CONTRACT = "contractCache";
    private static final String OPERATION_DELETE_INCOME_ENTRY = "deleteincomeentry";
    private static final String OPERATION_DELETE_PAY_ENTRY = "deletepayentry";
    private static final String OPERATION_SHOW_INCOME_COMPARE = "showincomecompare";
    private static final String OPERATION_SHOW_COMPARE = "showcompare";
    private static final String OPERATION_SUBMIT = "submit";
    private static final String OPERATION_SAVE = "save";
    private static final String OPERATION_UNSUBMIT = "unsubmit";
    private static final String OPERATION_UNAUDIT = "unaudit";
    private static final String IS_FIRST_INIT = "isfirstInit";
    /**
     * True when the form shows a revision already stored in the database. createNewData sets it
     * when an unchecked revision of the contract exists, and beforeBindData sets it when the show
     * parameter's pk loads a revision. While it is true, afterCreateNewData skips copying
     * attachments and beforeBindData skips refilling fields from the contract. The shown code only
     * ever sets it to true.
     */
    private boolean existRevisonContract = false;
    /**
     * Key tested in afterDoOperation; its text equals NEWPAYENTRY, which beforeDoOperation handles
     * for the same operation.
     */
    private static final String CTRL_NEWPAYENTRY = "newpayentry";

    private static final int PERCENT_OK = 100;

    /**
     * Operation keys dispatched by the switch in beforeDoOperation; DELETEINCOMEENTRY and
     * DELETEPAYENTRY hold the same text as the OPERATION_DELETE_* constants above.
     */
    private static final String ADJUST = "adjust";
    private static final String NEWINCOMEENTRY = "newincomeentry";
    private static final String DELETEINCOMEENTRY = "deleteincomeentry";
    private static final String NEWPAYENTRY = "newpayentry";
    private static final String DELETEPAYENTRY = "deletepayentry";


    /**
     * Hooks this plugin into F7 selection for four fields. For both node-setting fields it also
     * replaces the default detail view with a task report view.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        BasedataEdit supplierEdit = (BasedataEdit) getControl("supplier");
        supplierEdit.addBeforeF7SelectListener(this);

        BasedataEdit contract = (BasedataEdit) getView().getControl("contract");
        contract.addBeforeF7SelectListener(this);

        BasedataEdit nodeSettingEdit = (BasedataEdit) getControl("nodesetting");
        nodeSettingEdit.addBeforeF7SelectListener(this);
        // Cancelling stops the platform's own detail page; the task report view opened below takes
        // its place.
        nodeSettingEdit.addBeforeF7ViewDetailListener(evt -> {
            evt.setCancel(true);

            Object pkId = evt.getPkId();
            // 任务的节点设置类型
            if (null != pkId && QueryServiceHelper.exists(NodeSettingSourceEnum.PMBS_TASK.getValue(), pkId)) {
                DynamicObject nodeSetting = BusinessDataServiceHelper.loadSingle(pkId, NodeSettingSourceEnum.PMBS_TASK.getValue());
                // A plan row can still point at an older task version. Example: the row holds
                // version 1 and the task was revised twice, so version 3 carries islatest. The
                // query by the shared sourcetask with islatest true returns version 3, and its pk
                // replaces the one shown.
                if(!nodeSetting.getBoolean("islatest")) {
                    DynamicObject sourceTask = nodeSetting.getDynamicObject("sourcetask");
                    nodeSetting = BusinessDataServiceHelper.loadSingle(NodeSettingSourceEnum.PMBS_TASK.getValue(), String.join(","), new QFilter[] { new QFilter("sourcetask", "=", sourceTask.getPkValue()), new QFilter("islatest", "=", true) });
                    pkId = nodeSetting.getPkValue();
                }
            }

            // Opens pmpt_reporttaskview for the resolved pk through DetailBillUtils.
            getView().showForm(DetailBillUtils.viewDetail("pmpt_reporttaskview", "id", pkId));
        });

        // Same wiring as for nodesetting, applied to the incoming plan's node-setting field.
        BasedataEdit incomeNodeSettingEdit = (BasedataEdit) getControl("incomenodesetting");
        incomeNodeSettingEdit.addBeforeF7SelectListener(this);
        incomeNodeSettingEdit.addBeforeF7ViewDetailListener(evt -> {
            evt.setCancel(true);

            Object pkId = evt.getPkId();
            // 任务的节点设置类型
            if (null != pkId && QueryServiceHelper.exists(NodeSettingSourceEnum.PMBS_TASK.getValue(), pkId)) {
                DynamicObject nodeSetting = BusinessDataServiceHelper.loadSingle(pkId, NodeSettingSourceEnum.PMBS_TASK.getValue());
                if(!nodeSetting.getBoolean("islatest")) {
                    DynamicObject sourceTask = nodeSetting.getDynamicObject("sourcetask");
                    nodeSetting = BusinessDataServiceHelper.loadSingle(NodeSettingSourceEnum.PMBS_TASK.getValue(), String.join(","), new QFilter[] { new QFilter("sourcetask", "=", sourceTask.getPkValue()), new QFilter("islatest", "=", true) });
                    pkId = nodeSetting.getPkValue();
                }
            }

            getView().showForm(DetailBillUtils.viewDetail("pmpt_reporttaskview", "id", pkId));
        });
    }


    /**
     * Reuses an unfinished revision instead of starting another one. When the caller's contractId
     * matches a revision whose billstatus is not CHECKED, that stored revision becomes the form's
     * data and existRevisonContract is set. With no match, the platform's new data stays in place.
     */
    @Override
    public void createNewData(BizDataEventArgs e) {
        super.createNewData(e);

        Object contractId = getView().getFormShowParameter().getCustomParam("contractId");

        List<QFilter> qFilters = new ArrayList<>();
        qFilters.add(new QFilter("contract", "=", contractId).and("billstatus", "!=", StatusEnum.CHECKED.getValue()));
        // This first query loads with an empty field list and serves only to find a matching
        // revision and its pk.
        DynamicObject contractRevision = BusinessDataServiceHelper.loadSingle("pmct_contractrevision", "", qFilters.toArray(new QFilter[0]));
        if (contractRevision != null){
            existRevisonContract = true;
            // The revision is reloaded by pk so the data entity carries all fields and entries,
            // not only those of the lookup query.
            DynamicObject dataEntity = BusinessDataServiceHelper.loadSingle(contractRevision.getPkValue(), "pmct_contractrevision");
            e.setDataEntity(dataEntity);
        }

    }

    /**
     * 生成修订单id，并从最新修订单或原合同复制附件
     * @param e
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        DynamicObject dataEntity = getModel().getDataEntity();
        Object pkValue = dataEntity.getPkValue();
        // A new bill has no pk yet (null or 0). An id is generated now because the attachment
        // copies below need a destination bill id. A reopened revision already has its pk and
        // keeps it.
        if (pkValue == null || (Long) pkValue == 0) {
            long contractRevisionId = ORM.create().genLongId("pmct_contractrevision");
            dataEntity.set("id", contractRevisionId);
        }
        // getContract resolves the contract from the custom parameters or the contract field and
        // caches it in the page cache.
        DynamicObject contract = getContract();
        // 付款方向
        Object payDirection = contract.getString("paydirection");
        Object contractId = contract.getPkValue();


        // The pk is parsed to a long for the filter; a null pk is passed as null.
        QFilter contractIdFilter = new QFilter("contract", "=", contractId != null ? Long.parseLong(contractId.toString()) : null);

        // Every revision of the contract, checked or not, is sorted by versionnumber descending,
        // so index 0 is the highest version. Only its pk is used below.
        DynamicObject[] contractRevisions = BusinessDataServiceHelper.load("pmct_contractrevision",
                "billno, billstatus, creator, auditor, modifier, auditdate, createtime, modifytime, contract, contractno, contractname, payrate, currency, versionnumber, description",
                new QFilter[]{contractIdFilter}, "versionnumber desc");
        String destinationFormId = "pmct_contractrevision";
        Object destinationBillId = getModel().getDataEntity().getPkValue();

        // Attachments come from the newest revision when one exists, and otherwise straight from
        // the contract, so each revision starts with its predecessor's files.
        if (contractRevisions.length > 0) {
            Object contractRevisionId = contractRevisions[0].getPkValue();
            // A reopened revision is itself the newest one and already holds its attachments.
            if (contractRevisionId != null && !existRevisonContract) {
                String srcFormId = "pmct_contractrevision";
                Object srcBillId = contractRevisionId.toString();

                // Both the general and the text attachment panels are copied, each into the panel
                // with the same key on this bill.
                FileAttachmentHelper.copyFileFromAToB(srcFormId, srcBillId, ATTACHMENTPANEL,
                        destinationFormId, destinationBillId, ATTACHMENTPANEL, this.getView());
                FileAttachmentHelper.copyFileFromAToB(srcFormId, srcBillId, TEXTATTACHMENTPANEL,
                        destinationFormId, destinationBillId, TEXTATTACHMENTPANEL, this.getView());
                // Both panels are refreshed so the copied files show without reopening the form.
                this.getView().updateView(ATTACHMENTPANEL);
                this.getView().updateView(TEXTATTACHMENTPANEL);
            }
        }else {
            String srcFormId;
            // Any direction other than OUT reads attachments from the incoming contract form.
            if (PayDirectionEnum.OUT.getValue().equals(payDirection)) {
                srcFormId = "pmct_outcontract";
            } else {
                srcFormId = "pmct_incontract";
            }
            // Without a contract id there is no source bill, so nothing is copied.
            if (contractId == null){
                return;
            }
            Object srcBillId = contractId.toString();
            FileAttachmentHelper.copyFileFromAToB(srcFormId, srcBillId, ATTACHMENTPANEL,
                    destinationFormId, destinationBillId, ATTACHMENTPANEL, this.getView());
            FileAttachmentHelper.copyFileFromAToB(srcFormId, srcBillId, TEXTATTACHMENTPANEL,
                    destinationFormId, destinationBillId, TEXTATTACHMENTPANEL, this.getView());
            this.getView().updateView(ATTACHMENTPANEL);
            this.getView().updateView(TEXTATTACHMENTPANEL);
        }

    }


    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // The pk handed to the form is looked up as a revision. Any hit marks the form as showing
        // stored data; an empty result leaves the flag as createNewData set it.
        BillShowParameter billShowParameter = (BillShowParameter) ((BillView)e.getSource()).getFormShowParameter();
        DynamicObject[] contractRevisions = BusinessDataServiceHelper.load(new Object[] { billShowParameter.getPkId() }, EntityMetadataCache.getDataEntityType("pmct_contractrevision"));
        if (contractRevisions != null && contractRevisions.length > 0) {
            existRevisonContract = true;
        }
        // 获取合同对象
        DynamicObject contract = getContract();
        // 付款方向
        Object payDirection = contract.getString("paydirection");

        // 分录标签控制
        if (PayDirectionEnum.OUT.getValue().equals(payDirection)) {
            // Only the tab for the contract's direction stays visible. A direction that is neither
            // OUT nor IN leaves both tabs shown.
            getView().setVisible(Boolean.FALSE,IN_PAYPLAN_FLEX);
        } else if (PayDirectionEnum.IN.getValue().equals(payDirection)) {
            getView().setVisible(Boolean.FALSE,OUT_PAYPLAN_FLEX);
        }

        // Only a new revision is filled from the contract: header fields, then risk rows, then the
        // plan rows of its direction. A stored revision keeps its saved values.
        if (!existRevisonContract) {
            // 加载合同基础信息
            loadHeadFields(contract);
            // 加载风险信息
            loadRiskEntry(contract);

            // 加载付款信息
            if (PayDirectionEnum.OUT.getValue().equals(payDirection)) {
                loadOutContPlanEntry(contract);
            } else if (PayDirectionEnum.IN.getValue().equals(payDirection)) {
                loadIncomePlanEntry(contract);
            }

        }

    }





    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        // The operation key selects the work. In the shown code, only the unaudit branch and the
        // checks in the two delete cases cancel the operation through args.
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();

        switch (operateKey) {

            // Plan percentages are recounted before the selected rows are checked, so the recount
            // runs even when the delete is then cancelled.
            case DELETEINCOMEENTRY:

                // 收款计划删除事项
                recountPayPlan();

                EntryGrid grid = this.getView().getControl("incontpayplanentry");

                // The grid's selected row indexes address the same rows in the model's entry
                // collection, which is how checkIncomeEntry maps them.
                int[] selectRows = grid.getSelectRows();
                DynamicObjectCollection contractPayPlanEntries = this.getModel().getEntryEntity("incontpayplanentry");

                // 校验收款事项
                checkIncomeEntry(args, selectRows, contractPayPlanEntries);
                break;

            case DELETEPAYENTRY:
                // 付款计划删除事项
                recountPayPlan();

                EntryGrid grid1 = this.getView().getControl("outcontpayplanentry");
                int[] selectRows1 = grid1.getSelectRows();
                DynamicObjectCollection outContractPayPlanEntries = this.getModel().getEntryEntity("outcontpayplanentry");
                // 校验付款事项
                checkPayEntry(args, selectRows1, outContractPayPlanEntries);
                break;

            case OPERATION_SHOW_INCOME_COMPARE:
                showIncomeCompare();
                break;
            case OPERATION_SHOW_COMPARE:
                showCompare();
                break;
            // Unaudit is refused while the contract is closed. The contract is reloaded as
            // pmct_contracttpl to read its contractstatus, and the status number is tested against
            // a list that holds only the CLOSED value.
            case OPERATION_UNAUDIT:
                DynamicObject contractf7 = this.getModel().getDataEntity().getDynamicObject("contract");
                contractf7 = BusinessDataServiceHelper.loadSingle(contractf7.getPkValue(), "pmct_contracttpl");
                DynamicObject contStatus = contractf7.getDynamicObject("contractstatus");
                List<String> statusNums = Stream.of(ContractStatusEnum.CLOSED.getValue())
                        .collect(Collectors.toList());
                if (statusNums.contains(contStatus.getString("number"))) {
                    String tip = String.format(
                            ResManager.loadKDString("合同状态为%s，无法反审核。",
                                    "ContractRevisionEditPlugin_13", "pmgt-pmct-formplugin"), contStatus.getString("name"));
                    // The tip names the status by its display name. Cancelling stops the unaudit,
                    // and return skips the rest of the method.
                    this.getView().showTipNotification(tip);
                    args.setCancel(true);
                    return;
                }
                break;
            // Adjust delegates to ContractEditHelper.adjustPayPlan with a map naming the direction
            // plus the entry, percent-model, percent, amount and total fields. For example, an OUT
            // contract passes outcontpayplanentry, outpercentmodel, paypercent and payamount. A
            // direction that is neither OUT nor IN leaves the plan untouched.
            case ADJUST:
                // 获取合同对象
                DynamicObject contract = getContract();
                // 付款方向
                Object payDirection = contract.getString("paydirection");
                Map<String, String> paramMap = new HashMap<>(16);
                if  (PayDirectionEnum.OUT.getValue().equals(payDirection)){
                    paramMap.put("direction", PayDirectionEnum.OUT.getValue());
                    paramMap.put("planEntry", "outcontpayplanentry");
                    paramMap.put("percentModel","outpercentmodel");
                    paramMap.put("payPercent","paypercent");
                    paramMap.put("payAmount","payamount");
                    paramMap.put("Originaloftaxamount", "originaloftaxamount");
                    ContractEditHelper.adjustPayPlan(getView(), paramMap);
                } else if  (PayDirectionEnum.IN.getValue().equals(payDirection)) {
                    paramMap.put("direction", PayDirectionEnum.IN.getValue());
                    paramMap.put("planEntry", "incontpayplanentry");
                    paramMap.put("percentModel","inpercentmodel");
                    paramMap.put("payPercent","incomepercent");
                    paramMap.put("payAmount","incomeamount");
                    paramMap.put("Originaloftaxamount", "originaloftaxamount");
                    ContractEditHelper.adjustPayPlan(getView(), paramMap);
                }
                break;
            // Adding a row to either plan first recounts the plan through recountPayPlan.
            case NEWINCOMEENTRY:
            case NEWPAYENTRY:

                recountPayPlan();
                break;
            default:
                break;
        }
    }

    /**
     * Vetoes deleting outgoing plan rows whose pay item has been used. Rows with conpayitemid 0
     * carry no item and pass, and items no longer present in pmbs_contractpayitem are skipped. For
     * each remaining item the checks run in order: reimbursed amount, paid amount, downstream
     * bills, then applied amount. The first check that fails shows its message, cancels the
     * operation and ends the loop, so at most one message appears.
     */
    private void checkPayEntry(BeforeDoOperationEventArgs args, int[] selectRows, DynamicObjectCollection outContractPayPlanEntries) {

        List<DynamicObject> selectedOutContractPayPlanEntries = Arrays.stream(selectRows)
                .boxed()
                .map(outContractPayPlanEntries::get)
                .filter(entry -> entry.getLong("conpayitemid") != 0L)
                .collect(Collectors.toList());

        for (DynamicObject selectPlanEntry : selectedOutContractPayPlanEntries) {
            long conPayItemId = selectPlanEntry.getLong("conpayitemid");
            if (!QueryServiceHelper.exists("pmbs_contractpayitem", conPayItemId)) {
                continue;
            }

            DynamicObject contractPayItem = BusinessDataServiceHelper.loadSingle(conPayItemId, "pmbs_contractpayitem");

            BigDecimal reimbursedComAmt = contractPayItem.getBigDecimal("reimbursedcomamt");

            // compareTo greater than zero means only a strictly positive amount blocks. Example:
            // reimbursed 0.00 passes here, but a paid amount of 120.00 then fails the next check.
            if (reimbursedComAmt.compareTo(BigDecimal.ZERO) > 0) {
                getView().showTipNotification(ResManager.loadKDString("付款计划已发生报销，无法删除。", "ContractRevisionEditPlugin_14", "pmgt-pmct-formplugin"));
                args.setCancel(true);
                break;
            }

            BigDecimal paidComAmt = contractPayItem.getBigDecimal("paidcomamt");

            if (paidComAmt.compareTo(BigDecimal.ZERO) > 0) {
                getView().showTipNotification(ResManager.loadKDString("付款计划已发生付款，无法删除。", "ContractRevisionEditPlugin_15", "pmgt-pmct-formplugin"));
                args.setCancel(true);
                break;
            }
            String payItemName = contractPayItem.getString("name");
            // 校验付款事项是否存在上下游关系
            Map<String, HashSet<Long>> targetBillIds = BFTrackerServiceHelper.findTargetBills("pmbs_contractpayitembook", new Long[]{contractPayItem.getLong("id")});
            if (!targetBillIds.isEmpty()) {
                getView()
                        .showErrorNotification(String.format(ResManager.loadKDString("“%s”已被引用或下推，无法删除。", "ContractRevisionEditPlugin_16", "pmgt-pmct-formplugin"), payItemName));
                args.setCancel(true);
                break;
            }
            BigDecimal appliedComAmt = contractPayItem.getBigDecimal("appliedcomamt");
            // Unlike the two amounts above, the applied amount goes through
            // NumberHelper.isNullZero, so any value it does not report as null or zero blocks the
            // delete.
            if (!NumberHelper.isNullZero(appliedComAmt)) {
                getView().showTipNotification(ResManager.loadKDString("付款计划已发生付款申请，无法删除。", "ContractRevisionEditPlugin_17", "pmgt-pmct-formplugin"));
                args.setCancel(true);
                return;
            }
        }
    }

    /**
     * Vetoes deleting incoming plan rows whose collect item has been used, checking collected
     * amount, downstream bills on pmbs_contractcolitembook, then applied amount. Rows with
     * conincomeitemid 0 and items no longer stored are skipped. The first two failures end the
     * loop. The applied-amount check cancels but lets the loop go on, so later selected rows are
     * still checked and may add further tips.
     */
    private void checkIncomeEntry(BeforeDoOperationEventArgs args, int[] selectRows, DynamicObjectCollection contractPayPlanEntries) {

        List<DynamicObject> selectedIncomeContractPayPlanEntries = Arrays.stream(selectRows)
                .boxed()
                .map(contractPayPlanEntries::get)
                .filter(entry -> entry.getLong("conincomeitemid") != 0L)
                .collect(Collectors.toList());

        for (DynamicObject selectPlanEntry : selectedIncomeContractPayPlanEntries) {
            long conIncomeItemId = selectPlanEntry.getLong("conincomeitemid");
            if (!QueryServiceHelper.exists("pmbs_contractcollectitem", conIncomeItemId)) {
                continue;
            }

            DynamicObject contractIncomeItem = BusinessDataServiceHelper.loadSingle(conIncomeItemId, "pmbs_contractcollectitem");
            BigDecimal collectedComAmt = contractIncomeItem.getBigDecimal("collectedcomamt");
            if (collectedComAmt.compareTo(BigDecimal.ZERO) > 0){
                getView().showTipNotification(ResManager.loadKDString("收款计划已发生收款，无法删除。", "ContractRevisionEditPlugin_18", "pmgt-pmct-formplugin"));
                args.setCancel(true);
                break;
            }
            String incomeItemName = contractIncomeItem.getString("name");
            // 校验收款事项是否存在上下游关系
            Map<String, HashSet<Long>> targetBillIds = BFTrackerServiceHelper.findTargetBills("pmbs_contractcolitembook", new Long[]{contractIncomeItem.getLong("id")});
            if (!targetBillIds.isEmpty()) {
                getView()
                        .showErrorNotification(String.format(ResManager.loadKDString("“%s”已被引用或下推，无法删除。", "ContractRevisionEditPlugin_21", "pmgt-pmct-formplugin"), incomeItemName));
                args.setCancel(true);
                return;
            }
            BigDecimal appliedComAmt = contractIncomeItem.getBigDecimal("appliedcomamt");

            if (!NumberHelper.isNullZero(appliedComAmt)) {
                getView().showTipNotification(ResManager.loadKDString("收款计划已发生请款，无法删除。", "ContractRevisionEditPlugin_22", "pmgt-pmct-formplugin"));
                args.setCancel(true);
            }
        }
    }


    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);

        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        //如果是新增付款计划事项,需要将供应商设置成合同的供应商信息
        if (StringUtils.equals(operateKey, CTRL_NEWPAYENTRY)) {
            DynamicObjectCollection entries = getModel().getEntryEntity("outcontpayplanentry");
            // The new row is taken to be the last one. Example: with three rows after the add,
            // rowIndex is 2.
            int rowIndex = entries.size() - 1;
            //获取合同
            DynamicObject contract = (DynamicObject) getModel().getValue("contract");
            if (contract != null) {
                // The contract field holds a reference. It is reloaded as pmct_outcontract to read
                // partb, which becomes the row's supplier; with no contract, the supplier stays
                // empty.
                contract = BusinessDataServiceHelper.loadSingle(contract.getPkValue(), EntityMetadataCache.getDataEntityType("pmct_outcontract"));
                getModel().setValue("supplier", contract.getDynamicObject("partb"), rowIndex);
            }
            // The new row has no node setting yet, and ctrlstrategy is kept editable only while a
            // node setting is present, as nodeSettingChange enforces.
            getView().setEnable(Boolean.FALSE, rowIndex, "ctrlstrategy");
            //提交、撤销提交、反审核成功后刷新页面
        } else if (StringUtils.equals(operateKey, OPERATION_SUBMIT)
                || StringUtils.equals(operateKey, OPERATION_UNSUBMIT)
                || StringUtils.equals(operateKey, OPERATION_UNAUDIT)) {
            OperationResult operationResult = args.getOperationResult();
            // Only a successful operation triggers a refresh; a failed one leaves the form as it
            // is.
            if (operationResult.isSuccess()) {
                getView().invokeOperation("refresh");
            }
        }

    }

    /**
     * Fills the display-only bill name columns of both plans once data has loaded; afterBindData
     * repeats the same two calls after binding.
     */
    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        //动态显示付款事项单据名称
        ContractPayItemHelper.setBillNameInPayPlanEntry(getModel());
        //动态显示收款事项单据名称
        ContractCollectItemHelper.setBillNameInContractCollectEntry(getModel());

    }


    /**
     * Opens the outgoing-plan comparison form as a modal in view status. The parameters carry this
     * revision's pk, the contract pk, the REVISE change type, this form id and the current rows
     * serialized, so the comparison also sees unsaved edits.
     */
    private void showCompare() {

        Map<String, Object> param = new HashMap<>();
        //源单id
        param.put("sourceid", getModel().getDataEntity().getPkValue());
        // 合同id
        param.put("contractid", ((DynamicObject) getModel().getValue("contract")).getPkValue());
        // 变更标识
        param.put("changetype", PayPlanSourceEnum.REVISE.getValue());
        //单据
        param.put("formId", "pmct_contractrevision");

        //分录数据
        DynamicObjectType dt = new DynamicObject(EntityMetadataCache.getDataEntityType("pmct_contractrevision"))
                .getDynamicObjectCollection("outcontpayplanentry")
                .getDynamicObjectType();

        // The entry type comes from a fresh, empty revision object, which gives the serializer the
        // row type without touching saved data.
        DynamicObjectCollection outContractPayPlanEntries = getModel().getEntryEntity("outcontpayplanentry");
        param.put("entrydata", DynamicObjectSerializeUtil.serialize(outContractPayPlanEntries.toArray(), dt));

        //显示数据
        BillShowParameter showParameter = new BillShowParameter();
        showParameter.setFormId("pmct_fundplanchange");
        showParameter.setCustomParams(param);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setStatus(OperationStatus.VIEW);
        showParameter.setCaption(ResManager.loadKDString("付款计划变更对比", "ContractRevisionEditPlugin_3", "pmgt-pmct-formplugin"));
        getView().showForm(showParameter);
    }

    /**
     * Incoming-plan counterpart of showCompare: it sends the incontpayplanentry rows to
     * pmct_incomeplanchange with the same parameter keys.
     */
    private void showIncomeCompare() {

        Map<String, Object> param = new HashMap<>();
        //源单id
        param.put("sourceid", this.getModel().getDataEntity().getPkValue());
        // 合同id
        param.put("contractid", ((DynamicObject) getModel().getValue("contract")).getPkValue());
        // 变更标识
        param.put("changetype", PayPlanSourceEnum.REVISE.getValue());
        //单据
        param.put("formId", "pmct_contractrevision");

        //分录数据
        DynamicObjectType dt = new DynamicObject(EntityMetadataCache.getDataEntityType("pmct_contractrevision"))
                .getDynamicObjectCollection("incontpayplanentry")
                .getDynamicObjectType();

        DynamicObjectCollection contractPayPlanEntries = getModel().getEntryEntity("incontpayplanentry");
        param.put("entrydata", DynamicObjectSerializeUtil.serialize(contractPayPlanEntries.toArray(), dt));

        //显示数据
        BillShowParameter showParameter = new BillShowParameter();
        showParameter.setFormId("pmct_incomeplanchange");
        showParameter.setCustomParams(param);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setStatus(OperationStatus.VIEW);
        showParameter.setCaption(ResManager.loadKDString("收款计划变更对比", "ContractRevisionEditPlugin_4", "pmgt-pmct-formplugin"));
        this.getView().showForm(showParameter);
    }

    /**
     * Returns the contract behind this revision, loaded at most once per page. The id and
     * direction come from the custom parameters; if either is missing, both are taken from the
     * model's contract field. The direction picks pmct_outcontract for OUT and pmct_incontract
     * otherwise, and that type is used both to serialize into and to deserialize from the page
     * cache. After the first call the cached copy is returned whatever id is resolved.
     */
    private DynamicObject getContract() {
        //根据合同id查询对象优先从缓存获取
        //获取合同id
        Object contractId = getView().getFormShowParameter().getCustomParam(PAGE_CACHE_CONTRACT_ID);
        //付款方向
        String payDirection = (String) getView().getFormShowParameter().getCustomParam(PAGE_CACHE_PAY_DIRECTION);

        if (contractId == null || payDirection == null) {
            // This fallback reads the contract field; the custom parameters win whenever both are
            // present.
            DynamicObject contract = (DynamicObject) getModel().getValue("contract");
            contractId = contract.getPkValue();
            payDirection = contract.getString("paydirection");
        }

        String contractInfo = getPageCache().get(PAGE_CACHE_CONTRACT);

        String formBillId;
        // 查询合同对象
        if (StringUtils.equals(PayDirectionEnum.OUT.getValue(), payDirection)) {
            formBillId = "pmct_outcontract";
        } else {
            formBillId = "pmct_incontract";
        }

        DynamicObjectType dt = new DynamicObject(EntityMetadataCache.getDataEntityType(formBillId)).getDynamicObjectType();

        DynamicObject contract;
        // A cache hit deserializes the single stored object. A miss loads by pk and stores the
        // result for later calls such as recountPayPlan, which runs on every amount or percent
        // edit.
        if (StringUtils.isNotEmpty(contractInfo)) {
            contract = (DynamicObject) DynamicObjectSerializeUtil.deserialize(contractInfo, dt)[0];
        } else {
            contract = BusinessDataServiceHelper.loadSingle(contractId, formBillId);
            contractInfo = DynamicObjectSerializeUtil.serialize(new DynamicObject[]{contract}, dt);
            getPageCache().put(PAGE_CACHE_CONTRACT, contractInfo);
        }
        return contract;
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        DynamicObject contract = getContract();
        Object contractId = contract.getPkValue();

        // getFromDatabase is false for a revision not yet saved. Only then is org copied from the
        // contract, so a saved revision keeps its own org.
        boolean fromDatabase = getModel().getDataEntity().getDataEntityState().getFromDatabase();
        if (!fromDatabase) {
            getModel().setValue("org", contract.get("org"));
        }

        // 付款方向
        String payDirection = contract.getString("paydirection");
        // 合同金额
        BigDecimal totalOfTaxAmount = contract.getBigDecimal("totaloftaxamount");
        // Total and currency are copied from the contract on every bind, saved or not.
        // originaloftaxamount is the base for the amount and percent conversions in
        // propertyChanged.
        getModel().setValue("originaloftaxamount", totalOfTaxAmount);
        // 签约货币
        DynamicObject signCurrency = contract.getDynamicObject("currency");
        getModel().setValue("currency", signCurrency);

        //动态显示付款事项单据名称
        ContractPayItemHelper.setBillNameInPayPlanEntry(getModel());
        //动态显示收款事项单据名称
        ContractCollectItemHelper.setBillNameInContractCollectEntry(getModel());

        //  处理节点设置
        DynamicObjectCollection payPlanEntrys = getModel().getEntryEntity("outcontpayplanentry");
        // 先查询所有源单的进度信息
        Map<String, Map<Object, String>> completeMap = ContractPayItemHelper.getSrcObjCompleteMap(payPlanEntrys.toArray(new DynamicObject[payPlanEntrys.size()]));
        Map<Object, String> mapData = completeMap.get(NodeSettingSourceEnum.PMBS_TASK.getValue());
        for (DynamicObject payPlanEntry : payPlanEntrys) {
            // 如果节点设置不为空
            DynamicObject nodeSetting = payPlanEntry.getDynamicObject("nodesetting");
            // Only rows whose node setting is a stored task get a state. The node is reloaded, and
            // its id looks up the state in mapData.
            if (null != nodeSetting && QueryServiceHelper.exists(NodeSettingSourceEnum.PMBS_TASK.getValue(), nodeSetting.getPkValue())) {
                // 查询数据
                nodeSetting = BusinessDataServiceHelper.loadSingle(nodeSetting.getPkValue(), NodeSettingSourceEnum.PMBS_TASK.getValue());
               payPlanEntry.set("taskcompletestate",mapData.get(nodeSetting.getLong("id")));
               Long payItemId = payPlanEntry.getLong("conpayitemid");
               // 如果事项id不为空且不存在付款事项
                if (0L != payItemId && !QueryServiceHelper.exists("pmbs_contractpayitem", (Object) payItemId)) {
                    payPlanEntry.set("conpayitemid", null);
                }
            }
        }
        // The entry values above were set on the data objects directly, so the grid is refreshed
        // to show them.
        this.getView().updateView("outcontpayplanentry");

        //  处理收款节点设置
        DynamicObjectCollection incomePlanEntrys = getModel().getEntryEntity("incontpayplanentry");
        // 先查询所有源单的进度信息
        Map<String, Map<Object, String>> inCompleteMap = getSrcObjCompleteMap(incomePlanEntrys.toArray(new DynamicObject[incomePlanEntrys.size()]));
        Map<Object, String> inMapData = inCompleteMap.get(NodeSettingSourceEnum.PMBS_TASK.getValue());
        for (DynamicObject incomePlanEntry : incomePlanEntrys) {
            // 如果节点设置不为空
            DynamicObject nodeSetting = incomePlanEntry.getDynamicObject("incomenodesetting");
            if (null != nodeSetting && QueryServiceHelper.exists(NodeSettingSourceEnum.PMBS_TASK.getValue(), nodeSetting.getPkValue())) {
                // 查询数据
                nodeSetting = BusinessDataServiceHelper.loadSingle(nodeSetting.getPkValue(), NodeSettingSourceEnum.PMBS_TASK.getValue());
                incomePlanEntry.set("incomecompletestate", inMapData.get(nodeSetting.getLong("id")));
                Long incomeItemId = incomePlanEntry.getLong("conincomeitemid");
                if (0L != incomeItemId && !QueryServiceHelper.exists("pmbs_contractcollectitem", (Object) incomeItemId)) {
                    incomePlanEntry.set("conincomeitemid", null);
                }
            }

        }
        this.getView().updateView("incontpayplanentry");


        BillShowParameter billShowParameter = (BillShowParameter) ((BillView) e.getSource()).getFormShowParameter();
        // The comparison with the previous version runs only when the form was opened in audit
        // status.
        if (BillOperationStatus.AUDIT.getValue() == billShowParameter.getBillStatus().getValue()) {
            Object contractRevisionPk = billShowParameter.getPkId();
            DynamicObject currentRevision = BusinessDataServiceHelper.loadSingle(contractRevisionPk, "pmct_contractrevision");

            // Finds the checked revision one version below this one. Example: for revision version
            // 3, the filter asks for a checked revision of the same contract with versionnumber 2.
            // With none found, nothing is highlighted.
            QFilter contractRevisionFilter = new QFilter("contract", "=", Long.parseLong(contractId.toString()))
                    .and("billstatus", "=", StatusEnum.CHECKED.getValue())
                    .and("versionnumber", "=", currentRevision.getBigDecimal("versionnumber").subtract(BigDecimal.ONE));
            DynamicObject[] revisions = BusinessDataServiceHelper.load("pmct_contractrevision", "", new QFilter[] { contractRevisionFilter });
            DynamicObject preContract = null;
            if (revisions.length > 0) {
                preContract = revisions[0];
                // The revision is reloaded by pk because the filter query loaded no fields, and
                // the comparisons need header values and entries.
                preContract = BusinessDataServiceHelper.loadSingle(preContract.getPkValue(), "pmct_contractrevision");
            }
            if (preContract == null) {
                return;
            }

            //比较基本信息区域
            String contName = (String) getModel().getValue("contractname");
            // One style map with a single font-color entry is reused, so every changed header
            // field gets the same style.
            Map<String, Object> styleMap = new HashMap<>();
            if (contName != null && !contName.equals(preContract.get("contractname"))) {
                styleMap.put("fc", "#FF0000");
                getView().updateControlMetadata("contractname", styleMap);
            }
            BigDecimal payRate = (BigDecimal) getModel().getValue("payrate");
            // A changed pay rate is detected by numeric comparison, so 5.0 and 5.00 count as
            // equal.
            if (payRate != null && payRate.compareTo((BigDecimal) preContract.get("payrate")) != 0) {
                styleMap.put("fc", "#FF0000");
                getView().updateControlMetadata("payrate", styleMap);
            }

            String description = (String) getModel().getValue("description");
            if (description != null && !description.equals(preContract.get("description"))) {
                styleMap.put("fc", "#FF0000");
                getView().updateControlMetadata("description", styleMap);
            }

            //风险信息
            compareRiskEntry(preContract);
            // IN contracts compare incoming rows; any other direction compares outgoing rows.
            if(PayDirectionEnum.IN.getValue().equals(payDirection)){
                compareInEntry(preContract);
            }else {
                comparePayEntry(preContract);
            }
        }
    }



    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);

        String name = e.getProperty().getName();

        // The current row of each plan is read up front. The amount and percent branches read the
        // changed value from these rows, not from the change set.
        int currentInRowIndex = getModel().getEntryCurrentRowIndex("incontpayplanentry");
        int currentOutRowIndex = getModel().getEntryCurrentRowIndex("outcontpayplanentry");

        DynamicObject inContPayPlanEntry = getModel().getEntryRowEntity("incontpayplanentry", currentInRowIndex);
        DynamicObject outContPayPlanEntry = getModel().getEntryRowEntity("outcontpayplanentry", currentOutRowIndex);

        // Only the first change in the set is used; its row and old and new values feed the
        // node-setting and strategy handlers.
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        Object newValue = e.getChangeSet()[0].getNewValue();
        Object oldValue = e.getChangeSet()[0].getOldValue();

        if (StringUtils.equals(name, "payamount")) {

            // 付款计划重算比例
            recountPayPlan();
            // 合同原始金额
            BigDecimal originalOfTaxAmount = (BigDecimal) getModel().getValue("originaloftaxamount");
            // A missing or zero contract total stops here, so no percent is derived and no
            // division by zero happens.
            if (originalOfTaxAmount == null || originalOfTaxAmount.compareTo(BigDecimal.ZERO) == 0) {
                return;
            }

            // 获取付款金额
            BigDecimal payAmount = outContPayPlanEntry.getBigDecimal("payamount");

            // beginInit and endInit wrap the derived write so it raises no further property
            // change. Without them, setting paypercent would enter the paypercent branch, which
            // would rewrite payamount in turn.
            getModel().beginInit();

            // Example: a total of 200000 and an amount of 50000 give 50000/200000 = 0.2500000000
            // at scale 10, and times 100 that is 25 percent.
            getModel().setValue("paypercent", payAmount.divide(originalOfTaxAmount, 10, RoundingMode.HALF_UP).multiply(new BigDecimal(100)));
            getModel().endInit();

            // Writes made in init mode are not pushed to the grid, so the one changed cell is
            // refreshed by hand.
            getView().updateView("paypercent",currentOutRowIndex);

        } else if (StringUtils.equals(name, "paypercent")) {

            recountPayPlan();

            BigDecimal originalOfTaxAmount = (BigDecimal) getModel().getValue("originaloftaxamount");
            BigDecimal payPercent = outContPayPlanEntry.getBigDecimal("paypercent");
            getModel().beginInit();

            // The percent is divided by 100 at scale 6 before multiplying, which rounds percent
            // digits past the fourth decimal. Example: a total of 200000 and 25 percent give
            // 0.250000 × 200000 = 50000; 33.33335 percent becomes 0.333334 before multiplying.
            getModel().setValue("payamount", originalOfTaxAmount.multiply(payPercent.divide(BigDecimal.valueOf(100), 6, RoundingMode.HALF_UP)));

            getModel().endInit();

            getView().updateView("payamount", currentOutRowIndex);

        } else if (StringUtils.equals(name, "incomepercent")) {

            recountPayPlan();

            BigDecimal originalOfTaxAmount = (BigDecimal) getModel().getValue("originaloftaxamount");
            BigDecimal payPercent = inContPayPlanEntry.getBigDecimal("incomepercent");
            getModel().beginInit();

            // The income conversion divides at scale 10 instead, so 33.33335 percent stays
            // 0.3333335 before multiplying.
            getModel().setValue("incomeamount", originalOfTaxAmount.multiply(payPercent.divide(BigDecimal.valueOf(100), 10, RoundingMode.HALF_UP)));

            getModel().endInit();

            getView().updateView("incomeamount", currentInRowIndex);


        } else if (StringUtils.equals(name, "incomeamount")) {

            recountPayPlan();

            BigDecimal originalOfTaxAmount = (BigDecimal) getModel().getValue("originaloftaxamount");
            // Same guard as for payamount: a missing or zero total leaves incomepercent unchanged.
            if (originalOfTaxAmount == null || originalOfTaxAmount.compareTo(BigDecimal.ZERO) == 0) {
                return;
            }

            BigDecimal payAmount = inContPayPlanEntry.getBigDecimal("incomeamount");
            getModel().beginInit();

            // Same formula as for payamount: the amount is divided by the total at scale 10 and
            // then multiplied by 100.
            getModel().setValue("incomepercent", payAmount.divide(originalOfTaxAmount, 10, RoundingMode.HALF_UP).multiply(new BigDecimal(100)));
            getModel().endInit();

            getView().updateView("incomepercent", currentInRowIndex);

        } else if (StringUtils.equals(name, "nodesetting")) {
            // 如果是节点设置字段改变
            nodeSettingChange(rowIndex, newValue, oldValue);
        } else if (StringUtils.equals(name, "ctrlstrategy")) {
            // 如果是控制策略字段改变
            ctrlStrategyChange(rowIndex, newValue, oldValue);
        } else if (StringUtils.equals(name, "incomenodesetting")) {
            // 如果是节点设置字段改变
            incomeNodeSettingChange(rowIndex, newValue, oldValue);
        } else if (StringUtils.equals(name, "incomectrlstrategy")) {
            // 如果是控制策略字段改变
            incomeCtrlStrategyChange(rowIndex, newValue, oldValue);
        }


    }

    /**
     * Reacts to a new node setting on an outgoing row. It may ask for confirmation and record what
     * confirmCallBack needs to undo the change. It keeps ctrlstrategy editable only while a node
     * is set, and it derives taskcompletestate from the node's completion status.
     */
    protected void nodeSettingChange(int rowIndex, Object newValue, Object oldValue) {
        // This is a reference comparison: it returns when both values are null or are the very
        // same object, while two distinct objects for one record go on.
        if (newValue == oldValue) {
            return;
        }
        DynamicObject rowEntry = getModel().getEntryRowEntity("outcontpayplanentry", rowIndex);
        if (null == rowEntry) {
            return;
        }
        // 如果事项不为空
        Long sourceId = rowEntry.getLong("conpayitemid");
        // An id of 0 means the row has no pay item; otherwise the item is loaded to read its name
        // and stored node setting.
        DynamicObject payItem = sourceId == 0L ? null : (DynamicObject) BusinessDataServiceHelper.loadSingle(sourceId, "pmbs_contractpayitem");
        String payItemName = null == payItem ? null : payItem.getString("name");
        Long payItemNodeId = null;
        if (null != payItem && null != payItem.getDynamicObject("nodesetting")) {
            payItemNodeId = payItem.getDynamicObject("nodesetting").getLong("id");
        }
        // 如果事项不为空，则提示用户
        if (sourceId != 0L && null == this.getPageCache().get("rowIndex") && null != oldValue && null != payItemNodeId && ((DynamicObject) oldValue).getLong("id") == payItemNodeId.longValue()) {
            getView().showConfirm(String.format(ResManager.loadKDString("条目名称：%s的收款节点设置已修改，是否继续？", "ContractRevisionEditPlugin_19", "pmgt-pmct-formplugin"), payItemName), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("nodesetting", this));
            String nodeSettingOldId = null != oldValue ? ((DynamicObject) oldValue).getString("id") : null;
            this.getPageCache().put("oldValue", nodeSettingOldId);
            this.getPageCache().put("rowIndex", String.valueOf(rowIndex));
        } else {
            this.getPageCache().remove("oldValue");
            this.getPageCache().remove("rowIndex");
        }
        // Clearing the node also clears the strategy in init mode, so ctrlStrategyChange does not
        // run for it. The completion state is then cleared and the strategy cell locked.
        if (newValue == null) {
            // 如果节点设置在切换的时候为空了, 则把控制策略清空
            getModel().beginInit();
            getModel().setValue("ctrlstrategy", null, rowIndex);
            getModel().endInit();
            getView().updateView("ctrlstrategy", rowIndex);

            getModel().setValue("taskcompletestate", null, rowIndex);

            getView().setEnable(false, rowIndex, "ctrlstrategy");
            return;
        }
        // 节点设置
        getView().setEnable(true, rowIndex, "ctrlstrategy");

        DynamicObject nodeSetting = (DynamicObject) newValue;
        // 如果节点没有完成状态字段，去查询一下
        if (null == nodeSetting.getDynamicObjectType().getProperty("completionstatus") && QueryServiceHelper.exists(NodeSettingSourceEnum.PMBS_TASK.getValue(), nodeSetting.getPkValue())) {
            nodeSetting = BusinessDataServiceHelper.loadSingle(nodeSetting.getPkValue(), NodeSettingSourceEnum.PMBS_TASK.getValue());
        }
        // 节点完成情况
        String completionStatus = nodeSetting.getString("completionstatus");
        // 节点完成情况为延期完成/按期完成对应状态为”完成“,否则为“未完成”
        String status;
        // Example: a node in ONTIMECOMPLETE or OVERDUECOMPLETE gives COMPLETE; any other status,
        // null included, gives INCOMPLETE.
        if (CompletionStatusEnum.OVERDUECOMPLETE.getValue().equals(completionStatus) || CompletionStatusEnum.ONTIMECOMPLETE.getValue().equals(completionStatus)) {
            status = TaskCompleteStateEnum.COMPLETE.getValue();
        } else {
            status = TaskCompleteStateEnum.INCOMPLETE.getValue();
        }
        getModel().setValue("taskcompletestate", status, rowIndex);
    }

    /**
     * Income counterpart of ctrlStrategyChange. It asks before a row leaves the control strategy
     * stored on its collect item, and it clears incomecompletestate when the strategy is cleared.
     */
    protected void incomeCtrlStrategyChange(int rowIndex, Object newValue, Object oldValue) {
        if (newValue == oldValue) {
            return;
        }
        DynamicObject rowEntry = getModel().getEntryRowEntity("incontpayplanentry", rowIndex);
        // 如果事项不为空
        Long sourceId = rowEntry.getLong("conincomeitemid");
        DynamicObject incomeItem = sourceId == 0L ? null : (DynamicObject) BusinessDataServiceHelper.loadSingle(sourceId, "pmbs_contractcollectitem");
        String incomeItemName = null == incomeItem ? null : incomeItem.getString("name");
        String incomeItemStrategy = null == incomeItem ? null : incomeItem.getString("ctrlstrategy");
        // The old value is compared as text with the item's ctrlstrategy, and no confirmation is
        // shown while another one is pending.
        if (sourceId != 0L && null == this.getPageCache().get("rowIndex") && null != oldValue && StringUtils.equals(incomeItemStrategy, oldValue.toString())) {
            getView().showConfirm(String.format(ResManager.loadKDString("条目名称：%s的控制策略已修改，是否继续？", "ContractRevisionEditPlugin_20", "pmgt-pmct-formplugin"), incomeItemName), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("incomectrlstrategy", this));
            String ctrlStrategyOldValue = null != oldValue ? oldValue.toString() : null;
            this.getPageCache().put("oldValue", ctrlStrategyOldValue);
            this.getPageCache().put("rowIndex", String.valueOf(rowIndex));
        } else {
            this.getPageCache().remove("oldValue");
            this.getPageCache().remove("rowIndex");
        }
        // Only a cleared strategy touches the completion state; setting a new strategy leaves it
        // as it is.
        if (newValue == null) {
            // 如果控制策略被清空, 则把完成状态清空
            getModel().setValue("incomecompletestate", null, rowIndex);
        }
    }

    /**
     * Income counterpart of nodeSettingChange, working on incomenodesetting, incomectrlstrategy
     * and incomecompletestate of incontpayplanentry against the node stored on the collect item.
     */
    protected void incomeNodeSettingChange(int rowIndex, Object newValue, Object oldValue) {
        if (newValue == oldValue) {
            return;
        }
        DynamicObject rowEntry = getModel().getEntryRowEntity("incontpayplanentry", rowIndex);
        // 如果事项不为空
        Long sourceId = rowEntry.getLong("conincomeitemid");
        DynamicObject incomeItem = sourceId == 0L ? null : (DynamicObject) BusinessDataServiceHelper.loadSingle(sourceId, "pmbs_contractcollectitem");
        String incomeItemName = null == incomeItem ? null : incomeItem.getString("name");
        Long incomeItemNodeId = null;
        if (null != incomeItem && null != incomeItem.getDynamicObject("nodesetting")) {
            incomeItemNodeId = incomeItem.getDynamicObject("nodesetting").getLong("id");
        }
        // 如果事项不为空，则提示用户
        if (sourceId != 0L && null == this.getPageCache().get("rowIndex") && null != oldValue && null != incomeItemNodeId && ((DynamicObject) oldValue).getLong("id") == incomeItemNodeId.longValue()) {
            getView().showConfirm(String.format(ResManager.loadKDString("条目名称：%s的收款节点设置已修改，是否继续？", "ContractRevisionEditPlugin_19", "pmgt-pmct-formplugin"), incomeItemName), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("incomenodesetting", this));
            String nodeSettingOldId = null != oldValue ? ((DynamicObject) oldValue).getString("id") : null;
            this.getPageCache().put("oldValue", nodeSettingOldId);
            this.getPageCache().put("rowIndex", String.valueOf(rowIndex));
        } else {
            this.getPageCache().remove("oldValue");
            this.getPageCache().remove("rowIndex");
        }
        // Clearing the node clears and locks incomectrlstrategy in init mode and empties the
        // completion state.
        if (newValue == null) {
            // 如果节点设置在切换的时候为空了, 则把控制策略清空
            getModel().beginInit();
            getModel().setValue("incomectrlstrategy", null, rowIndex);
            getModel().endInit();
            getView().updateView("incomectrlstrategy", rowIndex);
            getModel().setValue("incomecompletestate", null, rowIndex);
            getView().setEnable(false, rowIndex, "incomectrlstrategy");
            return;
        }
        // 节点设置
        getView().setEnable(true, rowIndex, "incomectrlstrategy");

        DynamicObject nodeSetting = (DynamicObject) newValue;
        // 如果节点没有完成状态字段，去查询一下
        if (null == nodeSetting.getDynamicObjectType().getProperty("completionstatus") && QueryServiceHelper.exists(NodeSettingSourceEnum.PMBS_TASK.getValue(), nodeSetting.getPkValue())) {
            nodeSetting = BusinessDataServiceHelper.loadSingle(nodeSetting.getPkValue(), NodeSettingSourceEnum.PMBS_TASK.getValue());
        }
        // 节点完成情况
        String completionStatus = nodeSetting.getString("completionstatus");
        // 节点完成情况为延期完成/按期完成对应状态为”完成“,否则为“未完成”
        String status;
        // Complete only for the on-time or overdue complete status; every other value marks the
        // row incomplete.
        if (CompletionStatusEnum.OVERDUECOMPLETE.getValue().equals(completionStatus) || CompletionStatusEnum.ONTIMECOMPLETE.getValue().equals(completionStatus)) {
            status = TaskCompleteStateEnum.COMPLETE.getValue();
        } else {
            status = TaskCompleteStateEnum.INCOMPLETE.getValue();
        }
        getModel().setValue("incomecompletestate", status, rowIndex);
    }

    /**
     * Asks before an outgoing row leaves the control strategy stored on its pay item, and clears
     * taskcompletestate when the strategy is cleared.
     */
    private void ctrlStrategyChange(int rowIndex, Object newValue, Object oldValue) {
        if (newValue == oldValue){
            return;
        }

        DynamicObject rowEntry = getModel().getEntryRowEntity("outcontpayplanentry", rowIndex);

        // 如果事项不为空
        Long sourceId = rowEntry.getLong("conpayitemid");
        DynamicObject payItem = sourceId == 0L ? null : BusinessDataServiceHelper.loadSingle(sourceId, "pmbs_contractpayitem");
        String payItemName = null == payItem ? null : payItem.getString("name");
        String payItemStrategy = null == payItem ? null : payItem.getString("ctrlstrategy");
        // 如果事项不为空，则提示用户
        if (sourceId != 0L && null == this.getPageCache().get("rowIndex") && null != oldValue && StringUtils.equals(payItemStrategy, oldValue.toString())) {
            getView().showConfirm(String.format(ResManager.loadKDString("条目名称：%s的控制策略已修改，是否继续？",
                    "ContractRevisionEditPlugin_20", "pmgt-pmct-formplugin"), payItemName),
                    MessageBoxOptions.OKCancel, new ConfirmCallBackListener("ctrlstrategy", this));
            String ctrlStrategyOldValue = null != oldValue ? oldValue.toString() : null;
            this.getPageCache().put("oldValue", ctrlStrategyOldValue);
            this.getPageCache().put("rowIndex", String.valueOf(rowIndex));
        }else {
            this.getPageCache().remove("oldValue");
            this.getPageCache().remove("rowIndex");
        }

        // A new non-null strategy leaves the completion state untouched.
        if (newValue == null){
            //  如果控制策略被清空, 则把完成状态清空
            getModel().setValue("taskcompletestate", null, rowIndex);
        }
    }

    /**
     * 比对收款条目设置
     * @param cont
     */
    private void compareInEntry(DynamicObject cont){

        DynamicObjectCollection contInEntries = cont.getDynamicObjectCollection("incontpayplanentry");

        // Keys are the previous revision's row pks as Long, so a current row matches only when its
        // insourceid holds the same Long value.
        Map<Object, DynamicObject> contInEntryMap = contInEntries.stream().collect(Collectors.toMap(o -> (Long) o.getPkValue(), Function.identity()));

        // 变更单分录
        int entryRowCount = this.getModel().getEntryRowCount("incontpayplanentry");
        EntryGrid entryGrid = this.getControl("incontpayplanentry");
        // When the previous revision has no incoming rows, every current row counts as new and is
        // painted green.
        if (!contInEntries.isEmpty()) {
            for (int i = 0; i < entryRowCount; i++) {
                DynamicObject inEntry = getModel().getEntryRowEntity("incontpayplanentry", i);
                Object resourceId = inEntry.get("insourceid");
                // Rows without a matching source are new and turn green. Matched rows turn red on
                // the first differing field and otherwise keep their color.
                if (resourceId != null && contInEntryMap.get(resourceId) != null) {
                    DynamicObject contInEntry = contInEntryMap.get(resourceId);
                    // Nulls on the current side become zero or an empty string so the comparisons
                    // do not fail; previous-side values are compared as stored. Example: a current
                    // amount of null and a previous amount of 0.00 compare equal.
                    BigDecimal inAmount = Optional.ofNullable(inEntry.getBigDecimal("incomeamount")).orElse(BigDecimal.ZERO);
                    Object inType = Optional.ofNullable(inEntry.get("incometype")).orElse("");
                    BigDecimal inPercent = Optional.ofNullable(inEntry.getBigDecimal("incomepercent")).orElse(BigDecimal.ZERO);
                    Object inPlanTime = Optional.ofNullable(inEntry.get("planincometime")).orElse("");
                    Object inDescription = Optional.ofNullable(inEntry.get("incomedescription")).orElse("");
                    Object incomeMethod = Optional.ofNullable(inEntry.get("incomemethod")).orElse("");

                    // 分录收款金额不一致, 整行标红
                    if (inAmount.compareTo(contInEntry.getBigDecimal("incomeamount"))!= 0) {
                        entryGrid.setRowBackcolor("red", new int[]{i});
                        //收款事项类型不一致, 整行标红
                    } else if(!inType.equals(contInEntry.get("incometype"))) {
                        entryGrid.setRowBackcolor("red", new int[]{i});
                        //其次比较收款比例、计划收款时间、收款描述、收款方式
                    } else if (inPercent.compareTo(contInEntry.getBigDecimal("incomepercent"))!=0){
                        entryGrid.setRowBackcolor("red", new int[]{i});
                    } else if (!inPlanTime.equals(contInEntry.get("planincometime"))){
                        entryGrid.setRowBackcolor("red", new int[]{i});
                    } else if (!inDescription.equals(contInEntry.get("incomedescription"))){
                        entryGrid.setRowBackcolor("red", new int[]{i});
                    } else if (!incomeMethod.equals(contInEntry.get("incomemethod"))){
                        entryGrid.setRowBackcolor("red", new int[]{i});
                    }
                } else {
                    entryGrid.setRowBackcolor("green",new int[] { i });
                }
            }
        }else{
            for (int i = 0; i < entryRowCount; i++) {
                entryGrid.setRowBackcolor("green",new int[] { i });
            }
        }
    }

    /**
     * 比对付款条目设置
     * @param cont
     */
    private void comparePayEntry(DynamicObject cont){

        // 合同付款列表
        DynamicObjectCollection contPayEntries = cont.getDynamicObjectCollection("outcontpayplanentry");
        // The map is keyed by the previous rows' Long pks, and payplansourceid is read as a long,
        // so the lookup uses the same type.
        Map<Long, DynamicObject> contPayEntryMap = contPayEntries.stream().collect(Collectors.toMap(o -> (Long) o.getPkValue(), Function.identity()));

        // 变更单分录
        int entryRowCount = this.getModel().getEntryRowCount("outcontpayplanentry");
        EntryGrid entryGrid = this.getControl("outcontpayplanentry");

        if (!contPayEntries.isEmpty()) {
            for (int i = 0; i < entryRowCount; i++) {
                DynamicObject viewPayEntry = getModel().getEntryRowEntity("outcontpayplanentry", i);
                Long viewPaySourceId = viewPayEntry.getLong("payplansourceid");
                BigDecimal viewPayAmount =  Optional.ofNullable(viewPayEntry.getBigDecimal("payamount")).orElse(BigDecimal.ZERO);
                String viewPayType = Optional.ofNullable(viewPayEntry.getString("paytype")).orElse("");
                BigDecimal viewPayPercent = Optional.ofNullable(viewPayEntry.getBigDecimal("paypercent")).orElse(BigDecimal.ZERO);
                // The plan time stays nullable. The three date branches below cover the current
                // side null, the previous side null, and both present with different instants.
                Date viewPlanPayTime = viewPayEntry.getDate("planpaytime");
                String viewPayDescription = Optional.ofNullable(viewPayEntry.getString("paydescription")).orElse("");
                String viewPayMethod = Optional.ofNullable(viewPayEntry.getString("paymethod")).orElse("");

                // Logs each row's pk, source id and percent at info level.
                LOG.info("pk:{}, viewPaySourceId:{}, viewPayPercent:{}", viewPayEntry.getPkValue(), viewPaySourceId, viewPayPercent);

                // A source id of 0, or one missing from the previous revision, marks an added row.
                if (viewPaySourceId == 0L || contPayEntryMap.get(viewPaySourceId) == null) {
                    entryGrid.setRowBackcolor("green",new int[] { i });
                    continue;
                }


                DynamicObject contPayEntry = contPayEntryMap.get(viewPaySourceId);
                // 分录付款金额不一致, 整行标红
                if (viewPayAmount.compareTo(contPayEntry.getBigDecimal("payamount"))!= 0) {
                    entryGrid.setRowBackcolor("red", new int[]{i});
                } else if(!viewPayType.equals(contPayEntry.get("paytype"))) {
                    entryGrid.setRowBackcolor("red", new int[]{i});
                } else if (viewPayPercent.compareTo(contPayEntry.getBigDecimal("paypercent"))!=0){
                    entryGrid.setRowBackcolor("red", new int[]{i});
                } else if (viewPlanPayTime == null && contPayEntry.getDate("planpaytime") != null){
                    entryGrid.setRowBackcolor("red", new int[]{i});
                } else if (viewPlanPayTime != null && contPayEntry.getDate("planpaytime") == null){
                    entryGrid.setRowBackcolor("red", new int[]{i});
                } else if (viewPlanPayTime != null && contPayEntry.getDate("planpaytime") != null && viewPlanPayTime.compareTo(contPayEntry.getDate("planpaytime")) != 0){
                    entryGrid.setRowBackcolor("red", new int[]{i});
                } else if (!viewPayDescription.equals(contPayEntry.get("paydescription"))){
                    entryGrid.setRowBackcolor("red", new int[]{i});
                } else if (!viewPayMethod.equals(contPayEntry.get("paymethod"))){
                    entryGrid.setRowBackcolor("red", new int[]{i});
                }
            }
        }else{
            for (int i = 0; i < entryRowCount; i++) {
                entryGrid.setRowBackcolor("green",new int[] { i });
            }
        }

    }
    /**
     * 比对风险条目设置
     * @param cont
     */
    private void compareRiskEntry(DynamicObject cont){

        // 合同风险列表
        DynamicObjectCollection riskEntry = cont.getDynamicObjectCollection("riskentry");
        // The previous risk rows are keyed by their "id" value, and a current row matches through
        // risksourceid.
        Map<Object, DynamicObject> contRiskEntryMap = riskEntry.stream().collect(Collectors.toMap(o -> o.get("id"), Function.identity()));

        // 变更单分录
        int entryRowCount = this.getModel().getEntryRowCount("riskentry");
        EntryGrid entryGrid = this.getControl("riskentry");


        // Matched rows get a cell color on each changed field separately, so several cells of one
        // row can be marked. Unmatched rows, or every row when the previous revision has no risks,
        // get a whole-row color instead.
        if ( !riskEntry.isEmpty()) {
            for (int i = 0; i < entryRowCount; i++) {
                DynamicObject risk = getModel().getEntryRowEntity("riskentry", i);

                Object resourceId = risk.get("risksourceid");
                if (resourceId != null && contRiskEntryMap.get(resourceId) != null) {

                    DynamicObject contRiskEntry = contRiskEntryMap.get(resourceId);

                    // Current-side nulls become an empty string before each field is compared with
                    // the previous row's stored value.
                    Object riskName = Optional.ofNullable(risk.get("riskname")).orElse("");
                    Object measures = Optional.ofNullable(risk.get("measures")).orElse("");
                    Object isLegalRisk = Optional.ofNullable(risk.get("islegalrisk")).orElse("");
                    Object riskDesc = Optional.ofNullable(risk.get("riskdesc")).orElse("");
                    Object riskType = Optional.ofNullable(risk.get("risktype")).orElse("");

                    if (!riskName.equals(contRiskEntry.get("riskname"))) {
                        setCellColor(entryGrid, i, "riskname", "#dee5f7");
                    }

                    if (!measures.equals(contRiskEntry.get("measures"))) {
                        setCellColor(entryGrid, i, "measures", "#dee5f7");
                    }

                    if (!isLegalRisk.equals(contRiskEntry.get("islegalrisk"))) {
                        setCellColor(entryGrid, i, "islegalrisk", "#dee5f7");
                    }

                    if (!riskDesc.equals(contRiskEntry.get("riskdesc"))){
                        setCellColor(entryGrid, i, "riskdesc", "#dee5f7");
                    }

                    if (!riskType.equals(contRiskEntry.get("risktype"))){
                        setCellColor(entryGrid, i, "risktype", "#dee5f7");
                    }
                } else {
                    entryGrid.setRowBackcolor("#e5f1e9",new int[] { i });
                }
            }
        }else{
            for (int i = 0; i < entryRowCount; i++) {
                entryGrid.setRowBackcolor("#e5f1e9",new int[] { i });
            }
        }

    }

    /**
     * 设置单元格背景颜色
     * @param entryGrid
     * @param i
     * @param field
     * @param color
     */
    private void setCellColor(EntryGrid entryGrid, int i, String field, String color){
        //实例化单元格对象
        List<CellStyle> csList = new  ArrayList<CellStyle>();
        // Each call builds one style naming a single field and row, so setCellStyle receives a
        // one-element list.
        CellStyle cs = new   CellStyle();
        cs.setBackColor(color);
        //单元格标识
        cs.setFieldKey(field);
        cs.setRow(i);
        csList.add(cs);

        entryGrid.setCellStyle(csList);
    }




    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        MessageBoxResult result = messageBoxClosedEvent.getResult();

        // Each case matches a callback id given to showConfirm. The four field cases undo a change
        // on Cancel, using the page-cache pair left by the change handlers.
        switch (callBackId) {
            case REVISECONFIRM_CALLBACK:
                getView().close();
                break;
            case PAYAMOUNT_CALLBACK:
                // Only an explicit Yes submits; any other answer leaves the bill as it is.
                if (MessageBoxResult.Yes == result)
                    getView().invokeOperation("submit");
                break;
            case "nodesetting":
                if (result == MessageBoxResult.Cancel) {
                    // The cached old node id is parsed back to a Long; with no cached id, the
                    // field is set to null.
                    Long oldValue = null != this.getPageCache().get("oldValue") ? Long.valueOf(Long.parseLong(this.getPageCache().get("oldValue"))) : null;
                    int rowIndex = Integer.parseInt(this.getPageCache().get("rowIndex"));
                    // Restoring raises propertyChanged again. Because rowIndex is still cached at
                    // that moment, the handler skips a second prompt, clears the pair itself and
                    // recomputes the dependent fields for the restored value.
                    this.getModel().setValue("nodesetting", oldValue, rowIndex);
                }
                // The pair is removed after either answer, so the next change can prompt again.
                this.getPageCache().remove("oldValue");
                this.getPageCache().remove("rowIndex");
                break;
            case "ctrlstrategy":
                if (result == MessageBoxResult.Cancel) {
                    String oldValue = this.getPageCache().get("oldValue");
                    int rowIndex = Integer.parseInt(this.getPageCache().get("rowIndex"));
                    // Strategy values are cached as text and written back as text.
                    this.getModel().setValue("ctrlstrategy", oldValue, rowIndex);
                }
                this.getPageCache().remove("oldValue");
                this.getPageCache().remove("rowIndex");
                break;
            case "incomenodesetting":
                if (result == MessageBoxResult.Cancel) {
                    Long oldValue = null != this.getPageCache().get("oldValue") ? Long.valueOf(Long.parseLong(this.getPageCache().get("oldValue"))) : null;
                    int rowIndex = Integer.parseInt(this.getPageCache().get("rowIndex"));
                    this.getModel().setValue("incomenodesetting", oldValue, rowIndex);
                }
                this.getPageCache().remove("oldValue");
                this.getPageCache().remove("rowIndex");
                break;
            case "incomectrlstrategy":
                if (result == MessageBoxResult.Cancel) {
                    String oldValue = this.getPageCache().get("oldValue");
                    int rowIndex = Integer.parseInt(this.getPageCache().get("rowIndex"));
                    this.getModel().setValue("incomectrlstrategy", oldValue, rowIndex);
                }
                this.getPageCache().remove("oldValue");
                this.getPageCache().remove("rowIndex");
                break;
            default:
                break;
        }
    }

    /**
     * Rebuilds the incoming plan rows from the contract's collect items, so a new revision starts
     * from the contract's current plan.
     */
    private void loadIncomePlanEntry(DynamicObject contract) {
        DynamicObjectCollection viewInContractPayPlanEntries = getModel().getEntryEntity("incontpayplanentry");
        // 以最新的合同数据为准
        if (viewInContractPayPlanEntries.size() > 0) {
            // Existing rows are dropped first, making the contract's items the only source of
            // rows.
            viewInContractPayPlanEntries.clear();
        }
        Object contractPk = contract.getPkValue();

        // 查询过滤条件
        QFilter contractPkFilter = new QFilter("contract", "=", contractPk);
        QFilter autoGeneratedFilter = new QFilter("autogenerated", "=", false);
        QFilter sourceFilter = new QFilter("sourcebilltype", "!=", PayPlanSourceEnum.PERFORM.getValue());

        // A first query fetches only ids; the items are then loaded in full by pk.
        DynamicObject[] contractPayItemIds = BusinessDataServiceHelper.load("pmbs_contractcollectitem", "id", new QFilter[]{contractPkFilter, autoGeneratedFilter, sourceFilter});
        DynamicObject[] contractPayItems = BusinessDataServiceHelper.load(Arrays.stream(contractPayItemIds).map(DynamicObject::getPkValue).toArray(), EntityMetadataCache.getDataEntityType("pmbs_contractcollectitem"));
        //排序

        Arrays.stream(contractPayItems).sorted(Comparator.comparing(o -> o.getDate("createtime")))
                .forEach(item -> {
                    // Rows follow item creation time, oldest first.
                    DynamicObject viewConPlanEntry = viewInContractPayPlanEntries.addNew();
                    viewConPlanEntry.set("conincomeitemid", item.getPkValue());
                    viewConPlanEntry.set("incometype", item.get("collecttype"));
                    viewConPlanEntry.set("incomemethod", item.get("collectfeq"));
                    viewConPlanEntry.set("incomepercent", item.get("collectpercent"));
                    viewConPlanEntry.set("incomeamount", item.get("collectamount"));
                    viewConPlanEntry.set("planincometime", item.get("plancollecttime"));
                    viewConPlanEntry.set("incomedescription", item.get("remarks"));
                    viewConPlanEntry.set("customer", item.get("customer"));
                    viewConPlanEntry.set("incomeway", item.get("collectway"));
                    // The item's sourcebill goes into both incomeplansourceid and insourceid;
                    // compareInEntry matches rows through insourceid.
                    viewConPlanEntry.set("incomeplansourceid", item.get("sourcebill"));
                    viewConPlanEntry.set("insourceid", item.get("sourcebill"));
                    DynamicObject nodeSetting = item.getDynamicObject("nodesetting");
                    viewConPlanEntry.set("incomenodesetting",nodeSetting);
                    viewConPlanEntry.set("incomesource", item.getString("nodesettingsource"));
                    viewConPlanEntry.set("incomectrlstrategy", item.getString("ctrlstrategy"));
                    viewConPlanEntry.set("incomeitemname", item.getString("name"));
                });

        // 设置单据中不允许用户修改的字段: 对甲方
        for (int i = 0; i < viewInContractPayPlanEntries.size(); i++) {
            // Supplier is locked on every row, and incomectrlstrategy only where no node is set,
            // which is the same rule the node handlers keep.
            getView().setEnable(false, i, "supplier");
            // 如果节点设置为空，把控制策略也设置成不可修改
            DynamicObject entryEntity = (DynamicObject) viewInContractPayPlanEntries.get(i);
            if (null == entryEntity.get("incomenodesetting")) {
                getView().setEnable(false, i, "incomectrlstrategy");
            }
        }

    }

    private void loadOutContPlanEntry(DynamicObject contract) {

        // 付款计划从付款事项获取, 如果变更单的付款计划有值, 先清除, 再赋值为最新付款计划
        DynamicObjectCollection entries = getModel().getEntryEntity("outcontpayplanentry");
        if (entries.size() > 0) {
            entries.clear();
        }

        Object contractPk = contract.getPkValue();

        // 查询过滤条件
        QFilter contractPkFilter = new QFilter("contract", "=", contractPk);
        QFilter autoGeneratedFilter = new QFilter("autogenerated", "=", false);
        QFilter sourceFilter = new QFilter("source", "=", ContractPayItemSourceEnum.PAYPLAN.getValue());

        // Same two-step load as for collect items: ids first, then full objects by pk.
        DynamicObject[] contractPayItemIds = BusinessDataServiceHelper.load("pmbs_contractpayitem", "id", new QFilter[]{contractPkFilter, autoGeneratedFilter, sourceFilter});
        DynamicObject[] contractPayItems = BusinessDataServiceHelper.load(Arrays.stream(contractPayItemIds).map(DynamicObject::getPkValue).toArray(), EntityMetadataCache.getDataEntityType("pmbs_contractpayitem"));
        // 根据创建时间升序排
        Arrays.stream(contractPayItems).sorted(Comparator.comparing(o -> o.getDate("createtime")))
                .forEach(item -> {
                    DynamicObject conPlanEntry = entries.addNew();
                    conPlanEntry.set("conpayitemid", item.getPkValue());
                    conPlanEntry.set("paytype", item.get("paytype"));
                    conPlanEntry.set("paymethod", item.get("payfeq"));
                    conPlanEntry.set("paypercent", item.get("paypercent"));
                    conPlanEntry.set("payamount", item.get("payamount"));
                    conPlanEntry.set("planpaytime", item.get("planpaytime"));
                    conPlanEntry.set("paydescription", item.get("remarks"));
                    conPlanEntry.set("supplier", item.get("supplier"));
                    conPlanEntry.set("payway", item.get("payway"));
                    // payplanentryid is stored in payplansourceid, which comparePayEntry uses to
                    // find the matching previous row.
                    conPlanEntry.set("payplansourceid", item.get("payplanentryid"));
                    conPlanEntry.set("paysourceid", item.get("payplanentryid"));
                    DynamicObject nodeSetting = item.getDynamicObject("nodesetting");
                    conPlanEntry.set("nodesetting", nodeSetting);
                    // 如果节点设置为任务，则根据任务完成情况设置进度状态
                    if (null != nodeSetting && QueryServiceHelper.exists(NodeSettingSourceEnum.PMBS_TASK.getValue(), nodeSetting.getPkValue())) {
                        nodeSetting = BusinessDataServiceHelper.loadSingle(nodeSetting.getPkValue(), NodeSettingSourceEnum.PMBS_TASK.getValue());
                        // 设置节点完成情况
                        String completionStatus = nodeSetting.getString("completionstatus");
                        // 节点完成情况为延期完成/按期完成对应状态为”完成“,否则为“未完成”
                        String status;
                        if (CompletionStatusEnum.ONTIMECOMPLETE.getValue().equals(completionStatus) || CompletionStatusEnum.OVERDUECOMPLETE.getValue().equals(completionStatus)) {
                            status = TaskCompleteStateEnum.COMPLETE.getValue();
                        } else {
                            status = TaskCompleteStateEnum.INCOMPLETE.getValue();
                        }
                        conPlanEntry.set("taskcompletestate", status);
                    }
                    conPlanEntry.set("nodesettingsource",item.getString("nodesettingsource"));
                    conPlanEntry.set("ctrlstrategy", item.getString("ctrlstrategy"));
                    conPlanEntry.set("conpayitemid", item.getPkValue().toString());
                });

        // 设置单据中不允许用户修改的字段: 对甲方
        boolean isMultiContract = contract.getBoolean("ismulticontract");
        // The locks apply only when the contract is not a multi-contract; on a multi-contract
        // every row keeps supplier and ctrlstrategy editable.
        if (!isMultiContract) {
            for (int i = 0; i < entries.size(); i++) {
                getView().setEnable(false, i, "supplier");
                // 如果节点设置为空，把控制策略也设置成不可修改
                DynamicObject entryEntity = (DynamicObject) entries.get(i);
                if (null == entryEntity.get("nodesetting")) {
                    getView().setEnable(false, i, "ctrlstrategy");
                }
            }
        }
    }

    /**
     * Shows the supplier column only for a multi-contract; hiding it first means any other
     * contract leaves it hidden.
     */
    private void supplierByMultiContract(DynamicObject contract) {
        boolean isMultiContract = contract.getBoolean("ismulticontract");
        // 默认不显示对甲方
        getView().setVisible(false, "supplier");
        if (isMultiContract) {
            getView().setVisible(true, "supplier");
        }
    }


    /**
     * Fills the risk rows from the newest checked revision that has any risk rows, or from the
     * contract when none does. Example: checked versions 3 and 2, where 3 has no risks and 2 has
     * two, give the two rows of version 2.
     */
    private void loadRiskEntry(DynamicObject contract) {
        DynamicObjectCollection entries = getModel().getEntryEntity("riskentry");

        // 没有已审核的修订单, 以合同的风险为准；
        // 如果有, 以最新有风险信息的修订单为准；
        DynamicObjectCollection riskEntries = contract.getDynamicObjectCollection("riskentry");

        QFilter contFilter = new QFilter("contract", "=", contract.getPkValue())
                .and("billstatus", "=", StatusEnum.CHECKED.getValue());

        // Checked revisions are fetched by id, newest version first, then loaded one by one until
        // one with risk rows turns up.
        DynamicObject[] contractRevisions = BusinessDataServiceHelper.load("pmct_contractrevision",
                String.join(",", "id"),
                new QFilter[]{contFilter},
                "versionnumber desc");
        if (contractRevisions.length > 0) {
            for (DynamicObject contractRevision : contractRevisions) {
                contractRevision = BusinessDataServiceHelper.loadSingle(contractRevision.getPkValue(), "pmct_contractrevision");
                DynamicObjectCollection revisionRiskEntries = contractRevision.getDynamicObjectCollection("riskentry");
                if(revisionRiskEntries !=null && !revisionRiskEntries.isEmpty()) {
                    riskEntries = revisionRiskEntries;
                    break;
                }
            }
        }
        // Existing rows are always cleared, so a contract and revisions without risks leave the
        // entry empty.
        entries.clear();
        DynamicObjectType dt = entries.getDynamicObjectType();
        for (DynamicObject riskEntry : riskEntries) {
            DynamicObject item = new DynamicObject(dt);

            item.set("risktype", riskEntry.get("risktype"));
            item.set("riskname", riskEntry.get("riskname"));
            item.set("riskdesc", riskEntry.get("riskdesc"));
            // risksourceid keeps the source row's pk, and compareRiskEntry matches rows through
            // it.
            item.set("risksourceid", riskEntry.getPkValue());
            item.set("measures", riskEntry.get("measures"));
            item.set("islegalrisk", riskEntry.get("islegalrisk"));

            entries.add(item);
        }
    }

    /**
     * Copies the header from the contract and numbers the revision one above the contract's
     * current version. Example: versionnumber 2 on the contract gives 3 here.
     */
    private void loadHeadFields(DynamicObject contract) {

        Object contractPk = contract.getPkValue();
        getModel().setValue("contract", contractPk);

        // 合同名称
        getModel().setValue("contractname", contract.get("billname"));

        // 合同编号
        getModel().setValue("contractno", contract.get("billno"));

        // 付款方向, 跟随合同的付款方向
        String payDirection = contract.getString("paydirection");

        //付款比例模式 对甲方付款、对乙收款
        if (payDirection.equalsIgnoreCase(PayDirectionEnum.OUT.getValue())) {
            getModel().setValue("payrate", contract.get("payrate"));
            getModel().setValue("outpercentmodel", contract.get("percentmodel"));
        } else {
            getModel().setValue("inpercentmodel", contract.get("percentmodel"));
        }

        // 变更描述
        getModel().setValue("description", contract.get("description"));

        //版本号
        getModel().setValue("versionnumber", contract.getBigDecimal("versionnumber").add(BigDecimal.valueOf(1)));

    }

    /**
     * 过滤对甲方、收款节点、付款节点
     * @param event
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        super.beforeF7Select(event);
        String name = event.getProperty().getName();
        // The supplier picker lists only the contract's party B and its other parties, through the
        // filter built by ContractSupplierHelper. The contract is loaded as pmct_outcontract from
        // the contractId custom parameter.
        if (StringUtils.equals("supplier", name)) {
            Object contractId = this.getView().getFormShowParameter().getCustomParam("contractId");
            DynamicObject contract = BusinessDataServiceHelper.loadSingle(contractId, "pmct_outcontract");
            // 乙方
            DynamicObject partB = contract.getDynamicObject("partb");
            // 其他乙方
            DynamicObjectCollection otherParts = contract.getDynamicObjectCollection("otherpart");
            QFilter supplierIdFilter = ContractSupplierHelper.getContractSupplierFilter(partB, otherParts);
            // 过滤对甲方
            event.addCustomQFilter(supplierIdFilter);
        } else if (StringUtils.equals("nodesetting", name)) {
            // Both node pickers share one filter builder, and the field key picks the transaction
            // type.
            beforeSelectNodeSetting((ListShowParameter) event.getFormShowParameter(), "nodesetting");
        } else if (StringUtils.equals("incomenodesetting", name)) {
            beforeSelectNodeSetting((ListShowParameter) event.getFormShowParameter(), "incomenodesetting");
        }
    }

    /**
     * Restricts node pickers to the contract's project, one transaction type and latest versions,
     * shown in the bos_listf7 list. With no contract on the bill, no filter is added.
     */
    protected void beforeSelectNodeSetting(ListShowParameter param, String fieldKey) {
        // 获取合同
        DynamicObject contract = getModel().getDataEntity().getDynamicObject("contract");
        if (null == contract) {
            return;
        }
        // 获取合同来源项目
        DynamicObject project = contract.getDynamicObject("project");
        param.setFormId("bos_listf7");
        // 合同来源项目过滤
        QFilter qFilter = new QFilter("project", "=", null != project ? project.getPkValue() : 1L);
        // 项目过滤
        param.getListFilterParameter().getQFilters().add(qFilter);
        QFilter txTypeFilter;
        // 交易类型
        if ("nodesetting".equals(fieldKey))
            txTypeFilter = new QFilter("number", "=", "004");
        else
            txTypeFilter = new QFilter("number", "=", "003");

        // The transaction type is looked up by number, and its pk then filters the multi-valued
        // transactiontype field through fbasedataid_id.
        DynamicObject txType = BusinessDataServiceHelper.loadSingle("pmpt_transactiontype", "id", new QFilter[]{txTypeFilter});

        // 交易类型过滤
        qFilter = new QFilter(String.join(".", "transactiontype", "fbasedataid_id"), "in", txType.getPkValue());
        param.getListFilterParameter().getQFilters().add(qFilter);

        // 最新版本
        qFilter = new QFilter("islatest", "=", true);
        // Only rows flagged islatest are listed, so an older task version cannot be picked.
        param.getListFilterParameter().getQFilters().add(qFilter);
    }

    /**
     * Builds completion states for the incoming rows' task nodes. Node pks are grouped by
     * incomesource. For the task source, the picked tasks are mapped to their sourcetask, the
     * latest version of each source is loaded, and its state is stored under the picked pk. The
     * result has a task key only when some row has a task node, so an empty input gives an empty
     * map.
     */
    public Map<String, Map<Object, String>> getSrcObjCompleteMap(DynamicObject[] incomeItems) {
        Map<String, Set<Object>> sourceToObjIdsMap = new HashMap(3);
        Set<Object> nodeObjSet;
        for (DynamicObject incomeItem : incomeItems) {
            DynamicObject incomeNodeSetting = incomeItem.getDynamicObject("incomenodesetting");
            if (incomeNodeSetting != null) {
                String nodeSettingSource = incomeItem.getString("incomesource");
                if (sourceToObjIdsMap.containsKey(nodeSettingSource)) {
                    nodeObjSet = sourceToObjIdsMap.get(nodeSettingSource);
                    nodeObjSet.add(incomeNodeSetting.getPkValue());
                } else {
                    nodeObjSet = new HashSet();
                    nodeObjSet.add(incomeNodeSetting.getPkValue());
                    sourceToObjIdsMap.put(nodeSettingSource, nodeObjSet);
                }
            }
        }

        Map<String, Map<Object, String>> srcObjCompleteMap = new HashMap(3);
        Set<Object> taskSet;
        Map<Object, String> nodeObjCompMap;
        if (sourceToObjIdsMap.containsKey(NodeSettingSourceEnum.PMBS_TASK.getValue())) {

            taskSet = sourceToObjIdsMap.get(NodeSettingSourceEnum.PMBS_TASK.getValue());
            if (taskSet != null && !taskSet.isEmpty()) {

                DynamicObject[] tasks = BusinessDataServiceHelper.load(NodeSettingSourceEnum.PMBS_TASK.getValue(), "percent,completionstatus,islatest,sourcetask", new QFilter[] { new QFilter("id", "in", taskSet) });
                // Maps each sourcetask id to the picked pk; two picked versions of one source
                // leave only the last one in this map.
                Map<Long, Object> srcToCurTaskMap = new HashMap(tasks.length);
                for (DynamicObject task : tasks) {
                    srcToCurTaskMap.put(task.getLong("sourcetask.id"), task.getPkValue());
                }
                taskSet = Arrays.stream(tasks).map(o -> o.getLong("sourcetask.id")).collect(Collectors.toSet());
                // Example: a row picked version 1 of a task whose latest version, 3, is at 100
                // percent. Version 3 is loaded here and its state is stored under version 1's pk.
                tasks = BusinessDataServiceHelper.load(NodeSettingSourceEnum.PMBS_TASK.getValue(), "percent,completionstatus,islatest,sourcetask", new QFilter[] { new QFilter("sourcetask", "in", taskSet), new QFilter("islatest", "=", DefaultEnum.YES.getValue()) });
                nodeObjCompMap = new HashMap();
                for (DynamicObject task : tasks) {
                    String completionStatus = task.getString("completionstatus");
                    int percent = task.getInt("percent");
                    // INCOMPLETE only when the status is neither on-time nor overdue complete and
                    // the percent is not 100. Unlike nodeSettingChange, a task at 100 percent
                    // counts as complete here even without a complete status.
                    if (!StringUtils.equals(completionStatus, CompletionStatusEnum.ONTIMECOMPLETE.getValue()) && !StringUtils.equals(completionStatus, CompletionStatusEnum.OVERDUECOMPLETE.getValue()) && percent != 100) {
                        nodeObjCompMap.put(srcToCurTaskMap.get(task.getLong("sourcetask.id")), TaskCompleteStateEnum.INCOMPLETE.getValue());
                    } else {
                        nodeObjCompMap.put(srcToCurTaskMap.get(task.getLong("sourcetask.id")), TaskCompleteStateEnum.COMPLETE.getValue());
                    }
                }
                srcObjCompleteMap.put(NodeSettingSourceEnum.PMBS_TASK.getValue(), nodeObjCompMap);
            }
        }
        return srcObjCompleteMap;
    }


    /**
     * Hands the plan of the contract's direction to ContractEditHelper.recountPayPlan, using the
     * same field map as adjust minus the direction key; a direction that is neither OUT nor IN
     * does nothing.
     */
    private void recountPayPlan(){
        Map<String, String> paramMap = new HashMap<>(16);
        // 获取合同对象
        DynamicObject contract = getContract();
        // 付款方向
        Object payDirection = contract.getString("paydirection");
        if (PayDirectionEnum.OUT.getValue().equals(payDirection)) {
            paramMap.put("planEntry", "outcontpayplanentry");
            paramMap.put("percentModel","outpercentmodel");
            paramMap.put("payPercent","paypercent");
            paramMap.put("payAmount","payamount");
            paramMap.put("Originaloftaxamount", "originaloftaxamount");
            ContractEditHelper.recountPayPlan(getView(), paramMap);
        } else if (PayDirectionEnum.IN.getValue().equals(payDirection)) {
            paramMap.put("planEntry", "incontpayplanentry");
            paramMap.put("percentModel","inpercentmodel");
            paramMap.put("payPercent","incomepercent");
            paramMap.put("payAmount","incomeamount");
            paramMap.put("Originaloftaxamount", "originaloftaxamount");
            ContractEditHelper.recountPayPlan(getView(), paramMap);
        }
    }
}
