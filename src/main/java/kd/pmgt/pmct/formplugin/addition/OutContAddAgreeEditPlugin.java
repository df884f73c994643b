/*
 * Manages a bill form whose payment-plan grid (payplanentry) belongs to a contract, keeping each
 * row's tax-inclusive pay amount and pay percent in step with the header's latest tax-inclusive
 * amount. Before-F7 hooks narrow the budget item, node setting and supplier pickers to the
 * selected contract or project, and the operation hooks guard adding and deleting plan rows.
 * Moving a row's node setting or control strategy away from the value held by its linked contract
 * pay item raises an OK/Cancel prompt. The old value and row index wait in the page cache until
 * confirmCallBack restores or discards them. Load and bind hooks refresh task completion states,
 * clear links to pay items that no longer exist, and lock the supplier field when the contract is
 * not flagged as multi-contract.
 */
package kd.pmgt.pmct.formplugin.addition;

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
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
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
import kd.pmgt.pmbs.business.helper.ContractPayItemHelper;
import kd.pmgt.pmbs.common.enums.CompletionStatusEnum;
import kd.pmgt.pmbs.common.enums.NodeSettingSourceEnum;
import kd.pmgt.pmbs.common.enums.PayPlanSourceEnum;
import kd.pmgt.pmbs.common.enums.TaskCompleteStateEnum;
import kd.pmgt.pmbs.common.enums.contractlist.ContractListClaimTypeEnum;
import kd.pmgt.pmbs.common.utils.DetailBillUtils;
import kd.pmgt.pmbs.common.utils.NumberHelper;
import kd.pmgt.pmct.business.helper.ContractEditHelper;
import kd.pmgt.pmct.business.service.ProjectBudgetItemService;
import kd.pmgt.pmct.common.utils.ContractSupplierHelper;

/**
 * Registered as the before-F7 listener for the budget item, listing budget item, node setting and
 * supplier fields, so each of those pickers is routed through beforeF7Select.
 */
public class OutContAddAgreeEditPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener {
    // 根据付款金额计算比例
    public static final String CALCULATE_RATIO = "calculateratio";
    // 根据比例计算付款金额
    public static final String CALCULATE_AMOUNT = "calculateamount";
    // 生成付款计划
    public static final String ADDITIONPAYPLAN = "additionpayplan";
    // 记录参数
    public static final String PARAMETER_SOURCE_ID = "sourceid";
    /**
     * Custom-parameter keys filled by viewCompare: this one gets the contract's primary key and
     * the next one gets the addition change type.
     */
    public static final String PARAMETER_CONTRACT_ID = "contractid";
    public static final String PARAMETER_CHANGE_TYPE = "changetype";
    // 记录单据格式
    public static final String PARAMETER_FORMID = "formId";
    // 变更单付款计划自定义参数
    public static final String PARAMETER_CUSTOM_ENTRY_DATA = "entrydata";
    // 删除付款计划
    public static final String DELETEPAYPLAN = "deletepayplan";
    // 查看对比
    public static final String VIEWCOMPARE = "viewcompare";

    /**
     * Handled in both operation hooks: beforeDoOperation cancels it while no contract is chosen,
     * and afterDoOperation fills and locks the new row.
     */
    private static final String CTRL_NEWPAYPLAN = "newpayplan";
    /**
     * After submit, unsubmit or unaudit, afterDoOperation rewrites the bill names in the plan
     * rows; submit also registers check parameters beforehand.
     */
    private static final String SUBMIT = "submit";
    private static final String UNSUBMIT = "unsubmit";
    private static final String UNAUDIT = "unaudit";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The budget item and listing budget item pickers share one filter, built from the
        // contract in beforeBudgetItemF7Select.
        BasedataEdit budgetItem = this.getView().getControl("budgetitem");
        budgetItem.addBeforeF7SelectListener(this);
        BasedataEdit listingBudgetItem = this.getView().getControl("listingbudgetitem");
        listingBudgetItem.addBeforeF7SelectListener(this);
        BasedataEdit nodeSettingEdit = this.getControl("nodesetting");
        nodeSettingEdit.addBeforeF7SelectListener(this);
        // 增加查看节点设置的f7监听事件
        nodeSettingEdit.addBeforeF7ViewDetailListener(evt -> {
            // Cancelling suppresses the default detail view; the handler opens the report task
            // view itself so it can redirect to the latest version of the node setting.
            evt.setCancel(true);
            Object pkId = evt.getPkId();
            if (null != pkId) {// 只查询最新进展任务
                DynamicObject nodeSetting =
                    BusinessDataServiceHelper.loadSingle(pkId, NodeSettingSourceEnum.PMBS_TASK.getValue());
                // A superseded node setting is replaced by the record of the same source task that
                // is flagged islatest, and that record's key is what the detail view receives.
                if (!nodeSetting.getBoolean("islatest")) {// 不是最新数据，重新进行查询
                    DynamicObject sourceTask = nodeSetting.getDynamicObject("sourcetask");
                    nodeSetting =
                        BusinessDataServiceHelper.loadSingle(NodeSettingSourceEnum.PMBS_TASK.getValue(), String.join(","),
                            new QFilter[] {new QFilter("sourcetask", "=", sourceTask.getPkValue()), new QFilter("islatest", "=", true)});
                    pkId = nodeSetting.getPkValue();
                }
            }
            // When no node setting is selected, pkId stays null and is passed through unchanged.
            getView().showForm(DetailBillUtils.viewDetail("pmpt_reporttaskview", "id", pkId));
        });
        // 分包商控制
        BasedataEdit supplier = this.getView().getControl("supplier");
        // The null check lets the form work when no supplier control is present.
        if(supplier!=null) {
        	supplier.addBeforeF7SelectListener(this);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        DynamicObject contract = (DynamicObject) this.getModel().getValue("contract");
        if(contract!=null) {
        	// The contract is reloaded from pmct_outcontract to read ismulticontract; when the
        	// flag is off, supplier editing is disabled, so rows keep the supplier that
        	// afterDoOperation copies from the contract.
        	contract = BusinessDataServiceHelper.loadSingle(contract.getPkValue(), "pmct_outcontract");
        	boolean isMultiContract = contract.getBoolean("ismulticontract");
        	if(!isMultiContract) {
        		this.getView().setEnable(false, "supplier");
        	}
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        switch (operateKey) {
            case CTRL_NEWPAYPLAN:
                // The operation has just appended a row, so the new row is the last one; with 3
                // rows, rowIndex is 2.
                DynamicObjectCollection entrys = this.getModel().getEntryEntity("payplanentry");
                int rowIndex = entrys.size() - 1;
                DynamicObject contract = (DynamicObject) this.getModel().getValue("contract");
                if(contract!=null) {
                	contract = BusinessDataServiceHelper.loadSingle(contract.getPkValue(), EntityMetadataCache.getDataEntityType("pmct_outcontract"));
                	// The new row's supplier defaults to the contract's party B.
                	this.getModel().setValue("supplier", contract.getDynamicObject("partb"),rowIndex);
                	boolean isMultiContract = contract.getBoolean("ismulticontract");
                }
                // Control strategy stays locked on the new row until a node setting is chosen;
                // changeNodeSetting enables it at that point.
                this.getView().setEnable(Boolean.FALSE, rowIndex, "ctrlstrategy");
                break;
            case SUBMIT:
            case UNSUBMIT:
            case UNAUDIT:
                ContractPayItemHelper.setBillNameInPayPlanEntry(this.getModel());
                break;
            default:
                break;
        }
    }

    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        // 获取付款计划的来源对象关系Map，按实体区分
        DynamicObjectCollection payPlanEntrys = this.getModel().getEntryEntity("payplanentry");
        // completeMap groups completion states by source entity; only the task entity's map is
        // used here, and it is keyed by node setting id.
        Map<String, Map<Object, String>> completeMap = ContractPayItemHelper
                .getSrcObjCompleteMap(payPlanEntrys.toArray(new DynamicObject[payPlanEntrys.size()]));
        Map<Object, String> mapData = completeMap.get(NodeSettingSourceEnum.PMBS_TASK.getValue());
        for (DynamicObject payPlanEntry : payPlanEntrys) {
            DynamicObject nodeSetting = payPlanEntry.getDynamicObject("nodesetting");
            if (null == nodeSetting) {
                continue;
            }
            // Each node setting is reloaded from the task entity so its id can be looked up in
            // mapData; an id missing from the map leaves taskcompletestate null.
            nodeSetting = BusinessDataServiceHelper.loadSingle(nodeSetting.getPkValue(), NodeSettingSourceEnum.PMBS_TASK.getValue());
            payPlanEntry.set("taskcompletestate", mapData.get(nodeSetting.getLong("id")));
            // 判断引用的付款细化是否存在，不存在让其为null
            Long payItemId = payPlanEntry.getLong("conplanitemid");
            // An id of 0 means the row has no linked pay item; a nonzero id whose pay item record
            // is gone is cleared, so the row is handled like one without a link.
            if (0L != payItemId && !QueryServiceHelper.exists("pmbs_contractpayitem", payItemId)) {
                // 不存在则让其为null
                payPlanEntry.set("conplanitemid", null);
            }
        }
    }

	@Override
	public void beforeF7Select(BeforeF7SelectEvent evt) {
		// Dispatches on the property being picked; any other field keeps the default picker.
		String name = evt.getProperty().getName();
        switch (name) {
            case "budgetitem":
            case "listingbudgetitem":
                beforeBudgetItemF7Select(evt);
                break;
            case "nodesetting":
                beforeSelectNodeSetting(evt);
                break;
            case "supplier": // 选择分包商
    			beforeSelectPlanEntrySupplier(evt);
            	break;
			default:
				break;
        }
	}

	private void beforeSelectPlanEntrySupplier(BeforeF7SelectEvent evt) {
        //合同选择为分包商
        DynamicObject contract = (DynamicObject)this.getModel().getValue("contract");
        if(contract != null) {
        	// Allowed suppliers come from the contract's party B and its other parties; with no
        	// contract selected, the picker is left unfiltered.
        	DynamicObject partB = contract.getDynamicObject("partb");
            DynamicObjectCollection otherParts = contract.getDynamicObjectCollection("otherpart");
            QFilter supplierIdFilter = ContractSupplierHelper.getContractSupplierFilter(partB,otherParts);
            evt.addCustomQFilter(supplierIdFilter);
        }
	}

    protected void beforeSelectNodeSetting(BeforeF7SelectEvent evt) {
        // Switches to the plain list F7 and adds three filters: same project as the bill, the
        // transaction type whose number is 004, and latest records only.
        ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
        DynamicObject project = this.getModel().getDataEntity().getDynamicObject("project");
        param.setFormId("bos_listf7");
        // With no project on the bill, the filter compares project to null.
        QFilter qFilter = new QFilter("project", "=", null != project ? project.getPkValue() : null);
        param.getListFilterParameter().getQFilters().add(qFilter);
        QFilter txTypeFilter = new QFilter("number", "=", "004");
        DynamicObject txType =
            BusinessDataServiceHelper.loadSingle("pmpt_transactiontype", "id", new QFilter[] {txTypeFilter});
        // transactiontype holds several basedata values, so the filter targets its fbasedataid_id
        // column with an in condition.
        qFilter = new QFilter(String.join(".", "transactiontype", "fbasedataid_id"), "in", txType.getPkValue());
        param.getListFilterParameter().getQFilters().add(qFilter);
        qFilter = new QFilter("islatest", "=", true);
        param.getListFilterParameter().getQFilters().add(qFilter);
    }

    protected void beforeBudgetItemF7Select(BeforeF7SelectEvent evt) {
        DynamicObject contract = (DynamicObject) this.getModel().getValue("contract");
        // The service builds the allowed-id filter from the contract; a null filter means no
        // restriction, and the picker opens unfiltered.
        QFilter idFilter = new ProjectBudgetItemService().getBudgetItemFilter(contract);
        if(idFilter == null) {
            return;
        }
        ListShowParameter parameter = (ListShowParameter) evt.getFormShowParameter();
        parameter.getListFilterParameter().getQFilters().add(idFilter);
    }

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
        // Runs before the operation itself, so the calculate handlers write their results into the
        // rows first, and setting cancel on args stops the operation.
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        IDataModel model = this.getModel();
        switch (operateKey) {
            case CALCULATE_RATIO:
                doCalculateRatio(model);
                break;
            case CALCULATE_AMOUNT:
                doCalculateAmount(model);
                break;
            case VIEWCOMPARE:
                viewCompare();
                break;
            case DELETEPAYPLAN:
                checkDeletePayPlan(args, model);
                break;
            case SUBMIT:
                // Submit registers check parameters for this bill form and its additionpayplan
                // entry through the shared helper.
                ContractEditHelper.setCheckParameter(args, "pmct_outaddagreement", "additionpayplan");
                break;
            case CTRL_NEWPAYPLAN:
                DynamicObject contract = (DynamicObject) this.getModel().getValue("contract");
                // Adding a plan row is cancelled with a tip while no contract is chosen.
                if(contract == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择合同。", "OutContAddAgreeEditPlugin_8", "pmgt-pmct-formplugin", new Object[] {}));
                    args.setCancel(true);
                    return;
                }
                break;
			default:
				break;
        }
	}

    /**
     * 查看合同付款计划变更对比
     */
    private void viewCompare() {
        // Opens the fund plan change form modal and read-only, passing the bill id, contract id,
        // change type, bill form id and the current plan rows as custom parameters.
        if (this.getModel().getValue("contract") == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择合同。", "OutContAddAgreeEditPlugin_8", "pmgt-pmct-formplugin", new Object[] {}));
            return;
        }
        Map<String, Object> param = new HashMap<>();
        param.put(PARAMETER_SOURCE_ID, this.getModel().getDataEntity().getPkValue());
        param.put(PARAMETER_CONTRACT_ID, ((DynamicObject)this.getModel().getValue("contract")).getPkValue());
        param.put(PARAMETER_CHANGE_TYPE, PayPlanSourceEnum.ADDITION.getValue());
        param.put(PARAMETER_FORMID, "pmct_outaddagreement");
        // The entry type comes from a fresh pmct_outaddagreement object, so the rows in the model,
        // saved or not, are serialized against that entity's payplanentry metadata.
        DynamicObjectType dt = new DynamicObject(EntityMetadataCache.getDataEntityType("pmct_outaddagreement"))
            .getDynamicObjectCollection("payplanentry").getDynamicObjectType();
        DynamicObjectCollection changePayPlanEntries = this.getModel().getEntryEntity("payplanentry");
        param.put(PARAMETER_CUSTOM_ENTRY_DATA, DynamicObjectSerializeUtil
            .serialize(changePayPlanEntries.toArray(), dt));
        BillShowParameter showParameter = new BillShowParameter();
        showParameter.setFormId("pmct_fundplanchange");
        showParameter.setCustomParams(param);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setStatus(OperationStatus.VIEW);
        this.getView().showForm(showParameter);
    }

	/**
	 * 是否可以删除付款计划，如果存在已报销或付款申请单无法删除
	 * @param args
	 * @param model
	 */
	public void checkDeletePayPlan(BeforeDoOperationEventArgs args, IDataModel model) {
		//当前选中行
		int entryCurrentRowIndex = model.getEntryCurrentRowIndex("payplanentry");
		//获取行
		DynamicObject entryRowEntity = model.getEntryRowEntity("payplanentry", entryCurrentRowIndex);
		// Only rows linked to a pay item are checked; a blank or "0" id means no link, and
		// deletion proceeds. Checks run in order (reimbursed, paid, downstream bills, applied),
		// and the first failure cancels with its own message.
		String conPayitemId = entryRowEntity.getString("conplanitemid");
		if(StringUtils.isNotBlank(conPayitemId) && !"0".equals(conPayitemId)) {
			DynamicObject conPayitemObj = BusinessDataServiceHelper.loadSingle(conPayitemId,"pmbs_contractpayitem");
			BigDecimal reimbursedComAmt = conPayitemObj.getBigDecimal("reimbursedcomamt");
			BigDecimal paidComAmt = conPayitemObj.getBigDecimal("paidcomamt");
			// A null amount blocks deletion just as a positive one does: reimbursedcomamt 0
			// passes, while 0.01 or null cancels.
			if (reimbursedComAmt == null || reimbursedComAmt.compareTo(BigDecimal.ZERO)>0) {
				this.getView().showTipNotification(ResManager.loadKDString("付款计划已发生报销，无法删除。", "OutContAddAgreeEditPlugin_9", "pmgt-pmct-formplugin", new Object[] {}));
				args.setCancel(true);
				return;
			}
			if (paidComAmt == null || paidComAmt.compareTo(BigDecimal.ZERO)>0) {
				this.getView().showTipNotification(ResManager.loadKDString("付款计划已发生付款，无法删除。", "OutContAddAgreeEditPlugin_10", "pmgt-pmct-formplugin", new Object[] {}));
				args.setCancel(true);
				return;
			}
			String payItemName = conPayitemObj.getString("name");
	        // Looks up target bills pushed from this pay item, tracked under the
	        // pmbs_contractpayitembook entity; any entry in the result blocks deletion.
	        Map<String, HashSet<Long>> targetBillIds =
	                BFTrackerServiceHelper.findTargetBills("pmbs_contractpayitembook",
	                        new Long[] {conPayitemObj.getLong("id")});
			if(!targetBillIds.isEmpty()){
				this.getView().showErrorNotification(String.format(ResManager.loadKDString("“%s”已被引用或下推，无法删除。", "OutContAddAgreeEditPlugin_11", "pmgt-pmct-formplugin", new Object[] {}),payItemName));
				args.setCancel(true);
				return;
			}
			BigDecimal appliedComAmt = conPayitemObj.getBigDecimal("appliedcomamt");
			if(!NumberHelper.isNullZero(appliedComAmt)){
				this.getView().showTipNotification(ResManager.loadKDString("付款计划已发生付款申请，无法删除。", "OutContAddAgreeEditPlugin_12", "pmgt-pmct-formplugin", new Object[] {}));
				args.setCancel(true);
				return;
			}
		}
	}

	protected void doCalculateAmount(IDataModel model) {
        // Fills each row's tax-inclusive pay amount from its percent as latestamountoftax ×
        // paypercent / 100; for example, 2000 × 25 / 100 = 500.
        DynamicObjectCollection changePayPlanEntry = model.getEntryEntity("payplanentry");
        if (changePayPlanEntry.isEmpty()) {
            return;
        }
        BigDecimal latestAmountOfTax =
            (BigDecimal) model.getValue("latestamountoftax");
        for (DynamicObject changePayPlanEntryObj : changePayPlanEntry) {
            BigDecimal payPercent = changePayPlanEntryObj.getBigDecimal("paypercent");
            BigDecimal payOfTaxAmount =
                latestAmountOfTax.multiply(payPercent.divide(BigDecimal.valueOf(100)));
            // The value is set on the row object directly, so updateView refreshes each row's
            // cell; indexOf supplies that row's position.
            changePayPlanEntryObj.set("payamountoftax", payOfTaxAmount);
            int index = changePayPlanEntry.indexOf(changePayPlanEntryObj);
            this.getView().updateView("payamountoftax", index);
        }
    }

    protected void doCalculateRatio(IDataModel model) {
        // Inverse of doCalculateAmount: paypercent = payamountoftax / latestamountoftax, rounded
        // half-up to 4 places, then × 100. For example, 500 / 2000 = 0.2500, giving 25.0000.
        DynamicObjectCollection changePayPlanEntry = model.getEntryEntity("payplanentry");
        if (changePayPlanEntry.isEmpty()) {
            return;
        }
        BigDecimal latestAmountOfTax =
            (BigDecimal) model.getValue("latestamountoftax");
        for (DynamicObject changePayPlanEntryObj : changePayPlanEntry) {
            BigDecimal payOfTaxAmount =
                changePayPlanEntryObj.getBigDecimal("payamountoftax");
            BigDecimal ratio = BigDecimal.ZERO;
            // A zero total leaves every percent at 0 instead of dividing by zero.
            if (latestAmountOfTax.compareTo(BigDecimal.ZERO) != 0) {
                ratio = payOfTaxAmount.divide(latestAmountOfTax, 4, RoundingMode.HALF_UP).multiply(BigDecimal.valueOf(100));
            }
            changePayPlanEntryObj.set("paypercent", ratio);
            int index = changePayPlanEntry.indexOf(changePayPlanEntryObj);
            this.getView().updateView("paypercent", index);
        }
    }

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String name = e.getProperty().getName();
        // Only the first change in the set is read, so each handler acts on a single row per
        // event.
        ChangeData changeData = e.getChangeSet()[0];
        Object newValue = changeData.getNewValue();
        Object oldValue = changeData.getOldValue();
        int rowIndex = changeData.getRowIndex();
        if (StringUtils.equals(name, "superlistingid")) {
            superListingIdChanged(newValue, rowIndex);
        }else if (StringUtils.equals(name, "parentlisting")) {
            parentListingChanged((DynamicObject)newValue, rowIndex);
        }else if ("paypercent".equals(name)) {
            BigDecimal latestAmountOfTax = (BigDecimal) this.getModel().getValue("latestamountoftax");
            BigDecimal payAmountOfTax =
                ((BigDecimal)newValue).divide(BigDecimal.valueOf(100)).multiply(latestAmountOfTax);
            // The paired field is written between beginInit and endInit so its own change event
            // does not fire; otherwise it would recompute this field and the two would keep
            // updating each other.
            this.getModel().beginInit();
            this.getModel().setValue("payamountoftax", payAmountOfTax, rowIndex);
            this.getModel().endInit();
            this.getView().updateView("payamountoftax", rowIndex);
        } else if ("payamountoftax".equals(name)) {
            BigDecimal latestAmountOfTax = (BigDecimal) this.getModel().getValue("latestamountoftax");
            BigDecimal payPercent = BigDecimal.ZERO;
            if (latestAmountOfTax.compareTo(BigDecimal.ZERO) != 0) {
                // Amount to percent keeps 10 decimals before × 100, finer than the 4 used by
                // doCalculateRatio: 500 / 2000 gives 0.2500000000, which becomes 25.0000000000.
                payPercent = ((BigDecimal)newValue).divide(latestAmountOfTax, 10, RoundingMode.HALF_UP)
                    .multiply(BigDecimal.valueOf(100));
            }
            this.getModel().beginInit();
            this.getModel().setValue("paypercent", payPercent, rowIndex);
            this.getModel().endInit();
            this.getView().updateView("paypercent", rowIndex);
        }else if ("subaddtype".equals(name)) {
        	changeSubAddType(rowIndex);
        }else if ("nodesetting".equals(name)) {
            changeNodeSetting(rowIndex, newValue, oldValue);
        }else if ("ctrlstrategy".equals(name)) {
            ctrlStrategyChange(rowIndex,newValue,oldValue);
        }
	}

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        // Both prompts share the oldValue and rowIndex page-cache keys filled in changeNodeSetting
        // and ctrlStrategyChange.
        String callId = e.getCallBackId();
        int result = e.getResult().getValue();
        switch (callId) {
            case "nodesetting":
                // Cancel restores the cached old value. That setValue fires propertyChanged again,
                // and because rowIndex is still cached, the change handler skips the prompt and
                // clears the cache itself.
                if (result == MessageBoxResult.Cancel.getValue()) {
                    Long oldValue = null != this.getPageCache().get("oldValue")
                            ? Long.parseLong(this.getPageCache().get("oldValue")) : null;
                    int rowIndex = Integer.parseInt(this.getPageCache().get("rowIndex"));
                    this.getModel().setValue("nodesetting", oldValue, rowIndex);
                }
                // OK keeps the new value; in both cases the keys are removed so the next change
                // can prompt again.
                this.getPageCache().remove("oldValue");
                this.getPageCache().remove("rowIndex");
                break;
            case "ctrlstrategy":
                if (result == MessageBoxResult.Cancel.getValue()) {
                    String oldValue = this.getPageCache().get("oldValue");
                    int rowIndex = Integer.parseInt(this.getPageCache().get("rowIndex"));
                    // The strategy was cached in its string form and is written back as is.
                    this.getModel().setValue("ctrlstrategy", oldValue, rowIndex);
                }
                this.getPageCache().remove("oldValue");
                this.getPageCache().remove("rowIndex");
                break;
            default:
                break;
        }
    }

    /**
     * 收款节点变化，提示是否继续修改
     */
    protected void changeNodeSetting(int rowIndex, Object newValue, Object oldValue) {
        if (newValue == oldValue) {
            return;
        }
        DynamicObject rowEntry = this.getModel().getEntryRowEntity("payplanentry", rowIndex);
        Long sourceId = rowEntry.getLong("conplanitemid");
        // A conplanitemid of 0 means no linked pay item, so nothing is loaded and the prompt
        // cannot appear.
        DynamicObject payItem = sourceId == 0L ? null
            : BusinessDataServiceHelper.loadSingle(sourceId, "pmbs_contractpayitem");
        String payItemName = null == payItem ? null : payItem.getString("name");
        Long payItemNodeId = null;
        if (null != payItem && null != payItem.getDynamicObject("nodesetting")) {
            payItemNodeId = payItem.getDynamicObject("nodesetting").getLong("id");

        }
        // Prompts only when the row links to a pay item, no other prompt is pending (no rowIndex
        // cached), and the value being replaced equals the pay item's own node setting. The new
        // value is already applied, so Cancel in confirmCallBack undoes it.
        if (sourceId != 0L && null == this.getPageCache().get("rowIndex") && null != oldValue
            && null != payItemNodeId && ((DynamicObject)oldValue).getLong("id") == payItemNodeId) {
		
			this.getView().showConfirm(
					String.format(ResManager.loadKDString("条目名称：%s的收款节点设置已修改，是否继续？", "OutContAddAgreeEditPlugin_13", "pmgt-pmct-formplugin", new Object[] {}),
							payItemName),
                MessageBoxOptions.OKCancel, new ConfirmCallBackListener("nodesetting", this));
            // The old node setting is cached by id so confirmCallBack can restore it on Cancel.
            String nodeSettingOldId = oldValue != null ? ((DynamicObject)oldValue).getString("id") : null;
            this.getPageCache().put("oldValue", nodeSettingOldId);
            this.getPageCache().put("rowIndex", String.valueOf(rowIndex));
        }
        else {
            // Without a prompt the cache is cleared, which also ends a restore that
            // confirmCallBack started.
            this.getPageCache().remove("oldValue");
            this.getPageCache().remove("rowIndex");
        }
        // Clearing the node setting also clears and locks control strategy and clears the
        // completion state; the strategy is cleared under beginInit so ctrlStrategyChange does not
        // run.
        if(newValue == null) {
            this.getModel().beginInit();
            this.getModel().setValue("ctrlstrategy", null, rowIndex);
            this.getModel().endInit();
            this.getView().updateView("ctrlstrategy", rowIndex);
            this.getModel().setValue("taskcompletestate", null, rowIndex);
            this.getView().setEnable(Boolean.FALSE, rowIndex, "ctrlstrategy");
            return;
        }
        this.getView().setEnable(Boolean.TRUE, rowIndex, "ctrlstrategy");
        DynamicObject nodeSetting = (DynamicObject) newValue;
        // 未包含完成状态字段时重新加载节点设置
        if (null == nodeSetting.getDynamicObjectType().getProperty("completionstatus")) {
            nodeSetting =
                BusinessDataServiceHelper.loadSingle(nodeSetting.getPkValue(), NodeSettingSourceEnum.PMBS_TASK.getValue());
        }
        String completionStatus = nodeSetting.getString("completionstatus");
        // Overdue-complete and on-time-complete both map to COMPLETE; any other status, including
        // null, maps to INCOMPLETE.
        String status = (CompletionStatusEnum.OVERDUECOMPLETE.getValue().equals(completionStatus)
            || CompletionStatusEnum.ONTIMECOMPLETE.getValue().equals(completionStatus)) ?
            TaskCompleteStateEnum.COMPLETE.getValue() : TaskCompleteStateEnum.INCOMPLETE.getValue();
        this.getModel().setValue("taskcompletestate", status, rowIndex);
    }

    /**
     * 控制策略变化，提示是否继续修改
     */
    private void ctrlStrategyChange(int rowIndex, Object newValue, Object oldValue) {
        if (newValue == oldValue) {
            return;
        }
        DynamicObject rowEntry = this.getModel().getEntryRowEntity("payplanentry", rowIndex);
        Long sourceId = rowEntry.getLong("conplanitemid");
        DynamicObject payItem = sourceId == 0L ? null
            : BusinessDataServiceHelper.loadSingle(sourceId, "pmbs_contractpayitem");
        String payItemName = null == payItem ? null : payItem.getString("name");
        String payItemStrategy = null == payItem ? null : payItem.getString("ctrlstrategy");
        // Mirrors changeNodeSetting: prompts only when the row links to a pay item, no prompt is
        // pending, and the replaced strategy string equals the pay item's ctrlstrategy.
        if (sourceId != 0L && null == this.getPageCache().get("rowIndex") && null != oldValue
            && StringUtils.equals(payItemStrategy, oldValue.toString())) {
			this.getView().showConfirm(
					String.format(ResManager.loadKDString("条目名称：%s的控制策略已修改，是否继续？", "OutContAddAgreeEditPlugin_14", "pmgt-pmct-formplugin", new Object[] {}),
							payItemName),
                MessageBoxOptions.OKCancel, new ConfirmCallBackListener("ctrlstrategy", this));
            // The old strategy is cached as its string form so confirmCallBack can write it back
            // on Cancel.
            String ctrlStrategyOldValue = oldValue.toString();
            this.getPageCache().put("oldValue", ctrlStrategyOldValue);
            this.getPageCache().put("rowIndex", String.valueOf(rowIndex));
        }
        else {
            this.getPageCache().remove("oldValue");
            this.getPageCache().remove("rowIndex");
        }
        // A cleared strategy also clears the row's completion state.
        if(newValue == null) {
            this.getModel().setValue("taskcompletestate", null, rowIndex);
        }
    }

    private void changeSubAddType(int rowIndex){
        // An empty subaddtype is treated like any other type and clears the row's item.
        Object subAddType = getModel().getValue("subaddtype",rowIndex);
        String subClaimType = subAddType == null ? null : subAddType.toString();
        DynamicObject budgetItem = (DynamicObject)getModel().getValue("budgetitem");
        // Only the new-detail-list and new-non-detail-list types copy the header's budgetitem into
        // the row's listingbudgetitem; for example, switching a row to a new detail list fills it
        // with the header's budget item.
        if (ContractListClaimTypeEnum.NEW_DETAIL_LIST.getValue().equals(subClaimType) || ContractListClaimTypeEnum.NEW_NON_DETAIL_LIST.getValue().equals(subClaimType)){
            getModel().setValue("listingbudgetitem",budgetItem,rowIndex);
        } else {
            getModel().setValue("listingbudgetitem",null,rowIndex);
        }
    }

    protected void updateBudgetViewByProject(){};

    /**
     * Empty in this class; propertyChanged passes the new parentlisting value and its row here,
     * and routes superlistingid changes to superListingIdChanged the same way.
     */
    protected void parentListingChanged(DynamicObject newValue, int rowIndex){}

    protected void listingBudgetItemChanged(DynamicObject oldValue, DynamicObject newValue, int rowIndex) {}


    protected void superListingIdChanged(Object newValue, int rowIndex) {
        
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // Unless the bill status is A, the model is marked unchanged before closing, so pending
        // edits are not treated as unsaved changes when the form closes.
        String billStatus = (String) this.getModel().getValue("billstatus");
        if(!StringUtils.equals(billStatus, "A"))
            this.getModel().setDataChanged(false);
    }
}
