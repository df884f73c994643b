/*
 * Keeps an income contract revision bill's income plan rows in step with the latest tax-inclusive
 * contract amount. It also asks for confirmation before node settings or control strategies move
 * away from the values on the linked contract collect item, blocks deletion of plan rows whose
 * collect item is already in use, and carries listing budgets between parent and child listing
 * rows. Form events drive the work: beforeDoOperation routes buttons to calculations, the
 * comparison view and delete checks, and propertyChanged routes field edits to the matching
 * handler. nodeSettingChange and ctrlStrategyChange share the page cache keys "oldValue" and
 * "rowIndex" with confirmCallBack, which uses them to roll back a cancelled edit and then clears
 * them. The F7 filters and the node detail redirect only work once registerListener has attached
 * them.
 */
package kd.pmgt.pmct.formplugin.revision;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.util.DynamicObjectSerializeUtil;
import kd.pmgt.pmbs.business.helper.ContractCollectItemHelper;
import kd.pmgt.pmbs.business.helper.ContractPayItemHelper;
import kd.pmgt.pmbs.common.enums.CompletionStatusEnum;
import kd.pmgt.pmbs.common.enums.NodeSettingSourceEnum;
import kd.pmgt.pmbs.common.enums.PayPlanSourceEnum;
import kd.pmgt.pmbs.common.enums.TaskCompleteStateEnum;
import kd.pmgt.pmbs.common.utils.DetailBillUtils;
import kd.pmgt.pmbs.common.utils.NumberHelper;
import kd.pmgt.pmct.business.helper.ContractEditHelper;
import kd.pmgt.pmct.business.service.ProjectBudgetItemService;

/**
 * Implements BeforeF7SelectListener so that beforeF7Select receives selection events from the
 * three basedata fields that registerListener subscribes.
 */
public class InContractRevisionBillEditPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener {

    /**
     * Operation keys matched against the FormOperate key in beforeDoOperation; DELETEPAYPLAN uses
     * the value "deletecollect".
     */
    public static final String CALCULATE_RATIO = "calculateratio";
    public static final String CALCULATE_AMOUNT = "calculateamount";
    public static final String DELETEPAYPLAN = "deletecollect";
    public static final String VIEWCOMPARE = "viewcompare";
    /**
     * Keys of the custom parameters that viewCompare passes to the comparison form.
     */
    public static final String PARAMETER_SOURCE_ID = "sourceid";
    public static final String PARAMETER_CONTRACT_ID = "contractid";
    public static final String PARAMETER_CHANGE_TYPE = "changetype";
    public static final String PARAMETER_FORMID = "formId";
    public static final String PARAMETER_CUSTOM_ENTRY_DATA="entrydata";//收款计划分录的序列化数据
    /**
     * Operation that adds an income plan row: beforeDoOperation cancels it when no contract is
     * chosen, and afterDoOperation locks the new row's control strategy.
     */
    private static final String CTRL_NEWCHANPLAN = "newchanplan";

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);

        String operateKey = args.getOperateKey();


        switch (operateKey){
            case CTRL_NEWCHANPLAN:
                DynamicObjectCollection entries = this.getModel().getEntryEntity("incomeplanentry");
                // The newly added row is taken to be the last row of incomeplanentry, so its index
                // is size minus one; other rows keep their enable state.
                int rowIndex = entries.size() - 1;
                this.getView().setEnable(Boolean.FALSE, rowIndex, new String[]{"ctrlstrategy"});//新增行的控制策略不可编辑
                break;
            case "submit":  //同步更新合同收款条目中的单据名称
            case "unsubmit":
            case "unaudit":
                // All three operations share one branch, and the helper receives the whole model
                // rather than a single row.
                ContractCollectItemHelper.setBillNameInContractCollectEntry(this.getModel());
                break;
            default:
                break;
        }
    }

    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        DynamicObjectCollection payPlanEntrys = this.getModel().getEntryEntity("incomeplanentry");
        // The helper groups completion states by node source entity, and each inner map is keyed
        // by node id; only the task source map is used below.
        Map<String, Map<Object, String>> completeMap = ContractPayItemHelper.getSrcObjCompleteMap(payPlanEntrys.toArray(
                new DynamicObject[payPlanEntrys.size()]));
        Map<Object, String> mapData = completeMap.get(NodeSettingSourceEnum.PMBS_TASK.getValue());
        for (DynamicObject payPlanEntry : payPlanEntrys) {
            DynamicObject nodeSetting = payPlanEntry.getDynamicObject("nodesetting");
            // Only rows whose node setting exists as a task record get their completion state
            // refreshed; other rows keep the stored value.
            if (null != nodeSetting &&
                QueryServiceHelper.exists(NodeSettingSourceEnum.PMBS_TASK.getValue(), nodeSetting.getPkValue())) {
                nodeSetting = BusinessDataServiceHelper.loadSingle(nodeSetting.getPkValue(), NodeSettingSourceEnum.PMBS_TASK.getValue());
                payPlanEntry.set("taskcompletestate", mapData.get(nodeSetting.getLong("id")));
                Long incomeItemId = payPlanEntry.getLong("conplanitemid");
                // A link to a collect item that no longer exists is cleared, so later handlers
                // that load the item by conplanitemid do not look up a missing record; 0 means the
                // row is unlinked.
                if (0L != incomeItemId && !QueryServiceHelper.exists("pmbs_contractcollectitem", incomeItemId)){
                    payPlanEntry.set("conplanitemid", null);
                }
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        switch (operateKey) {
            case CALCULATE_RATIO:
                doCalculateRatio();
                break;
            case CALCULATE_AMOUNT:
                doCalculateAmount();
                break;
            case VIEWCOMPARE:
                viewCompare();
                break;
            case DELETEPAYPLAN:
                checkDeletePayPlan(args);
                break;
            case "submit":
                // Submit passes this bill's form id and its income plan entry name to the shared
                // contract check setup.
                ContractEditHelper.setCheckParameter(args,"pmct_incontractrevision","changeincomeplan");
                break;
            case CTRL_NEWCHANPLAN:
                DynamicObject contract = (DynamicObject) this.getModel().getValue("contract");
                if (contract == null){
                    this.getView().showTipNotification(ResManager.loadKDString("请选择合同。",
                            "InContractRevisionBillEditPlugin_5",
                            "pmgt-pmct-formplugin", new Object[0]));
                    // Cancelling stops the new row from being added while the bill has no
                    // contract.
                    args.setCancel(true);
                    return;
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        // Only the first change in the set is read, and its row index identifies the edited entry
        // row.
        ChangeData changeData = e.getChangeSet()[0];
        Object newValue = changeData.getNewValue();
        Object oldValue = changeData.getOldValue();
        int rowIndex = changeData.getRowIndex();
        if (StringUtils.equals(name, "incomepercent")) {
            BigDecimal latestAmountOfTax = (BigDecimal) this.getModel().getValue("latestamountoftax");
            // Dividing by 100 always terminates, so the exact divide cannot throw; for example, 25
            // percent of a latest amount of 2000 gives 0.25 × 2000 = 500.
            BigDecimal payAmountOfTax = ((BigDecimal)newValue).divide(BigDecimal.valueOf(100)).multiply(latestAmountOfTax);
            // The init bracket stops the computed field from firing propertyChanged, which would
            // otherwise run the reverse branch and recompute the percentage. Because the bracket
            // skips the screen refresh, updateView is called afterwards.
            this.getModel().beginInit();
            this.getModel().setValue("incomeamountoftax",payAmountOfTax,rowIndex);
            this.getModel().endInit();
            this.getView().updateView("incomeamountoftax",rowIndex);
        }else if(StringUtils.equals(name,"incomeamountoftax")){
            //金额计算比例
            BigDecimal latestAmountOfTax = (BigDecimal) this.getModel().getValue("latestamountoftax");
            this.getModel().beginInit();
            BigDecimal payPercent = BigDecimal.ZERO;
            // A zero latest amount leaves the percentage at 0 instead of dividing by zero. For
            // example, 500 ÷ 2000 at scale 10 gives 0.2500000000, and × 100 gives 25.
            if(latestAmountOfTax.compareTo(BigDecimal.ZERO) != 0){
                payPercent = ((BigDecimal)newValue).divide(latestAmountOfTax,10,RoundingMode.HALF_UP).multiply(BigDecimal.valueOf(100));
            }
            this.getModel().setValue("incomepercent",payPercent,rowIndex);
            this.getModel().endInit();
            this.getView().updateView("incomepercent",rowIndex);
        }else if (StringUtils.equals(name, "listingbudgetitem")) {
            // These three listing fields belong to entryentity rows, not to the income plan rows
            // handled above.
            this.listingBudgetItemChanged((DynamicObject)oldValue, (DynamicObject)newValue, rowIndex);
        } else if (StringUtils.equals(name, "parentlisting")) {
            this.parentListingChanged((DynamicObject)newValue, rowIndex);
        } else if (StringUtils.equals(name, "superlistingid")) {
            this.superListingIdChanged(newValue, rowIndex);
        }else if (StringUtils.equals(name, "nodesetting")) {
            nodeSettingChange(rowIndex, newValue, oldValue);
        }else if (StringUtils.equals(name, "ctrlstrategy")) {
            ctrlStrategyChange(rowIndex, newValue, oldValue);
        }
    }


    /**
     * 收款节点发生变化时的处理逻辑
     */
    protected void nodeSettingChange(int rowIndex, Object newValue, Object oldValue) {
        // 选择的节点没有变化时直接取消处理；
        if (newValue == oldValue) {
            return;
        }
        // The linked contract collect item is loaded through conplanitemid; 0 means the row is
        // unlinked, so nothing is loaded.
        DynamicObject rowEntry = this.getModel().getEntryRowEntity("incomeplanentry", rowIndex);
        Long sourceId = rowEntry.getLong("conplanitemid");
        DynamicObject incomeItem = sourceId == 0L ? null :
                BusinessDataServiceHelper.loadSingle(sourceId, "pmbs_contractcollectitem");
        String incomeItemName = null == incomeItem ? null : incomeItem.getString("name");
        Long incomeItemNodeId = null;
        if (null != incomeItem && null != incomeItem.getDynamicObject("nodesetting")) {
            incomeItemNodeId = incomeItem.getDynamicObject("nodesetting").getLong("id");
        }

        // A prompt appears only for a linked row with no confirmation already pending, and only
        // when the replaced node is the one on the collect item. A rollback from confirmCallBack
        // re-enters here while rowIndex is still cached, so it goes to the else branch and does
        // not prompt again.
        if (sourceId != 0L && null == this.getPageCache().get("rowIndex") &&
            null != oldValue && null != incomeItemNodeId &&
            ((DynamicObject) oldValue).getLong("id") == incomeItemNodeId) {
            // The confirm dialog does not block: the rest of this method still applies the new
            // node to the row, and a cancel is undone later in confirmCallBack.
            this.getView().showConfirm(String.format(
                            ResManager.loadKDString("条目名称：%s的收款节点设置已修改，是否继续？", "InContractRevisionBillEditPlugin_1",
                                "pmgt-pmct-formplugin", new Object[0]), incomeItemName),
                            MessageBoxOptions.OKCancel, new ConfirmCallBackListener("nodesetting", this));
            // The old id is cached as a string; confirmCallBack parses it back to a Long before
            // restoring it.
            String nodeSettingOldId = oldValue != null ? ((DynamicObject)oldValue).getString("id") : null;
            this.getPageCache().put("oldValue", nodeSettingOldId);
            this.getPageCache().put("rowIndex", String.valueOf(rowIndex));
        } else {
            // Any change that does not prompt clears pending state, including the re-entry caused
            // by a rollback.
            this.getPageCache().remove("oldValue");
            this.getPageCache().remove("rowIndex");
        }
        // 没有选择收款节点时，清空控制策略和任务完成状态，并锁定控制策略。
        if (newValue == null) {
            this.getModel().beginInit();
            this.getModel().setValue("ctrlstrategy", null, rowIndex);
            this.getModel().endInit();
            this.getView().updateView("ctrlstrategy", rowIndex);
            this.getModel().setValue("taskcompletestate", null, rowIndex);
            this.getView().setEnable(Boolean.FALSE, rowIndex, new String[]{"ctrlstrategy"});
            return;
        } else {
            this.getView().setEnable(Boolean.TRUE, rowIndex, new String[]{"ctrlstrategy"});
        }
        DynamicObject nodeSetting = (DynamicObject) newValue;
        // A node object that lacks a completionstatus property is reloaded as a full task record,
        // as long as it exists as a task.
        if (null == nodeSetting.getDynamicObjectType().getProperty("completionstatus") &&
            QueryServiceHelper.exists(NodeSettingSourceEnum.PMBS_TASK.getValue(),
                nodeSetting.getPkValue())) {
            nodeSetting = BusinessDataServiceHelper.loadSingle(nodeSetting.getPkValue(),
                    NodeSettingSourceEnum.PMBS_TASK.getValue());
        }
        // OVERDUECOMPLETE or ONTIMECOMPLETE maps to COMPLETE; every other value, including null,
        // maps to INCOMPLETE.
        String completionStatus = nodeSetting.getString("completionstatus");
        String status;
        if (CompletionStatusEnum.OVERDUECOMPLETE.getValue().equals(completionStatus) ||
            CompletionStatusEnum.ONTIMECOMPLETE.getValue().equals(completionStatus)) {
            status = TaskCompleteStateEnum.COMPLETE.getValue();
        } else {
            status = TaskCompleteStateEnum.INCOMPLETE.getValue();
        }
        this.getModel().setValue("taskcompletestate", status, rowIndex);
    }

    /**
     * 控制策略发生变化的时候，触发的逻辑
     * @param rowIndex 行号
     * @param newValue 新值
     * @param oldValue 旧值
     */
    private void ctrlStrategyChange(int rowIndex, Object newValue, Object oldValue) {

        if (newValue == oldValue) {
            return;
        }
        // Follows the same confirm-and-rollback pattern as nodeSettingChange, using the same page
        // cache keys.
        DynamicObject rowEntry = this.getModel().getEntryRowEntity("incomeplanentry", rowIndex);
        Long sourceId = rowEntry.getLong("conplanitemid");
        DynamicObject incomeItem = sourceId == 0L ? null :
                BusinessDataServiceHelper.loadSingle(sourceId, "pmbs_contractcollectitem");
        String incomeItemName = null == incomeItem ? null : incomeItem.getString("name");
        String incomeItemStrategy = null == incomeItem ? null : incomeItem.getString("ctrlstrategy");

        // The stored strategy on the collect item is compared as a string with the old value, so
        // the prompt appears only when the row leaves the item's original strategy.
        if (sourceId != 0L && null == this.getPageCache().get("rowIndex") &&
                null != oldValue && null != incomeItemStrategy &&
                incomeItemStrategy.equals(oldValue.toString())) {
            this.getView().showConfirm(String.format(
                            ResManager.loadKDString("条目名称：%s的控制策略已修改，是否继续？", "InContractRevisionBillEditPlugin_2",
                                    "pmgt-pmct-formplugin", new Object[0]), incomeItemName),
                    MessageBoxOptions.OKCancel, new ConfirmCallBackListener("ctrlstrategy", this));
            String ctrlStrategyOldValue = oldValue.toString();
            this.getPageCache().put("oldValue", ctrlStrategyOldValue);
            this.getPageCache().put("rowIndex", String.valueOf(rowIndex));
        } else {
            this.getPageCache().remove("oldValue");
            this.getPageCache().remove("rowIndex");
        }
        // 控制策略清空时，同时清空任务完成状态。
        if (newValue == null) {
            this.getModel().setValue("taskcompletestate", null, rowIndex);
        }
    }
    /**
     * 金额计算比例
     */
    protected void doCalculateRatio() {
        DynamicObjectCollection changeIncomePlanEntry = getModel().getEntryEntity("incomeplanentry");
        if (!changeIncomePlanEntry.isEmpty()){
            BigDecimal latestAmountOfTax = (BigDecimal) this.getModel().getValue("latestamountoftax");
            // A zero latest amount skips every row, so existing percentages stay unchanged.
            if(latestAmountOfTax.compareTo(BigDecimal.ZERO) != 0){
                for (DynamicObject changeIncomePlanEntryObj : changeIncomePlanEntry) {
                    BigDecimal incomeOfTaxAmount = changeIncomePlanEntryObj.getBigDecimal("incomeamountoftax");
                    // For example, 300 ÷ 1200 at scale 10 gives 0.2500000000, and × 100 gives 25.
                    BigDecimal ratio = incomeOfTaxAmount.divide(latestAmountOfTax, 10, RoundingMode.HALF_UP)
                            .multiply(BigDecimal.valueOf(100));
                    // The value is written on the row object rather than through the model, so no
                    // propertyChanged fires; that is why each row is refreshed by hand.
                    changeIncomePlanEntryObj.set("incomepercent", ratio);
                    int index = changeIncomePlanEntry.indexOf(changeIncomePlanEntryObj);
                    this.getView().updateView("incomepercent", index);
                }
            }
        }
    }


    /**
     * 比例计算金额
     */
    protected void doCalculateAmount() {
        DynamicObjectCollection changeIncomePlanEntry = getModel().getEntryEntity("incomeplanentry");
        if (!changeIncomePlanEntry.isEmpty()){
            BigDecimal latestAmountOfTax = (BigDecimal) this.getModel().getValue("latestamountoftax");
            for (DynamicObject changeIncomePlanEntryObj : changeIncomePlanEntry) {
                BigDecimal incomePercent = changeIncomePlanEntryObj.getBigDecimal("incomepercent");
                // No zero guard is needed here because the latest amount is only multiplied; for
                // example, 1200 × (25 ÷ 100) = 300.
                BigDecimal incomeOfTaxAmount = latestAmountOfTax.multiply(incomePercent.divide(BigDecimal.valueOf(100)));
                changeIncomePlanEntryObj.set("incomeamountoftax", incomeOfTaxAmount);
                int index = changeIncomePlanEntry.indexOf(changeIncomePlanEntryObj);
                this.getView().updateView("incomeamountoftax", index);
            }
        }
    }
    /**
     * 查看对比
     */
    private void viewCompare() {
        if (this.getModel().getValue("contract") == null){
            this.getView().showTipNotification(ResManager.loadKDString("请选择合同。",
                    "InContractRevisionBillEditPlugin_5",
                    "pmgt-pmct-formplugin", new Object[0]));
            return;
        }
        Map<String, Object> param = new HashMap<>();
        // The comparison form receives this bill's primary key, the contract key, a MODIFY change
        // type and this form id.
        param.put(PARAMETER_SOURCE_ID, this.getModel().getDataEntity().getPkValue());
        param.put(PARAMETER_CONTRACT_ID,((DynamicObject)this.getModel().getValue("contract")).getPkValue());
        param.put(PARAMETER_CHANGE_TYPE, PayPlanSourceEnum.MODIFY.getValue());
        param.put(PARAMETER_FORMID,"pmct_incontractrevision");

        // The row type is built from entity metadata so the current, possibly unsaved rows can be
        // serialized; the comparison then shows the edits as they stand on screen.
        DynamicObjectType dt = new DynamicObject(EntityMetadataCache.getDataEntityType("pmct_incontractrevision")).getDynamicObjectCollection("incomeplanentry").getDynamicObjectType();
        DynamicObjectCollection changeIncomePlanEntry = getModel().getEntryEntity("incomeplanentry");
        param.put(PARAMETER_CUSTOM_ENTRY_DATA,DynamicObjectSerializeUtil.serialize(changeIncomePlanEntry.toArray(),dt));
        BillShowParameter showParameter = new BillShowParameter();
        showParameter.setFormId("pmct_incomeplanchange");
        showParameter.setCustomParams(param);
        // The comparison opens as a modal window in view status, so nothing can be edited there.
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setStatus(OperationStatus.VIEW);
        this.getView().showForm(showParameter);
    }

    /**
     * 校验是否允许删除收款计划
     */
    public void checkDeletePayPlan(BeforeDoOperationEventArgs args){
        // Only the current row of incomeplanentry is checked.
        int entryCurrentRowIndex = this.getModel().getEntryCurrentRowIndex("incomeplanentry");
        DynamicObject entryRowEntity = this.getModel().getEntryRowEntity("incomeplanentry", entryCurrentRowIndex);
        String conPlanItemId = entryRowEntity.getString("conplanitemid");
        // Rows with no collect item link, blank or "0", pass without any check.
        if(StringUtils.isNotBlank(conPlanItemId) && !"0".equals(conPlanItemId)){
            DynamicObject conPlanItemIdObj = BusinessDataServiceHelper.loadSingle(conPlanItemId,
                    "pmbs_contractcollectitem");
            BigDecimal collectedComAmt = conPlanItemIdObj.getBigDecimal("collectedcomamt");
            // Three checks run in order: collected amount above zero, then downstream bills
            // tracked from the item, then a non-zero applied amount. The first one that fails
            // cancels the operation.
            if(collectedComAmt.compareTo(BigDecimal.ZERO) > 0){
                this.getView().showTipNotification(ResManager.loadKDString("收款计划已发生收款，无法删除。",
                        "InContractRevisionBillEditPlugin_0",
                        "pmgt-pmct-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }

            String payItemName = conPlanItemIdObj.getString("name");
            // The item id is looked up against contract collect item book bills, and a non-empty
            // result means tracked target bills exist.
            Map<String, HashSet<Long>> targetBillIds = BFTrackerServiceHelper.findTargetBills(
                    "pmbs_contractcolitembook",
                    new Long[]{conPlanItemIdObj.getLong("id")});
            if (!targetBillIds.isEmpty()) {
                this.getView().showErrorNotification(String.format(ResManager.loadKDString(
                                "“%s”已被引用或下推，无法删除。", "InContractRevisionBillEditPlugin_6",
                                "pmgt-pmct-formplugin", new Object[0]),
                        payItemName));
                args.setCancel(true);
                return;
            }

            BigDecimal appliedComAmt = conPlanItemIdObj.getBigDecimal("appliedcomamt");
            // A non-zero applied amount blocks deletion even when nothing has been collected or
            // tracked.
            if(!NumberHelper.isNullZero(appliedComAmt)){
                this.getView().showTipNotification(ResManager.loadKDString(
                        "收款计划已发生请款，无法删除。",
                        "InContractRevisionBillEditPlugin_4",
                        "pmgt-pmct-formplugin", new Object[0]));
                args.setCancel(true);
            }
        }
    }

    @Deprecated
    protected void updateBudgetViewByProject(){
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        //预算
        BasedataEdit budgetItem = this.getView().getControl("budgetitem");
        // The budget, listing budget and node setting fields all route their F7 events to this
        // plugin's beforeFF7Select.
        budgetItem.addBeforeF7SelectListener(this);
        //清单预算
        BasedataEdit listingBudgetItem = this.getView().getControl("listingbudgetitem");
        listingBudgetItem.addBeforeF7SelectListener(this);
        BasedataEdit nodeSettingEdit = (BasedataEdit) this.getControl("nodesetting");
        nodeSettingEdit.addBeforeF7SelectListener(this);
        // The default detail view for a node is cancelled and replaced by the report task view.
        nodeSettingEdit.addBeforeF7ViewDetailListener(evt->{
            evt.setCancel(true);
            Object pkId = evt.getPkId();
            if(null != pkId &&
                    QueryServiceHelper.exists(NodeSettingSourceEnum.PMBS_TASK.getValue(), pkId)){
                DynamicObject nodeSetting = BusinessDataServiceHelper.loadSingle(pkId, NodeSettingSourceEnum.PMBS_TASK.getValue());
                // A task node that is not the latest version is swapped for the latest version
                // that shares its source task, so the detail always shows the current version.
                if(!nodeSetting.getBoolean("islatest")){
                    DynamicObject sourceTask = nodeSetting.getDynamicObject("sourcetask");
                    nodeSetting = BusinessDataServiceHelper.loadSingle(NodeSettingSourceEnum.PMBS_TASK.getValue(), String.join(","),
                            new QFilter[]{
                                    new QFilter("sourcetask", "=", sourceTask.getPkValue()),
                                    new QFilter("islatest", "=", true)
                            });
                    pkId = nodeSetting.getPkValue();
                }
            }
            // A null key, or a node that is not a task, is passed through unchanged.
            this.getView().showForm(DetailBillUtils.viewDetail("pmpt_reporttaskview", "id", pkId));
        });
    }

    public void beforeF7Select(BeforeF7SelectEvent event) {
        String name = event.getProperty().getName();
        switch (name) {
            case "budgetitem":
            case "listingbudgetitem":
                beforeBudgetItemF7Select(event);
                break;
            case "nodesetting":
                // The node setting F7 is treated as a list form so that filters can be added to
                // it.
                ListShowParameter param = (ListShowParameter) event.getFormShowParameter();
                beforeSelectNodeSetting(param);
                break;
        }
    }



    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        String callBackId = evt.getCallBackId();
        int result = evt.getResult().getValue();
        switch (callBackId) {
            case "nodesetting":// 修改收款节点时确认回调
            {
                // Cancel restores the cached old node id. This setValue re-enters
                // nodeSettingChange while rowIndex is still cached, so it does not prompt again.
                if (result == MessageBoxResult.Cancel.getValue()) {
                    Long oldValue =
                            null != this.getPageCache().get("oldValue") ? Long.parseLong(this.getPageCache().get("oldValue")) : null;
                    int rowIndex = Integer.parseInt(this.getPageCache().get("rowIndex"));
                    this.getModel().setValue("nodesetting", oldValue, rowIndex);
                }
                // The cache is cleared after both OK and Cancel, so the next edit can prompt
                // again.
                this.getPageCache().remove("oldValue");
                this.getPageCache().remove("rowIndex");
                break;
            }
            case "ctrlstrategy": {
                // 修改控制策略时确认回调
                if (result == MessageBoxResult.Cancel.getValue()) {
                    // The control strategy is restored as the raw string that ctrlStrategyChange
                    // cached.
                    String oldValue = this.getPageCache().get("oldValue");
                    int rowIndex = Integer.parseInt(this.getPageCache().get("rowIndex"));
                    this.getModel().setValue("ctrlstrategy", oldValue, rowIndex);
                }
                this.getPageCache().remove("oldValue");
                this.getPageCache().remove("rowIndex");
                break;
            }
        }

    }

    /**
     * 选择合同里的收款节点时，按项目、收款交易类型和最新版本过滤
     */
    protected void beforeSelectNodeSetting(ListShowParameter param) {
        DynamicObject project = this.getModel().getDataEntity().getDynamicObject("project");
        // The list is shown in the generic list F7 form, and all three filters below are added
        // together, so a node must satisfy every one of them.
        param.setFormId("bos_listf7");
        QFilter qFilter;
        //只查询出指定项目下的收款节点
        qFilter = new QFilter("project", "=", project != null ? project.getPkValue() : null);
        param.getListFilterParameter().getQFilters().add(qFilter);
        //交易类型为收款类型
        QFilter txTypeFilter;
        txTypeFilter = new QFilter("number", "=", "003");
        // The transaction type record is looked up by its number, and only its primary key is
        // used.
        DynamicObject txType = BusinessDataServiceHelper.loadSingle("pmpt_transactiontype", "id", new QFilter[]{txTypeFilter});
        // transactiontype is compared through its fbasedataid_id sub-field with an "in" filter
        // against the single key found above.
        qFilter = new QFilter(String.join(".","transactiontype","fbasedataid_id"), "in", (Object) txType.getPkValue());
        param.getListFilterParameter().getQFilters().add(qFilter);
        //只显示最新版本
        qFilter = new QFilter("islatest", "=", true);
        param.getListFilterParameter().getQFilters().add(qFilter);
    }

    /**
     * 预算和清单预算F7选择过滤
     */
    protected void beforeBudgetItemF7Select(BeforeF7SelectEvent event){
        DynamicObject contract = (DynamicObject) this.getModel().getValue("contract");

        QFilter idFilter =  new ProjectBudgetItemService().getBudgetItemFilter(contract);
        // When the service returns no filter, the budget list is shown without restriction.
        if(idFilter == null){
            return;
        }
        ListShowParameter parameter = (ListShowParameter) event.getFormShowParameter();
        parameter.getListFilterParameter().getQFilters().add(idFilter);
    }
    //清单预算修改后带入下级清单
    protected void listingBudgetItemChanged(DynamicObject oldValue, DynamicObject newValue, int rowIndex) {
        // Budgets are carried down only on rows whose subchangetype is "3", and only when one
        // budget replaces another, not when a budget is set or cleared.
        if (StringUtils.equals("3", (String)this.getModel().getValue("subchangetype", rowIndex)) && oldValue != null && newValue != null) {
            // This row's newlistingid acts as the parent id. Child rows whose superlistingid
            // matches it and that still hold the old budget are switched to the new one.
            long parentId = (Long)this.getModel().getValue("newlistingid", rowIndex);
            int rowCount = this.getModel().getEntryRowCount("entryentity");

            for(int i = 0; i < rowCount; ++i) {
                long superId = (Long)this.getModel().getValue("superlistingid", i);
                DynamicObject budget = (DynamicObject)this.getModel().getValue("listingbudgetitem", i);
                if (parentId == superId && budget != null && budget.getPkValue().equals(oldValue.getPkValue())) {
                    // Each setValue fires propertyChanged for that child row. If the child is also
                    // a "3" row, its own children are updated in turn, so the change cascades down
                    // the tree.
                    this.getModel().setValue("listingbudgetitem", newValue.getPkValue(), i);
                }
            }

        }
    }

    //父清单修改后，从父清单带入清单预算
    protected void parentListingChanged(DynamicObject newValue, int rowIndex) {
        if (newValue != null) {
            DynamicObject budgetItem = newValue.getDynamicObject("listingbudgetitem");
            if (budgetItem != null) {
                // The parent listing's budget is copied onto this row; a parent without a budget
                // leaves the row unchanged.
                this.getModel().setValue("listingbudgetitem", budgetItem.getPkValue(), rowIndex);
            }
        }
    }

    //上级清单变化时，从对应的父清单行带入清单预算
    protected void superListingIdChanged(Object newValue, int rowIndex) {
        if (newValue != null) {
            // A value of 0 means there is no parent listing, so nothing is copied.
            if ((Long)newValue != 0L) {
                int rowCount = this.getModel().getEntryRowCount("entryentity");

                for(int i = 0; i < rowCount; ++i) {
                    // The first "3" row whose newlistingid equals the new parent id is treated as
                    // the parent. The loop stops there even if that row has no budget.
                    if (StringUtils.equals("3", (String)this.getModel().getValue("subchangetype", i)) && ((Long)newValue).longValue() == ((Long)this.getModel().getValue("newlistingid", i)).longValue()) {
                        DynamicObject budget = (DynamicObject)this.getModel().getValue("listingbudgetitem", i);
                        if (budget != null) {
                            this.getModel().setValue("listingbudgetitem", budget.getPkValue(), rowIndex);
                        }
                        break;
                    }
                }

            }
        }
    }
}
