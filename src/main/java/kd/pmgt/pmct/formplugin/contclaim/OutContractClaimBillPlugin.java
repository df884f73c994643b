/*
 * Form plugin for the outgoing contract claim bill. It keeps the header (project, organisation,
 * tax rates, budget item, totals) and the payment plan rows in line with the chosen contract, and
 * filters the F7 pickers. It also guards the add, delete, view and submit operations. Choosing a
 * contract first runs a check for other open bills on that contract, then reloads the list and
 * payment plan entries, then copies contract data into the header, and last recomputes which
 * budget fields are mandatory. The node-setting and control-strategy handlers can open a confirm
 * dialog. They share the page cache keys "oldValue" and "rowIndex" with confirmCallBack, which
 * puts the old value back when the user cancels.
 */
package kd.pmgt.pmct.formplugin.contclaim;

import java.math.BigDecimal;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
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
import kd.bos.servicehelper.util.DynamicObjectSerializeUtil;
import kd.pmgt.pmbs.business.helper.ContractHelper;
import kd.pmgt.pmbs.business.helper.ContractPayItemHelper;
import kd.pmgt.pmbs.business.helper.ProBudgetControlHelper;
import kd.pmgt.pmbs.business.helper.ProjectHelper;
import kd.pmgt.pmbs.common.enums.CompletionStatusEnum;
import kd.pmgt.pmbs.common.enums.NodeSettingSourceEnum;
import kd.pmgt.pmbs.common.enums.PayDirectionEnum;
import kd.pmgt.pmbs.common.enums.PayPlanSourceEnum;
import kd.pmgt.pmbs.common.enums.StatusEnum;
import kd.pmgt.pmbs.common.enums.TaskCompleteStateEnum;
import kd.pmgt.pmbs.common.enums.contractlist.ContractListClaimTypeEnum;
import kd.pmgt.pmbs.common.utils.DetailBillUtils;
import kd.pmgt.pmbs.common.utils.EcPeriodUtils;
import kd.pmgt.pmbs.common.utils.NumberHelper;
import kd.pmgt.pmct.business.helper.ContractEditHelper;
import kd.pmgt.pmct.business.service.ProjectBudgetItemService;
import kd.pmgt.pmct.common.utils.ContractSupplierHelper;
import kd.pmgt.pmct.formplugin.base.AbstractPmctBillPlugin;

/**
 * Besides the form events, this class is the F7 selection listener for the contract, budget item,
 * listing budget item, node setting and supplier fields; beforeF7Select routes each one by
 * property name.
 */
public class OutContractClaimBillPlugin extends AbstractPmctBillPlugin implements BeforeF7SelectListener {
 
    /**
     * Operation keys. beforeDoOperation and afterDoOperation match these against the key of the
     * running operation.
     */
    public static final String CALCULATE_RATIO = "calculateratio";
    public static final String CALCULATE_AMOUNT = "calculateamount";
    public static final String DELETEPAYPLAN = "deletepayplan";
    public static final String VIEWCOMPARE = "viewcompare";
    public static final String SAVE = "save";
    public static final String SUBMIT = "submit";
    private static final String UNSUBMIT = "unsubmit";
    private static final String UNAUDIT = "unaudit";
    public static final String PARAMETER_SOURCE_ID = "sourceid";
    public static final String PARAMETER_CONTRACT_ID = "contractid";
    public static final String PARAMETER_CHANGE_TYPE = "changetype";
    public static final String PARAMETER_FORM_ID = "formId";
    public static final String PARAMETER_CUSTOM_ENTRY_DATA = "entrydata";
    /**
     * Percent fields hold whole-number percentages, so amounts are scaled by this value in both
     * directions.
     */
    protected final static BigDecimal ONE_HUNDRED = new BigDecimal("100");
    protected final static String CLAIM_PAY_PLAN = "claimpayplan";
    /**
     * Same text as the callback id that checkContractMutex passes to the confirm dialog and that
     * confirmCallBack compares against; both use the literal string.
     */
    private static final String IS_CLOSEDCALLBACK_CONTRACT = "isContractClosedCallBack";
    /**
     * Handled twice: beforeDoOperation cancels it when no contract is chosen, and afterDoOperation
     * fills in the new row.
     */
    private static final String CTRL_ADDPAYPLAN = "addpayplan";
 
    @Override
    public void registerListener(EventObject e) {
        // Listeners are attached to the view's controls by key. The contract and supplier controls
        // are checked for null; the other controls are used directly.
        super.registerListener(e);
        BasedataEdit contract = (BasedataEdit)this.getView().getControl("contract");
        if (contract != null) {
            contract.addBeforeF7SelectListener(this);
            // Cancels the default detail view and opens the outgoing contract bill for the
            // selected contract instead.
            contract.addBeforeF7ViewDetailListener((beforeF7ViewDetailEvent) -> {
                beforeF7ViewDetailEvent.setCancel(true);
                this.getView().showForm(DetailBillUtils.viewDetail("pmct_outcontract", beforeF7ViewDetailEvent.getPkId()));
            });
        }
        BasedataEdit project =  this.getView().getControl("project");
        // Project details open through ProjectHelper's show parameter rather than the default
        // base-data form.
        project.addBeforeF7ViewDetailListener((beforeF7ViewDetailEvent) -> {
            beforeF7ViewDetailEvent.setCancel(true);
            this.getView().showForm(ProjectHelper.getProjectDetailShowParameter(beforeF7ViewDetailEvent.getPkId()));
        });
        BasedataEdit budgetItem = this.getView().getControl("budgetitem");
        // The budget item and the listing budget item both go to beforeF7Select, which gives them
        // the same contract-based filter.
        budgetItem.addBeforeF7SelectListener(this);
        BasedataEdit listingBudgetItem = this.getView().getControl("listingbudgetitem");
        listingBudgetItem.addBeforeF7SelectListener(this);
        BasedataEdit nodeSettingEdit = (BasedataEdit) this.getControl("nodesetting");
        nodeSettingEdit.addBeforeF7SelectListener(this);
        // Opening a node setting's detail always shows the report task view. When the id belongs
        // to the PMBS_TASK entity and that record is not the latest version, the record sharing
        // its sourcetask with islatest = true is loaded, and its id is shown instead. An id not
        // found in that entity is passed through unchanged.
        nodeSettingEdit.addBeforeF7ViewDetailListener(evt -> {
            evt.setCancel(true);
            Object pkId = evt.getPkId();
            if (null != pkId && QueryServiceHelper.exists(NodeSettingSourceEnum.PMBS_TASK.getValue(), pkId)) {
                DynamicObject nodeSetting = BusinessDataServiceHelper.loadSingle(pkId,
                        NodeSettingSourceEnum.PMBS_TASK.getValue());
                if (!nodeSetting.getBoolean("islatest")) {
                    DynamicObject sourceTask = nodeSetting.getDynamicObject("sourcetask");
                    nodeSetting = BusinessDataServiceHelper.loadSingle(NodeSettingSourceEnum.PMBS_TASK.getValue(), String.join(","),
                            new QFilter[]{new QFilter("sourcetask", "=", sourceTask.getPkValue()),
                                    new QFilter("islatest", "=", true)});
                    pkId = nodeSetting.getPkValue();
                }
            }
            this.getView().showForm(DetailBillUtils.viewDetail("pmpt_reporttaskview", "id", pkId));
        });
        BasedataEdit supplier = (BasedataEdit) this.getView().getControl("supplier");
        if (supplier != null) {
            supplier.addBeforeF7SelectListener(this);
        }
    }
 
    @Override
    public void afterCreateNewData(EventObject e) {
        Date date = new Date();
        this.getModel().setValue("reqdate", date);
        this.getModel().setValue("replydate", date);
        DynamicObject payItem = BusinessDataServiceHelper.loadSingle(849909148731577344L, "pmct_payitem");
        this.getModel().setValue("contpayitem", payItem);
        DynamicObject period = EcPeriodUtils.getCurrentPeriod();
        // If there is no current period, the period field stays empty.
        if(period != null) {
            this.getModel().setValue("period", period.getPkValue());
        }
    }
 
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        this.updateBudgetViewByProject();
        DynamicObject contract = (DynamicObject) this.getModel().getValue("contract");
        ContractHelper.showPayPlanEntry(this.getView(), contract, "claimpayplan", "claimpayplanentry");
    }
 
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        switch (operateKey) {
            case CTRL_ADDPAYPLAN:
                DynamicObjectCollection entrys = this.getModel().getEntryEntity("claimpayplanentry");
                // The added row is taken to be the last row of the entry.
                int rowIndex = entrys.size() - 1;
                DynamicObject contract = (DynamicObject) this.getModel().getValue("contract");
                if (contract != null) {
                    // The contract is reloaded from pmct_outcontract so that its partb supplier
                    // can be read and copied into the new row.
                    contract = (DynamicObject) BusinessDataServiceHelper.loadSingle(contract.getPkValue(), EntityMetadataCache.getDataEntityType("pmct_outcontract"));
                    this.getModel().setValue("supplier", contract.getDynamicObject("partb"), rowIndex);
                    boolean isMulticontract = contract.getBoolean("ismulticontract");
                }
                // The control strategy stays locked on the new row. changeNodeSetting unlocks it
                // once a node setting is chosen.
                this.getView().setEnable(Boolean.FALSE, rowIndex, new String[] {"ctrlstrategy"});
                break;
            case SUBMIT:
            case UNSUBMIT:
            case UNAUDIT:
                // After submit, unsubmit or unaudit, the helper rewrites the bill name shown in
                // the payment plan rows.
                ContractPayItemHelper.setBillNameInPayPlanEntry(this.getModel());
                break;
            default:
                break;
        }
    }
 
    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        DynamicObjectCollection payPlanEntrys = this.getModel().getEntryEntity("claimpayplanentry");
        // The helper returns a map keyed by source entity, each holding node id → completion
        // state. Only the PMBS_TASK part is used below.
        Map<String, Map<Object, String>> completeMap = ContractPayItemHelper.getSrcObjCompleteMap(payPlanEntrys.toArray(new DynamicObject[payPlanEntrys.size()]));
        Map<Object, String> mapData = completeMap.get(NodeSettingSourceEnum.PMBS_TASK.getValue());
 
        for (DynamicObject payPlanEntry : payPlanEntrys) {
            DynamicObject nodeSetting = payPlanEntry.getDynamicObject("nodesetting");
            // 若节点不为空，判断是从老系统升级上来的还是新控件，老的不需要处理
            if (null != nodeSetting && QueryServiceHelper.exists(NodeSettingSourceEnum.PMBS_TASK.getValue(), nodeSetting.getPkValue())) {
                nodeSetting = BusinessDataServiceHelper.loadSingle(nodeSetting.getPkValue(), NodeSettingSourceEnum.PMBS_TASK.getValue());
                // The lookup is by the node's long id. A node that is missing from the map gives a
                // null state.
                payPlanEntry.set("taskcompletestate", mapData.get(nodeSetting.getLong("id")));
                // 关联的付款计划收支单已不存在时清除关联
                Long payItemId = payPlanEntry.getLong("conplanitemid");
                if (0 != payItemId && !QueryServiceHelper.exists("pmbs_contractpayitem",payItemId)) {
                    payPlanEntry.set("conplanitemid",null);
                }
            }
        }
    }
 
    /**
     * Resets the claim totals and then copies organisation, project, budget item and tax data from
     * the newly chosen contract. Clearing the contract clears only the tax fields and the budget
     * item.
     */
    private void onChangeContract() {
        this.getModel().setValue("claimoftaxamount", null);
        this.getModel().setValue("taxamount", null);
        this.getModel().setValue("claimamount", null);
        DynamicObject contract = (DynamicObject) this.getModel().getValue("contract");
        if (contract == null) {
            this.getModel().setValue("taxrate", null);
            this.getModel().setValue("avgtaxrate", null);
            this.getModel().setValue("budgetitem", null);
        } else {
            // The contract is reloaded so that fields such as project, budgetitem, org and the tax
            // rates are read from the stored contract.
            contract = (DynamicObject) BusinessDataServiceHelper.loadSingle(contract.getPkValue(), "pmct_outcontract");
            // 控制预算影响
            DynamicObject project = contract.getDynamicObject("project");
            DynamicObject budgetitem = contract.getDynamicObject("budgetitem");
            // The budget item is copied only when the contract has both a project and a budget
            // item. Otherwise the bill's current budget item is left as it is.
            if (project != null && budgetitem != null) {
                this.getModel().setValue("budgetitem", contract.getDynamicObject("budgetitem").getPkValue());
            }
 
            this.getModel().setValue("org", contract.getDynamicObject("org").getPkValue(), 0);
            // The project is written inside beginInit/endInit so that the "project" case of
            // propertyChanged does not run. That case would clear the budget item just set.
            // Because the view is not refreshed during init, updateView is called afterwards.
            this.getModel().beginInit();
            if (project != null) {
                this.getModel().setValue("project", project.getPkValue(), 0);
            } else {
                this.getModel().setValue("project", null);
            }
            this.getModel().endInit();
            this.getView().updateView("project");
            boolean isMultiRate = contract.getBoolean("ismultirate");
            this.getModel().setValue("ismultirate", isMultiRate);
            // Multi-rate contracts use an average rate and no single tax rate. lstavgtaxrate wins
            // when it is non-null and non-zero. Example: lstavgtaxrate 0 and avgtaxrate 9 →
            // avgtaxrate becomes 9.
            if (contract.getBoolean("ismultirate")) {
                BigDecimal lstAvgTaxRate = contract.getBigDecimal("lstavgtaxrate");
                if (lstAvgTaxRate != null && lstAvgTaxRate.compareTo(BigDecimal.ZERO) != 0) {
                    this.getModel().setValue("avgtaxrate", lstAvgTaxRate);
                } else {
                    this.getModel().setValue("avgtaxrate", contract.getBigDecimal("avgtaxrate"));
                }
 
                this.getModel().setValue("taxrate", null);
            } else {
                this.getModel().setValue("avgtaxrate", null);
                // Single-rate contracts prefer lsttaxrate over taxrate. If both are null, the
                // bill's taxrate keeps its previous value.
                DynamicObject taxRate = contract.getDynamicObject("lsttaxrate");
                if (taxRate != null) {
                    this.getModel().setValue("taxrate", taxRate.getPkValue());
                } else {
                    taxRate = contract.getDynamicObject("taxrate");
                    if (taxRate != null) {
                        this.getModel().setValue("taxrate", taxRate.getPkValue());
                    }
                }
            }
            DynamicObjectCollection payPlanEntry = this.getModel().getEntryEntity("claimpayplanentry");
            // Rows without a node setting get their control strategy locked, matching what
            // changeNodeSetting does for a null node.
            for (int i = 0; i < payPlanEntry.size(); i++) {
                DynamicObject entryEntity = (DynamicObject) payPlanEntry.get(i);
                if (null == entryEntity.get("nodesetting")) {
                    this.getView().setEnable(Boolean.FALSE, i, new String[] {"ctrlstrategy"});
                }
            }
        }
    }
 
    /**
     * Decides whether the budget item (header) or the listing budget item must be entered.
     * Projects under the new budget control leave both flags untouched. Otherwise a flag is set
     * only when the project approval enables project cost control and the contract is neither
     * multi-part settlement nor opened. In that case isonlist = true makes the listing item
     * mandatory, and false makes the header item mandatory.
     */
    protected void updateBudgetViewByProject() {
        DynamicObject project = (DynamicObject) this.getModel().getValue("project");
        if (project != null) {
            boolean isNew = ProBudgetControlHelper.checkIsNewProBudgetCtrl((Long) project.getPkValue());
            if (isNew) {
                return;
            }
        }
        DynamicObject contract = (DynamicObject) this.getModel().getValue("contract");
        FieldEdit budgetItem = (FieldEdit) this.getControl("budgetitem");
        FieldEdit listingBudgetItem = (FieldEdit) this.getControl("listingbudgetitem");
        if (project != null && contract != null) {
            QFilter proFilter = new QFilter("pro", "=", project.getPkValue());
            // A project with no approval record counts as having no cost control.
            DynamicObject projectApproval = BusinessDataServiceHelper.loadSingle("pmas_pro_approval", "projectcostcontrol", new QFilter[]{proFilter});
            contract = (DynamicObject)BusinessDataServiceHelper.loadSingle(contract.getPkValue(), "pmct_outcontract");
            boolean needProjectCostControl = projectApproval != null && projectApproval.getBoolean("projectcostcontrol");
            boolean multiPartSettlement = contract.getBoolean("multipartsettlement");
            boolean isOpenedContract = contract.getBoolean("openedcontract");
            if (needProjectCostControl && !multiPartSettlement && !isOpenedContract) {
                boolean isBasedOnList = contract.getBoolean("isonlist");
                budgetItem.setMustInput(!isBasedOnList);
                listingBudgetItem.setMustInput(isBasedOnList);
            } else {
                budgetItem.setMustInput(false);
                listingBudgetItem.setMustInput(false);
            }
        } else {
            budgetItem.setMustInput(false);
            listingBudgetItem.setMustInput(false);
        }
    }
 
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        Object propNewValue = e.getChangeSet()[0].getNewValue();
        Object propOldValue = e.getChangeSet()[0].getOldValue();
        switch (propName) {
            case "contract":
                // When the check fails, it has already cleared the contract. That setValue fires
                // this handler again with a null contract, which passes the check and runs the
                // reset steps below with no contract.
                if(!this.checkContractMutex(e)) {
                    return;
                }
                //变更清单
                ContractHelper.showContractList(this.getView());
                ContractHelper.initListCardEntry(this.getView(), "kapianentry", (DynamicObject) propNewValue);
                //变更合同更新付款计划
                ContractHelper.loadPayPlanEntry(this.getView(), (DynamicObject) propNewValue, "claimpayplan");
                this.onChangeContract();
                //变更预算: after onChangeContract, which writes the contract's project
                this.updateBudgetViewByProject();
                break;
            case "project":
                DynamicObject contract = (DynamicObject) this.getModel().getValue("contract");
                // A project that no longer matches the selected contract's project clears the
                // contract. Clearing the contract triggers the "contract" case, which then resets
                // the dependent fields. A null new project leaves the contract in place. Projects
                // are compared by id.
                if (contract != null && propNewValue != null && (contract.getDynamicObject("project") == null
                        || !((DynamicObject) propNewValue).getPkValue().equals(contract.getDynamicObject("project").getPkValue()))) {
                    this.getModel().setValue("contract", null);
                }
                // The budget item is cleared on every project change, even when the contract is
                // kept.
                this.getModel().setValue("budgetitem", null);
                this.updateBudgetViewByProject();
                break;
            case "paypercent":
                this.changePayPercent(rowIndex);
                break;
            case "payamountoftax":
                this.changePayAmountOfTax(rowIndex);
                break;
            case "isneedsettle":
                this.changeIsNeedSettle();
                break;
            case "subclaimtype":
                this.changeSubClaimType(rowIndex);
                break;
            case "nodesetting":
                this.changeNodeSetting(rowIndex, propNewValue, propOldValue);
                break;
            case "ctrlstrategy":
                this.ctrlStrategyChange(rowIndex, propNewValue, propOldValue);
                break;
            default:
                break;
        }
    }
 
    /**
     * Handles a change of a payment plan row's node setting. It may ask the user to confirm, then
     * syncs the control strategy lock and the task completion state. The comparison is by
     * reference, so the same object set again is ignored.
     */
    protected void changeNodeSetting(int rowIndex, Object newValue, Object oldValue) {
        if (newValue == oldValue) {
            return;
        }
        DynamicObject rowEntry = getModel().getEntryRowEntity("claimpayplanentry", rowIndex);
        Long sourceId = rowEntry.getLong("conplanitemid");
        // A conplanitemid of 0 means the row is not linked to a pay item.
        DynamicObject payItem = sourceId == 0 ? null : BusinessDataServiceHelper.loadSingle(sourceId, "pmbs_contractpayitem");
        String payItemName =  null == payItem ? null : payItem.getString("name");
        Long payItemNodeId = null;
        if (null != payItem && null != payItem.getDynamicObject("nodesetting")) {
            payItemNodeId = payItem.getDynamicObject("nodesetting").getLong("id");
        }
        // pageCache标识没有添加，并且付款计划行从引用而来且节点字段与引用来源一致时才进行处理
        if (sourceId != 0 && null == getPageCache().get("rowIndex") && null != oldValue
                && null != payItemNodeId && ((DynamicObject)oldValue).getLong("id") == payItemNodeId) {
            this.getView().showConfirm(String.format(ResManager.loadKDString("条目名称：%s的收款节点设置已修改，是否继续？",
                            "OutContractClaimBillPlugin_12", "pmgt-pmct-formplugin")
                    ,payItemName),MessageBoxOptions.OKCancel,
                    new ConfirmCallBackListener("nodesetting", this));
            String nodeSettingOldId = null != oldValue ? ((DynamicObject) oldValue).getString("id") : null;
            this.getPageCache().put("oldValue",nodeSettingOldId);
            this.getPageCache().put("rowIndex", String.valueOf(rowIndex));
        } else {
            this.getPageCache().remove("oldValue");
            this.getPageCache().remove("rowIndex");
        }
 
        // Clearing the node also clears the control strategy. This is done inside init so that
        // ctrlStrategyChange does not run and cannot prompt. It also clears the completion state
        // and locks the strategy cell.
        if (newValue == null) {
            getModel().beginInit();
            getModel().setValue("ctrlstrategy",null,rowIndex);
            getModel().endInit();
            getView().updateView("ctrlstrategy", rowIndex);
            getModel().setValue("taskcompletestate",null,rowIndex);
            this.getView().setEnable(Boolean.FALSE, rowIndex, new String[] {"ctrlstrategy"});
            return;
        }
        this.getView().setEnable(Boolean.TRUE, rowIndex, new String[] {"ctrlstrategy"});
        // 根据收款节点的完成情况同步更新任务完成情况
        DynamicObject nodeSetting = (DynamicObject) newValue;
        // 若选择的是新收支结算控件数据，根据id重新加载一下
        if (null == nodeSetting.getDynamicObjectType().getProperty("completionstatus")) {
            if (QueryServiceHelper.exists(NodeSettingSourceEnum.PMBS_TASK.getValue(), nodeSetting.getPkValue())) {
                nodeSetting = BusinessDataServiceHelper.loadSingle(nodeSetting.getPkValue(), NodeSettingSourceEnum.PMBS_TASK.getValue());
            }
        }
        String completionStatus = nodeSetting.getString("completionstatus");
        String status;
        // Overdue-complete and on-time-complete both map to COMPLETE. Any other status, including
        // null, maps to INCOMPLETE.
        if(CompletionStatusEnum.OVERDUECOMPLETE.getValue().equals(completionStatus)
                || CompletionStatusEnum.ONTIMECOMPLETE.getValue().equals(completionStatus)){
            status = TaskCompleteStateEnum.COMPLETE.getValue();
        } else {
            status = TaskCompleteStateEnum.INCOMPLETE.getValue();
        }
        this.getModel().setValue("taskcompletestate", status, rowIndex);
    }
 
    /**
     * Same confirm-and-restore pattern as changeNodeSetting, this time for the control strategy.
     * It compares the pay item's strategy with the old value as strings and caches the old value
     * as a string for confirmCallBack.
     */
    private void ctrlStrategyChange(int rowIndex, Object newValue, Object oldValue) {
        if (newValue == oldValue) {
            return;
        }
        DynamicObject rowEntry = getModel().getEntryRowEntity("claimpayplanentry", rowIndex);
        Long sourceId = rowEntry.getLong("conplanitemid");
        DynamicObject payItem = sourceId == 0 ? null : BusinessDataServiceHelper.loadSingle(sourceId, "pmbs_contractpayitem");
        String payItemName =  null == payItem ? null : payItem.getString("name");
        String payItemStrategy = null == payItem ? null : payItem.getString("ctrlstrategy");
        // pageCache标识没有添加，并且付款计划行从引用而来且控制策略与引用来源一致时才进行处理
        if (sourceId != 0 && null == getPageCache().get("rowIndex") && null != oldValue
                && StringUtils.equals(payItemStrategy, oldValue.toString())) {
            this.getView().showConfirm(String.format(ResManager.loadKDString("条目名称：%s的控制策略已修改，是否继续？",
                            "OutContractClaimBillPlugin_13", "pmgt-pmct-formplugin")
                    ,payItemName),MessageBoxOptions.OKCancel
                    , new ConfirmCallBackListener("ctrlstrategy", this));
            String ctrlStrategyOldValue = oldValue.toString();
            this.getPageCache().put("oldValue",ctrlStrategyOldValue);
            this.getPageCache().put("rowIndex", String.valueOf(rowIndex));
        } else {
            this.getPageCache().remove("oldValue");
            this.getPageCache().remove("rowIndex");
        }

        // Clearing the strategy also clears the row's task completion state.
        if (newValue == null) {
            getModel().setValue("taskcompletestate",null,rowIndex);
        }
    }
 
    /**
     * Only the two "new list" claim types copy the header budget item into the row's listing
     * budget item. Every other type, or none, clears it.
     */
    private void changeSubClaimType(int rowIndex) {
        Object subClaimTypeValue = this.getModel().getValue("subclaimtype", rowIndex);
        String subClaimType = subClaimTypeValue == null ? null : subClaimTypeValue.toString();
        DynamicObject budgetItem = (DynamicObject) this.getModel().getValue("budgetitem");
        if (!ContractListClaimTypeEnum.NEW_DETAIL_LIST.getValue().equals(subClaimType) && !ContractListClaimTypeEnum.NEW_NON_DETAIL_LIST.getValue().equals(subClaimType)) {
            this.getModel().setValue("listingbudgetitem", null, rowIndex);
        } else {
            this.getModel().setValue("listingbudgetitem", budgetItem, rowIndex);
        }
    }
 
    /**
     * Toggling whether settlement is needed rebuilds the payment plan and list card entries for
     * the current contract, the same way a contract change does. It then clears the three claim
     * totals.
     */
    private void changeIsNeedSettle() {
        DynamicObject contract = (DynamicObject) this.getModel().getValue("contract");
        ContractHelper.showPayPlanEntry(this.getView(), contract, "claimpayplan", "claimpayplanentry");
        ContractHelper.loadPayPlanEntry(this.getView(), contract, "claimpayplan");
        ContractHelper.initListCardEntry(this.getView(), "kapianentry", contract);
        this.getModel().setValue("claimoftaxamount", null);
        this.getModel().setValue("taxamount", null);
        this.getModel().setValue("claimamount", null);
    }
 
    private void changePayAmountOfTax(int rowIndex) {
        // The percent is written inside init so that changePayPercent does not fire and recompute
        // the amount from the rounded percent. One refresh of the whole entry follows endInit.
        this.getModel().beginInit();
        BigDecimal payAmountOfTax = (BigDecimal) this.getModel().getValue("payamountoftax", rowIndex);
        BigDecimal afterOfTaxAmount = (BigDecimal) this.getModel().getValue("afteroftaxamount");
        DynamicObject currency = (DynamicObject) this.getModel().getValue("currency");
        // Without a currency on the bill, two decimal places are used.
        int amtPrecision = currency == null ? 2 : currency.getInt("amtprecision");
        // The percentage is amount × 100 / after-tax total, rounded HALF_UP (mode 4) to the
        // currency's amount precision, or to 2 places without a currency. Example: 250 of 1000
        // gives 25.00. A zero total gives a zero percent; a null total is not guarded here.
        this.getModel().setValue("paypercent", afterOfTaxAmount.signum() == 0 ? BigDecimal.ZERO
                : payAmountOfTax.multiply(ONE_HUNDRED).divide(afterOfTaxAmount, amtPrecision, 4));
        this.getModel().endInit();
        this.getView().updateView("claimpayplanentry");
    }
 
    private void changePayPercent(int rowIndex) {
        this.getModel().beginInit();
        // Dividing by 100 always terminates, so this exact divide needs no scale or rounding mode.
        // Example: 25 with a total of 1000 → 0.25 × 1000 = 250.00.
        BigDecimal payPercent = ((BigDecimal) this.getModel().getValue("paypercent", rowIndex)).divide(ONE_HUNDRED);
        BigDecimal afterOfTaxAmount = (BigDecimal) this.getModel().getValue("afteroftaxamount");
        this.getModel().setValue("payamountoftax", afterOfTaxAmount.multiply(payPercent));
        this.getModel().endInit();
        this.getView().updateView("claimpayplanentry");
    }
 
    /**
     * Recomputes every row's percent from its amount. It stops when the total is null, zero or
     * negative. The value is written directly on the row object, so no change events fire, and
     * each cell is refreshed on its own.
     */
    protected void doCalculateRatio() {
        DynamicObjectCollection claimPayPlanEntry = this.getModel().getEntryEntity("claimpayplanentry");
        if (!claimPayPlanEntry.isEmpty()) {
            BigDecimal afterOfTaxAmount = (BigDecimal) this.getModel().getValue("afteroftaxamount");
            if (afterOfTaxAmount == null || !(afterOfTaxAmount.compareTo(BigDecimal.ZERO) > 0)) {
                return;
            }
            for (DynamicObject claimPayPlanEntryObj : claimPayPlanEntry) {
                BigDecimal payAmountOfTax = claimPayPlanEntryObj.getBigDecimal("payamountoftax");
                // The ratio is rounded HALF_UP (mode 4) to four places before scaling. Example: 1
                // of 3 → 0.3333 → 33.3300.
                BigDecimal ratio = payAmountOfTax.divide(afterOfTaxAmount, 4, 4).multiply(ONE_HUNDRED);
                claimPayPlanEntryObj.set("paypercent", ratio);
                int index = claimPayPlanEntry.indexOf(claimPayPlanEntryObj);
                this.getView().updateView("paypercent", index);
            }
        }
 
    }
 
    /**
     * Returns false, and clears the contract, when another bill on the chosen contract is still
     * open. Open means billstatus is not "C", and this bill's own id is excluded. Other claims
     * count only when isneedsettle is true. A null contract always passes.
     */
    private boolean checkContractMutex(PropertyChangedArgs e) {
        DynamicObject newContract = (DynamicObject) e.getChangeSet()[0].getNewValue();
        if(newContract == null) {
            return true;
        } else {
            DynamicObject dataEntity = this.getModel().getDataEntity(true);
            QFilter billStatusFilter = new QFilter("billstatus", "!=", "C");
            QFilter isNeedSettleFilter = new QFilter("isneedsettle", "=", Boolean.TRUE);
            QFilter contractFilter = new QFilter("contract", "=", newContract.getPkValue());
            QFilter unContainFilter = new QFilter("id", "!=", Long.parseLong(dataEntity.getPkValue().toString()));
            DynamicObject[] outClaims = BusinessDataServiceHelper.load("pmct_outclaimbill", "id", new QFilter[] {billStatusFilter, isNeedSettleFilter, contractFilter, unContainFilter});
            DynamicObject[] contractRevisions = BusinessDataServiceHelper.load("pmct_contractrevision", "id", new QFilter[] {billStatusFilter, contractFilter, unContainFilter});
            DynamicObject[] outContractRevisions = BusinessDataServiceHelper.load("pmct_outcontractrevision", "id", new QFilter[] {billStatusFilter, contractFilter, unContainFilter});
            DynamicObject[] outContAddAgreements = BusinessDataServiceHelper.load("pmct_outaddagreement", "id", new QFilter[] {billStatusFilter, contractFilter, unContainFilter});

            // Open claims are checked first, then contract revisions, then outgoing contract
            // revisions, then supplementary agreements. Only the first match sets the message.
            if (outClaims.length > 0) {
                DynamicObject inClaim = outClaims[0];
                // The first open claim's id is cached so that confirmCallBack can open it if the
                // user answers Yes.
                this.getPageCache().put("outClaimId", inClaim.getPkValue().toString());
                this.getModel().setValue("contract", null);
                this.getView().showConfirm(ResManager.loadKDString("该合同存在未审核的索赔单，无法新增索赔单。是否跳转到未审核的索赔单进行处理？", "OutContractClaimBillPlugin_14", "pmgt-pmct-formplugin", new Object[0]), MessageBoxOptions.YesNo, new ConfirmCallBackListener("isContractClosedCallBack", this));
                return false;
            } else if (contractRevisions.length > 0) {
                this.getModel().setValue("contract", null);
                this.getView().showTipNotification(ResManager.loadKDString("该合同无法新增索赔单，因为该合同存在未审核的修订单，请待修订完成之后再进行处理。","OutContractClaimBillPlugin_2", "pmgt-pmct-formplugin", new Object[0]));
                return false;
            } else if (outContractRevisions.length > 0) {
                this.getModel().setValue("contract", null);
                this.getView().showTipNotification(ResManager.loadKDString("该合同无法新增索赔单，因为该合同存在未审核的变更单，请待变更完成之后再进行处理。", "OutContractClaimBillPlugin_3", "pmgt-pmct-formplugin", new Object[0]));
                return false;
            } else if (outContAddAgreements.length > 0) {
                this.getModel().setValue("contract", null);
                this.getView().showTipNotification(ResManager.loadKDString("该合同无法新增索赔单，因为该合同存在未审核的补充协议，请待补充协议完成之后再进行处理。", "OutContractClaimBillPlugin_4", "pmgt-pmct-formplugin", new Object[0]));
                return false;
            } else {
                return true;
            }
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        e.setSkipNoField(true);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        switch (formOperate.getOperateKey()) {
            case "showclaimrecords":
                DynamicObject obj = (DynamicObject) this.getModel().getValue("contract");
                if (obj == null) {
                    this.getView().showMessage(ResManager.loadKDStringExt("请选择合同。", "OutContractClaimBillPlugin_15",
                            "pmgt-pmct-formplugin", new Object[0]));
                    args.setCancel(true);
                    break;
                }
                // The list is opened for this form's own bill type, so it shows claim bills of the
                // same form.
                String billFormId = this.getView().getFormShowParameter().getFormId();
                ListShowParameter parameter = new ListShowParameter();
                parameter.getListFilterParameter().setFilter(new QFilter("contract.id", "=", obj.get("id")));
                // Only checked claims of the chosen contract are listed, in a single-select modal
                // lookup of fixed size.
                parameter.getListFilterParameter().getQFilters().add(new QFilter("billstatus", "=", StatusEnum.CHECKED.getValue()));
                parameter.setLookUp(true);
                parameter.setMultiSelect(false);
                parameter.setFormId("bos_listf7");
                parameter.setBillFormId(billFormId);
                StyleCss css = new StyleCss();
                css.setWidth("1068");
                css.setHeight("648");
                parameter.getOpenStyle().setInlineStyleCss(css);
                parameter.getOpenStyle().setShowType(ShowType.Modal);
                parameter.setShowTitle(false);
                this.getView().showForm(parameter);
                break;
            case CALCULATE_RATIO:
                this.doCalculateRatio();
                break;
            case CALCULATE_AMOUNT:
                this.doCalculateAmount();
                break;
            case DELETEPAYPLAN:
                this.checkDeletePayPlan(args);
                break;
            case VIEWCOMPARE:
                this.viewCompare();
                break;
            case SUBMIT:
                // Before submit, the helper adds check parameters for this bill type and its
                // claimpayplan entry.
                ContractEditHelper.setCheckParameter(args, "pmct_outclaimbill", "claimpayplan");
                break;
            case CTRL_ADDPAYPLAN:
                DynamicObject contract = (DynamicObject) this.getModel().getValue("contract");
                if (contract == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择合同。", "OutContractClaimBillPlugin_15",
                            "pmgt-pmct-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Opens the fund plan comparison form read-only. It passes this bill's id, the contract id,
     * the CLAIM change type, this form id and the current payment plan rows, serialized as custom
     * parameters.
     */
    private void viewCompare() {
        if (this.getModel().getValue("contract") == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择合同。", "OutContractClaimBillPlugin_15",
                    "pmgt-pmct-formplugin", new Object[0]));
            return ;
        }
        Map<String, Object> param = new HashMap<>();
        param.put(PARAMETER_SOURCE_ID, this.getModel().getDataEntity().getPkValue());
        param.put(PARAMETER_CONTRACT_ID, ((DynamicObject) this.getModel().getValue("contract")).getPkValue());
        param.put(PARAMETER_CHANGE_TYPE, PayPlanSourceEnum.CLAIM.getValue());
        param.put(PARAMETER_FORM_ID,"pmct_outclaimbill");
        // 获取表单付款计划单据体字段类型
        DynamicObjectType dt = (new DynamicObject(EntityMetadataCache.getDataEntityType("pmct_outclaimbill")))
                .getDynamicObjectCollection("claimpayplanentry").getDynamicObjectType();
        DynamicObjectCollection claimPayPlanEntry = this.getModel().getEntryEntity("claimpayplanentry");
        param.put(PARAMETER_CUSTOM_ENTRY_DATA, DynamicObjectSerializeUtil.serialize(claimPayPlanEntry.toArray(), dt));

        BillShowParameter showParameter = new BillShowParameter();
        showParameter.setFormId("pmct_fundplanchange");
        showParameter.setCustomParams(param);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setStatus(OperationStatus.VIEW);
        this.getView().showForm(showParameter);
    }

    /**
     * Blocks deletion of selected rows that are linked to a pay item once any activity exists on
     * it. The first failing row cancels the operation, and later rows are not checked. Example:
     * reimbursed 0, paid 0, no target bills and applied 0 → the row passes.
     */
    public void checkDeletePayPlan(BeforeDoOperationEventArgs args) {
        EntryGrid claimPayPlanEntry = (EntryGrid)this.getControl("claimpayplanentry");
        int[] selectRows = claimPayPlanEntry.getSelectRows();
        // 多行删除, 获取每行的付款计划收支单Id
        for (int i = 0; i < selectRows.length; i++) {
            DynamicObject entryRowEntity = this.getModel().getEntryRowEntity("claimpayplanentry", selectRows[i]);
            String conPayItemId = entryRowEntity.getString("conplanitemid");
            // 付款计划收支单Id不为空时进行校验
            if (StringUtils.isNotBlank(conPayItemId) && !"0".equals(conPayItemId)) {
                // 判断付款计划收支单是否产生了报销
                DynamicObject conPayItemObj = BusinessDataServiceHelper.loadSingle(Long.parseLong(conPayItemId), "pmbs_contractpayitem");
                BigDecimal reimbursedComAmt = conPayItemObj.getBigDecimal("reimbursedcomamt");
                BigDecimal paidComAmt = conPayItemObj.getBigDecimal("paidcomamt");
                // A null reimbursed or paid amount also blocks deletion, the same as a positive
                // one.
                if (reimbursedComAmt == null || reimbursedComAmt.compareTo(BigDecimal.ZERO) > 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("付款计划已发生报销，无法删除。", "OutContractClaimBillPlugin_16","pmgt-pmct-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }
                if (paidComAmt == null || paidComAmt.compareTo(BigDecimal.ZERO) > 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("付款计划已发生付款，无法删除。", "OutContractClaimBillPlugin_17", "pmgt-pmct-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }
                String payItemName = conPayItemObj.getString("name");
                // Any bill tracked as a target of this pay item's book entry counts as a reference
                // or push-down and blocks deletion.
                Map<String, HashSet<Long>> targetBillIds = BFTrackerServiceHelper.findTargetBills("pmbs_contractpayitembook", new Long[]{conPayItemObj.getLong("id")});
                if (!targetBillIds.isEmpty()) {

                    this.getView().showErrorNotification(String.format(ResManager.loadKDString("“%s”已被引用或下推，无法删除。", "OutContractClaimBillPlugin_18", "pmgt-pmct-formplugin", new Object[0]), payItemName));
                    args.setCancel(true);
                    return;
                }
                BigDecimal appliedComAmt = conPayItemObj.getBigDecimal("appliedcomamt");
                // An applied amount that is null or zero lets the row through; any other value
                // blocks it.
                if (!NumberHelper.isNullZero(appliedComAmt)) {
                    this.getView().showTipNotification(ResManager.loadKDString("付款计划已发生付款申请，无法删除。", "OutContractClaimBillPlugin_19", "pmgt-pmct-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }
            }
        }
    }


    /**
     * Recomputes every row's amount as total × percent / 100, exactly and without rounding.
     * Example: 1000 × 12.5 / 100 = 125.0. Values are written directly on the rows, and each cell
     * is refreshed.
     */
    protected void doCalculateAmount() {
        DynamicObjectCollection claimPayPlanEntry = this.getModel().getEntryEntity("claimpayplanentry");
        if (!claimPayPlanEntry.isEmpty()) {
            BigDecimal afterOfTaxAmount = (BigDecimal) this.getModel().getValue("afteroftaxamount");
            for (DynamicObject claimPayPlanEntryObj : claimPayPlanEntry) {
                BigDecimal payPercent = claimPayPlanEntryObj.getBigDecimal("paypercent");
                BigDecimal payAmountOfTax = afterOfTaxAmount.multiply(payPercent.divide(ONE_HUNDRED));
                claimPayPlanEntryObj.set("payamountoftax", payAmountOfTax);
                int index = claimPayPlanEntry.indexOf(claimPayPlanEntryObj);
                this.getView().updateView("payamountoftax", index);
            }
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String key = beforeF7SelectEvent.getProperty().getName();
        switch (key) {
            case "contract":
                // 按合同状态过滤可选的付款方向合同
                ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                // The helper limits the contract list by contract status for this bill type and
                // the OUT pay direction.
                ContractHelper.getContractByStatus("pmct_outclaimbill", showParameter,
                        PayDirectionEnum.OUT.getValue());
                break;
            case "budgetitem":
            case "listingbudgetitem":
                DynamicObject contract = (DynamicObject)this.getModel().getValue("contract");
                // The same contract-based filter serves both budget fields. A null filter leaves
                // the picker unrestricted.
                QFilter idFilter = (new ProjectBudgetItemService()).getBudgetItemFilter(contract);
                if (idFilter == null) {
                    return;
                }
                ListShowParameter parameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
                parameter.getListFilterParameter().getQFilters().add(idFilter);
                break;
            case "nodesetting":
                beforeSelectNodeSetting(beforeF7SelectEvent);
                break;
            case "supplier":
                beforeSelectPlanEntrySupplier(beforeF7SelectEvent);
                break;
            default:
                break;
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        String callId = e.getCallBackId();
        if ("isContractClosedCallBack".equals(callId)) {
            // On Yes, the cached open claim opens in a new main tab. The cached id is removed
            // whether the answer is Yes or No.
            if (MessageBoxResult.Yes == e.getResult()) {
                String inClaimId = (String)this.getPageCache().get("outClaimId");
                this.getPageCache().remove("outClaimId");
                if (!inClaimId.isEmpty()) {
                    BillShowParameter billShowParameter = new BillShowParameter();
                    billShowParameter.setPkId(Long.parseLong(inClaimId));
                    billShowParameter.setFormId("pmct_outclaimbill");
                    billShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    this.getView().showForm(billShowParameter);
                }
            } else {
                this.getPageCache().remove("outClaimId");
            }
        }
        int result = e.getResult().getValue();
        // On Cancel, the cached old node id, or null, is put back on the cached row. That setValue
        // re-enters changeNodeSetting, which sees "rowIndex" cached and does not prompt again.
        if ("nodesetting".equals(callId) && result == MessageBoxResult.Cancel.getValue()) {
            Long oldValue = null != this.getPageCache().get("oldValue")
                    ? Long.parseLong(this.getPageCache().get("oldValue")) : null;
            int rowIndex = Integer.parseInt(this.getPageCache().get("rowIndex"));
            getModel().setValue("nodesetting", oldValue, rowIndex);
        }
        if ("ctrlstrategy".equals(callId) && result == MessageBoxResult.Cancel.getValue()) {
            String oldValue = this.getPageCache().get("oldValue");
            int rowIndex = Integer.parseInt(this.getPageCache().get("rowIndex"));
            getModel().setValue("ctrlstrategy",oldValue,rowIndex);
        }
        // After either prompt, OK or Cancel, the cache is cleared so that the next change can
        // prompt again.
        if ("nodesetting".equals(callId) || "ctrlstrategy".equals(callId)) {
            this.getPageCache().remove("oldValue");
            this.getPageCache().remove("rowIndex");
        }
    }
    /**
     * Limits the row supplier picker to the contract's party B and its other parties. With no
     * contract, no filter is added.
     */
    private void beforeSelectPlanEntrySupplier(BeforeF7SelectEvent evt) {
        DynamicObject contract = (DynamicObject) getModel().getValue("contract");
        if (contract != null) {
            DynamicObject partB = contract.getDynamicObject("partb");
            DynamicObjectCollection otherParts = contract.getDynamicObjectCollection("otherpart");
            QFilter supplierIdFilter = ContractSupplierHelper.getContractSupplierFilter(partB,otherParts);
            evt.addCustomQFilter(supplierIdFilter);
        }
    }

    /**
     * Shows only node settings whose project equals the bill's project (or null when none is set),
     * whose transaction type is the one numbered "004", and which have islatest = true.
     */
    protected void beforeSelectNodeSetting(BeforeF7SelectEvent evt) {
        ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
        // 项目过滤
        DynamicObject project = this.getModel().getDataEntity().getDynamicObject("project");
        param.setFormId("bos_listf7");
        QFilter qFilter = new QFilter("project", "=", null != project ? project.getPkValue() : null);
        param.getListFilterParameter().getQFilters().add(qFilter);
        // 交易类型过滤
        QFilter txTypeFilter = new QFilter("number", "=", "004");
        DynamicObject txType = BusinessDataServiceHelper.loadSingle("pmpt_transactiontype", "id", new QFilter[] {txTypeFilter});
        // The transaction type is a multi-value field, so the filter matches on its fbasedataid_id
        // sub-field.
        qFilter = new QFilter(String.join(".", "transactiontype", "fbasedataid_id"), "in",
                txType.getPkValue());
        param.getListFilterParameter().getQFilters().add(qFilter);
        qFilter = new QFilter("islatest", "=", true);
        param.getListFilterParameter().getQFilters().add(qFilter);
    }
}
