/*
 * Drives the edit form of an incoming-contract claim bill: it reacts to header and plan-row field
 * changes, narrows F7 pickers, guards operations and handles confirm dialogs. Picking a contract
 * first passes a check against other pending bills on that contract. It then reloads list cards
 * and the claim income plan entry and copies org, project, budget item and tax rates from the
 * stored contract. Plan rows keep percent and tax-inclusive amount in step with the header
 * after-tax total. Node setting and control strategy edits on rows linked to a contract collection
 * item ask for confirmation, and the page cache keys "oldValue" and "rowIndex" carry the prior
 * value to confirmCallBack so Cancel can restore it.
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
import kd.pmgt.pmbs.business.helper.ContractHelper;
import kd.pmgt.pmbs.business.helper.ContractPayItemHelper;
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
import kd.pmgt.pmct.formplugin.base.AbstractPmctBillPlugin;

/**
 * Registered as the F7 select listener for the contract, budgetitem, listingbudgetitem and
 * nodesetting fields, so beforeF7Select can add list filters before each picker opens.
 */
public class InContractClaimBillPlugin extends AbstractPmctBillPlugin implements BeforeF7SelectListener {

    /**
     * Operation key for removing plan rows; beforeDoOperation routes it to checkDeleteIncomePlan,
     * which may cancel it.
     */
    public static final String DELETEINCOMEPLAN = "deleteincomeplan";
    /**
     * 保存、提交
     */
    public static final String SAVE="save";
    /**
     * Also matched in afterDoOperation together with "unsubmit" and UNAUDIT, so bill names in the
     * collection entry are refreshed after each of these operations.
     */
    public static final String SUBMIT="submit";
    /**
     * 反审核
     */
    public static final String UNAUDIT = "unaudit";

    /**
     * 关联ID
     */
    public static final String PARAMETER_SOURCE_ID = "sourceid";

    /**
     * 对应合同
     */
    public static final String PARAMETER_CONTRACT_ID = "contractid";

    /**
     * 单据来源
     */
    public static final String PARAMETER_CHANGE_TYPE = "changetype";

    /**
     * 来源单据类型
     */
    public static final String PARAMETER_FORM_ID = "formId";

    /**
     * 收款计划
     */
    public static final String PARAMETER_CUSTOM_ENTRY_DATA = "entrydata";

    //100
    protected final static BigDecimal ONE_HUNDRED = new BigDecimal("100");
    // 计算比例
    protected final static String CALCULATE_RATIO = "calculateratio";
    // 计算金额
    protected final static String CALCULATE_AMOUNT = "calculateamount";
    //收款计划
    protected final static String CLAIM_INCOME_PLAN = "claimincomeplan";

    /**
     * Operation key that opens the plan comparison form in view mode through viewCompare.
     */
    protected final static String VIEWCOMPARE = "viewcompare";

    private static final String CONTRACT = "contract";

    /**
     * Callback id for the confirm that offers to open an existing pending claim on the same
     * contract; that claim's id travels in the page cache key "inClaimId".
     */
    private static final String IS_CLOSEDCALLBACK_CONTRACT = "isContractClosedCallBack";

    /**
     * Operation key for adding a plan row: beforeDoOperation requires a contract, and
     * afterDoOperation disables ctrlstrategy on the new row.
     */
    private static final String CTRL_ADDINCOMEPLAN = "addincomeplan";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit contract = (BasedataEdit) getView().getControl(CONTRACT);
        if(contract!=null){
            contract.addBeforeF7SelectListener(this);
            //合同
            contract.addBeforeF7ViewDetailListener(beforeF7ViewDetailEvent -> {
                // Cancels the default detail popup so the contract opens in the pmct_incontract
                // detail form instead.
                beforeF7ViewDetailEvent.setCancel(true);
                getView().showForm(DetailBillUtils.viewDetail("pmct_incontract",beforeF7ViewDetailEvent.getPkId()));
            });
        }
        //项目
        BasedataEdit project=(BasedataEdit)getView().getControl("project");
        project.addBeforeF7ViewDetailListener(beforeF7ViewDetailEvent -> {
            beforeF7ViewDetailEvent.setCancel(true);
            getView().showForm(ProjectHelper.getProjectDetailShowParameter(beforeF7ViewDetailEvent.getPkId()));
        });

        BasedataEdit budgetItem = (BasedataEdit) getView().getControl("budgetitem");
        budgetItem.addBeforeF7SelectListener(this);

        BasedataEdit listingBudgetItem = (BasedataEdit) getView().getControl("listingbudgetitem");
        listingBudgetItem.addBeforeF7SelectListener(this);

        BasedataEdit nodeSettingEdit=(BasedataEdit)getControl("nodesetting");
        nodeSettingEdit.addBeforeF7SelectListener(this);

        nodeSettingEdit.addBeforeF7ViewDetailListener(evt -> {
            // Only ids that exist as task records are checked for versions; any other id opens in
            // the report view as given.
            evt.setCancel(true);
            Object pkId = evt.getPkId();
            if (null != pkId && QueryServiceHelper.exists(NodeSettingSourceEnum.PMBS_TASK.getValue(), pkId)) {
                // 非最新版本的节点改为查看最新版本
                DynamicObject nodeSetting = BusinessDataServiceHelper.loadSingle(pkId,
                        NodeSettingSourceEnum.PMBS_TASK.getValue());
                // An older version is swapped for the record that has the same sourcetask and
                // islatest true, so the viewer always lands on the newest version of the task.
                if (!nodeSetting.getBoolean("islatest")) {
                    DynamicObject sourceTask = nodeSetting.getDynamicObject("sourcetask");
                    nodeSetting = BusinessDataServiceHelper.loadSingle(NodeSettingSourceEnum.PMBS_TASK.getValue(), String.join(","),
                            new QFilter[]{
                                    new QFilter("sourcetask", "=", sourceTask.getPkValue()),
                                    new QFilter("islatest", "=", true)
                            });
                    pkId = nodeSetting.getPkValue();
                }
            }
            this.getView().showForm(DetailBillUtils.viewDetail("pmpt_reporttaskview", "id", pkId));
        });
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        DynamicObject contract=(DynamicObject)this.getModel().getValue("contract");
        ContractHelper.showIncomePlanEntry(getView(),contract,CLAIM_INCOME_PLAN,"claimincomeplanentry");
    }


    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        switch (operateKey){
            case CTRL_ADDINCOMEPLAN:
                DynamicObjectCollection entrys= this.getModel().getEntryEntity("claimincomeplanentry");
                // The added row is taken to be the last row. Its strategy stays disabled until a
                // node setting is chosen, at which point nodeSettingChange enables it again.
                int rowIndex = entrys.size() - 1;
                this.getView().setEnable(Boolean.FALSE, rowIndex, "ctrlstrategy");
                break;
            case SUBMIT:
            case "unsubmit":
            case UNAUDIT:
                // Submit, unsubmit and unaudit change the bill's status, so the bill names shown
                // in the contract collection entry are reloaded afterwards.
                ContractCollectItemHelper.setBillNameInContractCollectEntry(getModel());
                break;
            default:
                break;
        }
    }

    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        ContractCollectItemHelper.setBillNameInContractCollectEntry(getModel());
        DynamicObjectCollection planEntrys= this.getModel().getEntryEntity("claimincomeplanentry");
        // Completion states for all rows are fetched in one call and grouped by source entity;
        // only the task group is read below, keyed by node setting id.
        Map<String, Map<Object, String>> completeMap = ContractPayItemHelper.getSrcObjCompleteMap(planEntrys.toArray(new DynamicObject[planEntrys.size()]));
        Map<Object,String> mapData=completeMap.get(NodeSettingSourceEnum.PMBS_TASK.getValue());
        for (DynamicObject planEntry : planEntrys) {
            DynamicObject nodeSetting=planEntry.getDynamicObject("nodesetting");
            // Rows with no node setting, or with one that is not a task record, keep their stored
            // state and link unchanged.
            if (null!=nodeSetting && QueryServiceHelper.exists(NodeSettingSourceEnum.PMBS_TASK.getValue(),nodeSetting.getPkValue())) {
                nodeSetting=BusinessDataServiceHelper.loadSingle(nodeSetting.getPkValue(),NodeSettingSourceEnum.PMBS_TASK.getValue());
                planEntry.set("taskcompletestate",mapData.get(nodeSetting.getLong("id")));
                Long incomeItemId = planEntry.getLong("conplanitemid");
                //关联的合同收款计划条目已被删除时清空关联
                if (0L != incomeItemId && !QueryServiceHelper.exists("pmbs_contractcollectitem", incomeItemId)) {
                    planEntry.set("conplanitemid",null);
                }
            }
        }
    }

    /**
     * 新增数据时设置收款申请日期
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // Request and reply dates both start at the same current timestamp.
        Date date = new Date();
        this.getModel().setValue("reqdate", date);
        this.getModel().setValue("replydate", date);

        // The default payment item is a fixed pmct_payitem record loaded by its literal id.
        DynamicObject payItem = BusinessDataServiceHelper.loadSingle(Long.valueOf(849909148731577344L), "pmct_payitem");
        this.getModel().setValue("contpayitem", payItem);

        DynamicObject period = EcPeriodUtils.getCurrentPeriod();
        // The period is left empty when no current period is returned.
        if (period!=null){
            this.getModel().setValue("period", period.getPkValue());
        }
    }

    /**
     * 清空金额、税额，并按合同带出组织、项目、预算项和税率
     */
    private void onChangeContract(){
        //合同变更时清空收款计划的实际不含税、税额、实际金额
        this.getModel().setValue("claimoftaxamount", null);
        this.getModel().setValue("taxamount", null);
        this.getModel().setValue("claimamount", null);
        DynamicObject contract=(DynamicObject)this.getModel().getValue("contract");
        // A cleared contract also clears both tax rates and the budget item and returns early,
        // leaving org, project and the plan rows untouched.
        if (contract==null){
            this.getModel().setValue("taxrate", null);
            this.getModel().setValue("avgtaxrate", null);
            this.getModel().setValue("budgetitem", null);
            return;
        }
        // Reloads the complete pmct_incontract record by id so its org, project, budget item,
        // multi-rate flag and tax fields can all be read.
        contract = BusinessDataServiceHelper.loadSingle(Long.valueOf(Long.parseLong(contract.get("id").toString())), "pmct_incontract");
        this.getModel().setValue("org", ((DynamicObject)contract.getDynamicObject("org")).getPkValue(), 0);
        DynamicObject project = contract.getDynamicObject("project");
        if (project != null) {
            this.getModel().setValue("project", ((DynamicObject)project).getPkValue(), 0);
        } else {
            this.getModel().setValue("project", null);
        }
        DynamicObject budgetitem = contract.getDynamicObject("budgetitem");
        // The budget item is copied only when the contract has both a project and a budget item;
        // otherwise the bill keeps whatever budget item it already had.
        if (project != null && budgetitem != null) {
            this.getModel().setValue("budgetitem", ((DynamicObject)contract.getDynamicObject("budgetitem")).getPkValue());
        }
        boolean isMultiRate = contract.getBoolean("ismultirate");
        this.getModel().setValue("ismultirate", isMultiRate);
        // Multi-rate contracts use lstavgtaxrate unless it is null or zero, in which case
        // avgtaxrate is used, and the single taxrate is cleared. For example, lstavgtaxrate 0 with
        // avgtaxrate 6 sets 6.
        if (contract.getBoolean("ismultirate")) {
            BigDecimal lstAvgTaxRate = contract.getBigDecimal("lstavgtaxrate");
            if (lstAvgTaxRate == null || lstAvgTaxRate.compareTo(BigDecimal.ZERO) == 0) {
                this.getModel().setValue("avgtaxrate", (Object)contract.getBigDecimal("avgtaxrate"));
            } else {
                this.getModel().setValue("avgtaxrate", (Object)lstAvgTaxRate);
            }

            this.getModel().setValue("taxrate", null);
        } else {
            // Single-rate contracts prefer lsttaxrate over taxrate; if the contract has neither,
            // the bill's earlier taxrate stays while avgtaxrate is cleared.
            this.getModel().setValue("avgtaxrate", null);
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
        // Rows without a node setting get ctrlstrategy disabled; rows that have one keep their
        // current enable state.
        DynamicObjectCollection payPlanEntry = this.getModel().getEntryEntity("claimincomeplanentry");
        for (int i = 0; i < payPlanEntry.size(); i++) {
            DynamicObject entryEntity = payPlanEntry.get(i);
            if (null == entryEntity.get("nodesetting")) {
                this.getView().setEnable(Boolean.FALSE, i, new String[] { "ctrlstrategy" });
            }
        }


    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // Only the first entry of the change set is read, so newValue, oldValue and rowIndex
        // describe the first changed row.
        String propName=e.getProperty().getName();
        Object newValue = e.getChangeSet()[0].getNewValue();
        Object oldValue = e.getChangeSet()[0].getOldValue();
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        switch (propName){
            case "project":
                DynamicObject contract=(DynamicObject)this.getModel().getValue("contract");
                // A project that differs from the contract's project (compared by id) drops the
                // contract. Clearing the project (null) keeps it.
                if (contract!=null && newValue!=null&& (contract.getDynamicObject("project") == null
                        || !((DynamicObject) newValue).getPkValue().equals(contract.getDynamicObject("project").getPkValue()))){
                    this.getModel().setValue("contract", null);
                }
                break;
            case CONTRACT:
                // When the check rejects the contract it has already set contract to null and
                // shown a message, so none of the reload steps run for this event.
                if(!checkContractMutex(e)){
                    return;
                }
                // Entries are loaded before onChangeContract so that its ctrlstrategy loop covers
                // the freshly loaded plan rows.
                ContractHelper.showContractList(getView());
                ContractHelper.initListCardEntry(getView(),"kapianentry",(DynamicObject)newValue);
                ContractHelper.loadIncomePlanEntry(getView(),(DynamicObject) newValue,CLAIM_INCOME_PLAN);
                onChangeContract();
                break;
            case "incomepercent":
                changePayPercent(rowIndex);
                break;
            case "incomeamountoftax":
                changePayAmountOfTax(rowIndex);
                break;
            case "isneedsettle":
                changeIsNeedSettle();
                break;
            case "subclaimtype":
                changeSubClaimType(rowIndex);
                break;
            case "nodesetting":
                nodeSettingChange(rowIndex, newValue, oldValue);
                break;
            case "ctrlstrategy":
                ctrlStrategyChange(rowIndex, newValue, oldValue);
                break;
            default:
                break;
        }
    }


    /**
     * 检测单据值是否更改
     * @param rowIndex 值更改的行
     * @param newValue 新值
     * @param oldValue 旧值
     */
    protected void nodeSettingChange(int rowIndex, Object newValue, Object oldValue) {
        // Compares references, so only the same object or two nulls count as no change.
        if (newValue == oldValue) {
            // 单据值未更改
            return;
        }
        DynamicObject rowEntry = this.getModel().getEntryRowEntity("claimincomeplanentry", rowIndex);
        Long sourceId = rowEntry.getLong("conplanitemid");
        // A conplanitemid of 0 means the row is not linked to a contract collection item, so there
        // is nothing to compare against.
        DynamicObject incomeItem = sourceId == 0L ? null : BusinessDataServiceHelper.loadSingle(sourceId, "pmbs_contractcollectitem");
        String incomeItemName = null == incomeItem ? null : incomeItem.getString("name");
        Long incomeItemNodeId = null;
        if (null != incomeItem && null != incomeItem.getDynamicObject("nodesetting")) {
            incomeItemNodeId = incomeItem.getDynamicObject("nodesetting").getLong( "id");
        }
        // Asks only when the row is linked, no confirm is pending (no "rowIndex" cached) and the
        // old node matches the linked item's node. For example, with the item's node 5, changing 5
        // to 7 asks, while 7 to 8 does not and clears the cache. The old id and row are cached for
        // Cancel.
        if (sourceId != 0L && null == this.getPageCache().get("rowIndex") && null != oldValue && null != incomeItemNodeId && ((DynamicObject)oldValue).getLong("id") == incomeItemNodeId){
            this.getView().showConfirm(String.format(ResManager.loadKDString("条目名称：%s的收款节点设置已修改，是否继续？", "InContractClaimBillPlugin_11","pmgt-pmct-formplugin")
                    , incomeItemName), MessageBoxOptions.OKCancel,new ConfirmCallBackListener("nodesetting",this));
            String nodeSettingOldId = oldValue != null ? ((DynamicObject)oldValue).getString("id") : null;
            this.getPageCache().put("oldValue", nodeSettingOldId);
            this.getPageCache().put("rowIndex",String.valueOf(rowIndex));
        } else {
            this.getPageCache().remove("oldValue");
            this.getPageCache().remove("rowIndex");
        }
        // The confirm does not block, so the new value is applied here anyway. The ctrlstrategy
        // reset sits inside beginInit/endInit so that ctrlStrategyChange is not triggered, which
        // is why the cell needs an explicit updateView.
        if (newValue == null) {
            this.getModel().beginInit();
            this.getModel().setValue("ctrlstrategy", null, rowIndex);
            this.getModel().endInit();
            this.getView().updateView("ctrlstrategy", rowIndex);
            this.getModel().setValue("taskcompletestate", null, rowIndex);
            this.getView().setEnable(Boolean.FALSE, rowIndex, new String[]{"ctrlstrategy"});
            return;
        }
        this.getView().setEnable(Boolean.TRUE, rowIndex, new String[]{"ctrlstrategy"});
        DynamicObject nodeSetting = (DynamicObject)newValue;
        // A node setting whose loaded type lacks completionstatus is reloaded as a full task
        // record, if one exists, before that status is read.
        if (null == nodeSetting.getDynamicObjectType().getProperty("completionstatus") && QueryServiceHelper.exists(NodeSettingSourceEnum.PMBS_TASK.getValue(), nodeSetting.getPkValue())) {
            nodeSetting = BusinessDataServiceHelper.loadSingle(nodeSetting.getPkValue(), NodeSettingSourceEnum.PMBS_TASK.getValue());
        }
        String completionStatus = nodeSetting.getString("completionstatus");
        String status ;
        // Overdue or on-time completion maps to complete; any other status, including null, maps
        // to incomplete.
        if(CompletionStatusEnum.OVERDUECOMPLETE.getValue().equals(completionStatus)||CompletionStatusEnum.ONTIMECOMPLETE.getValue().equals(completionStatus)){
            status =TaskCompleteStateEnum.COMPLETE.getValue();
        }else{
            status = TaskCompleteStateEnum.INCOMPLETE.getValue();
        }
        this.getModel().setValue("taskcompletestate", status, rowIndex);
    }

    /**
     * Follows the same confirm-and-cache pattern as nodeSettingChange, but compares oldValue's
     * string form with the linked item's ctrlstrategy string.
     */
    private void ctrlStrategyChange(int rowIndex, Object newValue, Object oldValue) {
        if (newValue == oldValue) {
            return;
        }
        DynamicObject rowEntry = this.getModel().getEntryRowEntity("claimincomeplanentry", rowIndex);
        Long sourceId = rowEntry.getLong("conplanitemid");
        DynamicObject incomeItem = sourceId == 0L ? null : BusinessDataServiceHelper.loadSingle(sourceId, "pmbs_contractcollectitem");
        String incomeItemName = null == incomeItem ? null : incomeItem.getString("name");
        String incomeItemStrategy = null == incomeItem ? null : incomeItem.getString("ctrlstrategy");
        // For example, with the linked item's strategy "A", changing the row from "A" to "B" asks,
        // while changing "B" to "C" does not and clears any cached values.
        if (sourceId != 0L && null == this.getPageCache().get("rowIndex") && null != oldValue && incomeItemStrategy != null && incomeItemStrategy.equals(oldValue.toString())) {
            this.getView().showConfirm(String.format(ResManager.loadKDString("条目名称：%s的控制策略已修改，是否继续？", "InContractClaimBillPlugin_12","pmgt-pmct-formplugin")  , incomeItemName), MessageBoxOptions.OKCancel,new ConfirmCallBackListener("ctrlstrategy",this));
            String ctrlStrategyOldValue = oldValue.toString();
            this.getPageCache().put("oldValue", ctrlStrategyOldValue);
            this.getPageCache().put("rowIndex", String.valueOf(rowIndex));
        } else {
            this.getPageCache().remove("oldValue");
            this.getPageCache().remove("rowIndex");
        }
        // Clearing the strategy also clears taskcompletestate; choosing a new strategy leaves the
        // state as it is.
        if (newValue == null) {
            this.getModel().setValue("taskcompletestate", null, rowIndex);
        }
    }

    /**
     * 改变是否需要结算，重新加载收款合同下的收款计划
     */
    protected void changeIsNeedSettle() {
        // Visibility, plan rows and list cards are all rebuilt for the current contract and the
        // whole view is refreshed before the three amounts are cleared.
        DynamicObject contract=(DynamicObject)this.getModel().getValue("contract");
        ContractHelper.showIncomePlanEntry(getView(), contract, CLAIM_INCOME_PLAN, "claimincomeplanentry");
        ContractHelper.loadIncomePlanEntry(getView(),contract,CLAIM_INCOME_PLAN);
        ContractHelper.initListCardEntry(getView(),"kapianentry",contract);
        this.getView().updateView();
        this.getModel().setValue("claimoftaxamount", null);
        this.getModel().setValue("taxamount",null);
        this.getModel().setValue("claimamount", null);
    }

    protected void changePayAmountOfTax(int rowIndex) {
        // Setting the percent inside beginInit/endInit keeps it from firing propertyChanged, so
        // the percent and amount handlers do not call each other in a loop; updateView then shows
        // the value.
        this.getModel().beginInit();
        BigDecimal payAmountOfTax = (BigDecimal)this.getModel().getValue("incomeamountoftax", rowIndex);
        BigDecimal afterOfTaxAmount = (BigDecimal)this.getModel().getValue("afteroftaxamount");
        DynamicObject currency=(DynamicObject)this.getModel().getValue("currency");
        int amtPrecision = currency == null ? 2 : currency.getInt("amtprecision");
        // The percent is amount × 100 / after-tax total, rounded half-up (mode 4) to the currency
        // precision, default 2. For example, 250 of 1000 gives 25.00. A zero total gives a zero
        // percent, and a null amount or total throws.
        this.getModel().setValue("incomepercent", afterOfTaxAmount.signum() == 0 ? BigDecimal.ZERO
                : payAmountOfTax.multiply(ONE_HUNDRED).divide(afterOfTaxAmount, amtPrecision, 4));
        this.getModel().endInit();
        this.getView().updateView("incomepercent", rowIndex);
    }

    protected void changePayPercent(int rowIndex) {
        // Divides by 100 with no scale, which always terminates, so no rounding is applied. For
        // example, 25 with a total of 1000.00 gives 0.25 × 1000.00 = 250.0000.
        this.getModel().beginInit();
        BigDecimal payPercent= ((BigDecimal)this.getModel().getValue("incomepercent", rowIndex)).divide(ONE_HUNDRED);
        BigDecimal afterOfTaxAmount= (BigDecimal)this.getModel().getValue("afteroftaxamount");
        this.getModel().setValue("incomeamountoftax", (Object)afterOfTaxAmount.multiply(payPercent));
        this.getModel().endInit();
        this.getView().updateView("incomeamountoftax", rowIndex);
    }

    /**
     * 检测同一时间该合同下是否存在未审核的索赔单
     * @param e property event
     * @return 存在则返回 false
     */
    private boolean checkContractMutex(PropertyChangedArgs e) {
        // 新的合同
        DynamicObject newContract = (DynamicObject)e.getChangeSet()[0].getNewValue();
        // A cleared contract always passes, so the reset to null made below is never rejected
        // again.
        if (null == newContract) {
            return true;
        }
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        // Conflicting bills are those for the same contract whose billstatus is not C, excluding
        // this bill's own id; claims must also have isneedsettle true.
        QFilter billStatusFilter = new QFilter("billstatus", "!=", "C");
        QFilter isNeedSettleFilter = new QFilter("isneedsettle", "=", Boolean.TRUE);
        QFilter contractFilter = new QFilter("contract", "=", newContract.getPkValue());
        QFilter unContainFilter = new QFilter("id", "!=", Long.parseLong(dataEntity.getPkValue().toString()));
        DynamicObject[] inClaims = BusinessDataServiceHelper.load("pmct_inclaimbill", "id",
                new QFilter[]{billStatusFilter, isNeedSettleFilter, contractFilter, unContainFilter});

        // 合同的修订单，变更单，补充协议不可同时新增
        DynamicObject[]  contractRevisions = BusinessDataServiceHelper.load("pmct_contractrevision", "id",
                new QFilter[]{billStatusFilter, contractFilter, unContainFilter});
        DynamicObject[]  inContractRevisions = BusinessDataServiceHelper.load("pmct_incontractrevision", "id",
                new QFilter[]{billStatusFilter, contractFilter, unContainFilter});
        DynamicObject[]  inContAddAgreements = BusinessDataServiceHelper.load("pmct_inaddagreement", "id",
                new QFilter[]{billStatusFilter, contractFilter, unContainFilter});

        // The checks run in a fixed order: pending claim, revision, change, then supplementary
        // agreement, and only the first match is reported. A claim match caches its id and offers
        // to open it, while the others only show a tip. Every match clears the contract and
        // returns false.
        if (inClaims.length > 0) {
            DynamicObject inClaim = inClaims[0];
            this.getPageCache().put("inClaimId", inClaim.getPkValue().toString());
            this.getView().showConfirm(ResManager.loadKDString("该合同存在未审核的索赔单，无法新增索赔单。是否跳转到未审核的索赔单进行处理？", "InContractClaimBillPlugin_13","pmgt-pmct-formplugin"),
                    MessageBoxOptions.YesNo,new ConfirmCallBackListener(IS_CLOSEDCALLBACK_CONTRACT, this));
            this.getModel().setValue("contract", null);
            return false;
        } else if (contractRevisions.length > 0) {
            this.getModel().setValue("contract", null);
            this.getView().showTipNotification(
                    ResManager.loadKDString("该合同无法新增索赔单，因为该合同存在未审核的修订单，请待修订完成之后再进行处理。", "InContractClaimBillPlugin_2","pmgt-pmct-formplugin"));
            return false;
        } else if (inContractRevisions.length > 0) {
            this.getModel().setValue("contract", null);
            this.getView().showTipNotification(
                    ResManager.loadKDString("该合同无法新增索赔单，因为该合同存在未审核的变更单，请待变更完成之后再进行处理。", "InContractClaimBillPlugin_3","pmgt-pmct-formplugin"));
            return false;
        }else if (inContAddAgreements.length > 0) {
            this.getModel().setValue("contract", null);
            this.getView().showTipNotification(
                    ResManager.loadKDString("该合同无法新增索赔单，因为该合同存在未审核的补充协议，请待补充协议完成之后再进行处理。", "InContractClaimBillPlugin_4","pmgt-pmct-formplugin"));
            return false;
        }
        return true;
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate)args.getSource();
        switch (formOperate.getOperateKey()){
            //查看索赔历史
            case "showclaimrecords":
                // Without a contract the operation is cancelled. With one, a modal lookup list
                // opens showing bills of this same form for that contract, filtered to checked
                // status.
                DynamicObject obj=(DynamicObject)this.getModel().getValue("contract");
                if (obj==null){
                    this.getView().showMessage(ResManager.loadKDStringExt("请选择合同。", "InContractClaimBillPlugin_14","pmgt-pmct-formplugin",new Object[0]));
                    args.setCancel(true);
                    break;
                }
                String billFormId = this.getView().getFormShowParameter().getFormId();
                ListShowParameter parameter = new ListShowParameter();
                // The filter is set first and the status filter is then added to the same QFilter
                // list, so both conditions apply.
                parameter.getListFilterParameter().setFilter(new QFilter("contract.id", "=", obj.get("id")));
                parameter.getListFilterParameter().getQFilters().add(new QFilter("billstatus","=",StatusEnum.CHECKED.getValue()));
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
                doCalculateRatio();
                break;
            case CALCULATE_AMOUNT:
                doCalculateAmount();
                break;
            case DELETEINCOMEPLAN:
                checkDeleteIncomePlan(args);
                break;
            case VIEWCOMPARE:
                viewCompare();
                break;
            case SUBMIT:
                // Submit hands the form id and plan entry key to ContractEditHelper so that check
                // parameters are attached to the operation.
                ContractEditHelper.setCheckParameter(args, "pmct_inclaimbill", CLAIM_INCOME_PLAN);
                break;
            case CTRL_ADDINCOMEPLAN:
                // Adding a plan row needs a contract; without one the operation is cancelled and
                // afterDoOperation does not disable any row.
                DynamicObject contract=(DynamicObject)this.getModel().getValue("contract");
                if (contract==null){
                    this.getView().showTipNotification(ResManager.loadKDString("请选择合同。", "InContractClaimBillPlugin_14","pmgt-pmct-formplugin",new Object[0]));
                    args.setCancel(true);
                    return;
                }
                break;
            default:break;
        }
    }

    protected void checkDeleteIncomePlan(BeforeDoOperationEventArgs args) {
        // Only rows linked to a collection item (conplanitemid not blank and not "0") are checked,
        // and the first blocking row cancels the whole deletion.
        EntryGrid claimIncomePlanEntry=(EntryGrid)this.getControl("claimincomeplanentry");
        int[] selectRows=claimIncomePlanEntry.getSelectRows();
        for (int index = 0; index < selectRows.length; index++) {
            DynamicObject entryRowEntity=this.getModel().getEntryRowEntity("claimincomeplanentry",selectRows[index]);
            String conIncomeItemId=entryRowEntity.getString("conplanitemid");
            if (StringUtils.isNotBlank(conIncomeItemId) && !"0".equals(conIncomeItemId)) {
                DynamicObject conPayItemObj = BusinessDataServiceHelper.loadSingle(Long.valueOf(Long.parseLong(conIncomeItemId)), "pmbs_contractcollectitem");
                BigDecimal collectedComAmt = conPayItemObj.getBigDecimal("collectedcomamt");
                // A collectedcomamt that is null or greater than zero blocks the deletion; a zero
                // or negative value passes this check.
                if (collectedComAmt ==null || collectedComAmt.compareTo(BigDecimal.ZERO) > 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("收款计划已发生收款，无法删除。", "InContractClaimBillPlugin_5","pmgt-pmct-formplugin",new Object[0]));
                    args.setCancel(true);
                    return;
                }
                String payItemName = conPayItemObj.getString("name");
                Map<String, HashSet<Long>> targetBillIds = BFTrackerServiceHelper.findTargetBills("pmbs_contractcolitembook",
                        new Long[]{conPayItemObj.getLong("id")});
                // Any tracked target bill of the collection item book means the item was already
                // referenced or pushed down.
                if (!targetBillIds.isEmpty()) {
                    this.getView().showErrorNotification(String.format(ResManager.loadKDString("“%s”已被引用或下推，无法删除。", "InContractClaimBillPlugin_15","pmgt-pmct-formplugin",new Object[0]), payItemName));
                    args.setCancel(true);
                    return;
                }
                BigDecimal appliedComAmt = conPayItemObj.getBigDecimal("appliedcomamt");
                // The applied amount is checked last. For example, collected 0, no target bills
                // and applied 100 still block with the "request already made" tip.
                if (!NumberHelper.isNullZero(appliedComAmt)) {
                    this.getView().showTipNotification(ResManager.loadKDString("收款计划已发生请款，无法删除。", "InContractClaimBillPlugin_16","pmgt-pmct-formplugin",new Object[0]));
                    args.setCancel(true);
                    return;
                }
            }
        }
    }


    protected void viewCompare(){
        // Nothing opens without a contract, because its id is a required parameter of the
        // comparison form.
        if(this.getModel().getValue(CONTRACT)==null){
            this.getView().showTipNotification(
                    ResManager.loadKDString("请选择合同。", "InContractClaimBillPlugin_14","pmgt-pmct-formplugin", new Object[0]));
            return ;
        }
        Map<String, Object> param = new HashMap<>();
        param.put(PARAMETER_SOURCE_ID, this.getModel().getDataEntity().getPkValue());
        param.put(PARAMETER_CONTRACT_ID, ((DynamicObject)this.getModel().getValue(CONTRACT)).getPkValue());
        param.put(PARAMETER_CHANGE_TYPE, PayPlanSourceEnum.CLAIM.getValue());
        param.put(PARAMETER_FORM_ID, "pmct_inclaimbill");
        // The entry type comes from fresh pmct_inclaimbill metadata, so the rows are serialized
        // with that form's plan entry layout.
        DynamicObjectType dt =new DynamicObject(EntityMetadataCache.getDataEntityType("pmct_inclaimbill"))
                .getDynamicObjectCollection("claimincomeplanentry").getDynamicObjectType();
        DynamicObjectCollection incomePlanEntry=this.getModel().getEntryEntity("claimincomeplanentry");
        // The serialized rows travel as a custom parameter together with the source id, contract
        // id, claim change type and form id, and the comparison form opens as a read-only modal.
        param.put(PARAMETER_CUSTOM_ENTRY_DATA, DynamicObjectSerializeUtil.serialize(incomePlanEntry.toArray(), dt));

        BillShowParameter showParameter = new BillShowParameter();
        showParameter.setFormId("pmct_incomeplanchange");
        showParameter.setCustomParams(param);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setStatus(OperationStatus.VIEW);
        this.getView().showForm(showParameter);
    }

    /**
     * 根据收款比例重算金额
     */
    protected void doCalculateAmount(){
        // An empty entry does nothing. Otherwise each row gets total × percent / 100 without
        // rounding, so 1000 at 12.5 gives 125.000.
        DynamicObjectCollection claimIncomePlanEntry=this.getModel().getEntryEntity("claimincomeplanentry");
        if (!claimIncomePlanEntry.isEmpty()) {
            BigDecimal afterOfTaxAmount=(BigDecimal)this.getModel().getValue("afteroftaxamount");
            for (DynamicObject claimIncomePlanEntryObj : claimIncomePlanEntry) {
                BigDecimal payPercent=claimIncomePlanEntryObj.getBigDecimal("incomepercent");
                BigDecimal payAmountOfTax=afterOfTaxAmount.multiply(payPercent.divide(ONE_HUNDRED));
                claimIncomePlanEntryObj.set("incomeamountoftax", payAmountOfTax);
                // The data objects are changed directly without going through the model, so each
                // row's cell has to be refreshed with an explicit updateView at its index.
                int index=claimIncomePlanEntry.indexOf(claimIncomePlanEntryObj);
                this.getView().updateView("incomeamountoftax", index);
            }
        }
    }

    /**
     * Runs only when the after-tax total is positive. Each ratio is amount / total rounded half-up
     * to 4 places and then multiplied by 100, so 1 of 3 gives 0.3333 × 100 = 33.3300.
     */
    protected void doCalculateRatio() {
        DynamicObjectCollection claimIncomePlanEntry = this.getModel().getEntryEntity("claimincomeplanentry");
        if (!claimIncomePlanEntry.isEmpty()) {
            BigDecimal afterOfTaxAmount = (BigDecimal)this.getModel().getValue("afteroftaxamount");
            if (afterOfTaxAmount != null && afterOfTaxAmount.compareTo(BigDecimal.ZERO) > 0) {
                for (DynamicObject claimIncomePlanEntryObj : claimIncomePlanEntry) {
                    BigDecimal payAmountOfTax = claimIncomePlanEntryObj.getBigDecimal("incomeamountoftax");
                    BigDecimal ratio = payAmountOfTax.divide(afterOfTaxAmount, 4, 4).multiply(ONE_HUNDRED);
                    claimIncomePlanEntryObj.set("incomepercent", ratio);
                    int index = claimIncomePlanEntry.indexOf(claimIncomePlanEntryObj);
                    this.getView().updateView("incomepercent", index);
                }
            }
        }
    }

    /**
     * F7过滤条件
     * @param beforeF7SelectEvent
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // The contract picker is limited by ContractHelper to incoming contracts valid for this
        // bill type. Both budget item pickers get the service filter built from the current
        // contract, which may be null, and nothing is added when the service returns no filter.
        String key = beforeF7SelectEvent.getProperty().getName();
        switch (key){
            case CONTRACT:
                ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                ContractHelper.getContractByStatus("pmct_inclaimbill",showParameter,PayDirectionEnum.IN.getValue());
                break;
            case "budgetitem":
            case "listingbudgetitem":
                DynamicObject contract = (DynamicObject)this.getModel().getValue(CONTRACT);
                ProjectBudgetItemService service = new ProjectBudgetItemService();
                QFilter idFilter = service.getBudgetItemFilter(contract);
                if(idFilter == null) {
                    return;
                }
                ListShowParameter parameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
                parameter.getListFilterParameter().getQFilters().add(idFilter);
                break;
            case "nodesetting":
                ListShowParameter param=(ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
                beforeSelectNodeSetting(param);
                break;
            default:break;
        }

    }

    protected void beforeSelectNodeSetting(ListShowParameter param) {
        // Three filters are added: project equal to the bill's project (null when none is set),
        // transaction type equal to the pmpt_transactiontype numbered "003", and latest versions
        // only.
        DynamicObject project = this.getModel().getDataEntity().getDynamicObject("project");
        param.setFormId("bos_listf7");
        QFilter qFilter = new QFilter("project", "=", null != project ? project.getPkValue() : null);
        param.getListFilterParameter().getQFilters().add(qFilter);

        QFilter txTypeFilter = new QFilter("number", "=", "003");
        DynamicObject txType = BusinessDataServiceHelper.loadSingle("pmpt_transactiontype", "id", new QFilter[]{txTypeFilter});
        qFilter = new QFilter(String.join(".", "transactiontype", "fbasedataid_id"), "in", txType.getPkValue());
        param.getListFilterParameter().getQFilters().add(qFilter);

        qFilter = new QFilter("islatest", "=", Boolean.TRUE);
        param.getListFilterParameter().getQFilters().add(qFilter);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        String callId = e.getCallBackId();
        int result = e.getResult().getValue();
        switch (callId) {
            // 合同下存在未审核的索赔单
            case IS_CLOSEDCALLBACK_CONTRACT:
                // Yes opens the cached claim in a new main tab; with either answer the cached id
                // is removed.
                if (MessageBoxResult.Yes == e.getResult()) {
                    String inClaimId = this.getPageCache().get("inClaimId");
                    this.getPageCache().remove("inClaimId");
                    BillShowParameter billShowParameter = new BillShowParameter();
                    billShowParameter.setPkId(Long.parseLong(inClaimId));
                    billShowParameter.setFormId("pmct_inclaimbill");
                    billShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    this.getView().showForm(billShowParameter);
                } else {
                    this.getPageCache().remove("inClaimId");
                }
                break;
            // 收款节点设置
            case "nodesetting":
                // Cancel writes the cached old id, or null when none was cached, back into the
                // cached row. "rowIndex" is still cached during that write, so nodeSettingChange
                // does not ask again for the restore.
                if (result == MessageBoxResult.Cancel.getValue()){
                    Long oldValue = null != this.getPageCache().get("oldValue") ? Long.valueOf(Long.parseLong(this.getPageCache().get("oldValue"))) : null;
                    int rowIndex = Integer.parseInt(this.getPageCache().get("rowIndex"));
                    this.getModel().setValue("nodesetting", oldValue, rowIndex);
                }
                this.getPageCache().remove("oldValue");
                this.getPageCache().remove("rowIndex");
                break;
            // 控制策略
            case "ctrlstrategy":
                // Cancel restores the cached strategy string into the cached row, again while
                // "rowIndex" is still cached so the restore does not prompt a second confirm.
                if (result == MessageBoxResult.Cancel.getValue()) {
                    String oldValue = this.getPageCache().get("oldValue");
                    int rowIndex = Integer.parseInt(this.getPageCache().get("rowIndex"));
                    this.getModel().setValue("ctrlstrategy", oldValue, rowIndex);
                }
                this.getPageCache().remove("oldValue");
                this.getPageCache().remove("rowIndex");
                break;
            default:
                break;
        }
    }


    @Deprecated
    protected void updateBudgetViewByProject() {
    }

    private void changeSubClaimType(int rowIndex) {
        // An empty sub claim type clears the row's item like any other type. The listing budget item
        // copies the header budget item only for the two "new list" types.
        Object subClaimTypeValue = getModel().getValue("subclaimtype", rowIndex);
        String subClaimType = subClaimTypeValue == null ? null : subClaimTypeValue.toString();
        // The header budget item is read when the sub type changes, so changing the header
        // afterwards does not update rows that were already filled.
        DynamicObject budgetItem = (DynamicObject) getModel().getValue("budgetitem");
        if (ContractListClaimTypeEnum.NEW_DETAIL_LIST.getValue().equals(subClaimType)
                || ContractListClaimTypeEnum.NEW_NON_DETAIL_LIST.getValue().equals(subClaimType)) {
            getModel().setValue("listingbudgetitem", budgetItem , rowIndex);
        } else {
            getModel().setValue("listingbudgetitem", null, rowIndex);
        }
    }
}
