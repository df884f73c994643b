/*
 * Edit-form logic for a revision bill of an outgoing contract, centred on the pay plan entry
 * "changepayplanentry" and the listing entry "entryentity". On the pay plan rows, it keeps the pay
 * percent and the taxed pay amount in step with the latest taxed amount, and tracks each row's
 * node setting and control strategy. Changing a value that came from the linked contract pay item
 * asks for confirmation first; the old value and row index wait in the page cache until
 * confirmCallBack either restores them or drops them. F7 pickers for budget items, node settings
 * and suppliers are narrowed by the contract and project. Deleting a pay plan row is blocked once
 * its pay item has been reimbursed, paid, applied for or referenced.
 */
package kd.pmgt.pmct.formplugin.revision;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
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
import kd.pmgt.pmbs.common.utils.DetailBillUtils;
import kd.pmgt.pmbs.common.utils.NumberHelper;
import kd.pmgt.pmct.business.helper.ContractEditHelper;
import kd.pmgt.pmct.business.service.ProjectBudgetItemService;
import kd.pmgt.pmct.common.utils.ContractSupplierHelper;

/**
 * 支出合同变更单编辑类插件
 *
 */
public class OutContractRevisionBillEditPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener {
	
	
	/**
	 * Operation keys handled in beforeDoOperation: recalculating percents, recalculating amounts,
	 * deleting a pay plan row and opening the comparison view.
	 */
	public static final String CALCULATE_RATIO = "calculateratio";

	public static final String CALCULATE_AMOUNT = "calculateamount";

	public static final String DELETEPAYPLAN = "deletepayplan";

	public static final String VIEWCOMPARE = "viewcompare";
	
	/**
	 * Keys for the custom parameters given to the comparison form; viewCompare uses the same
	 * literal strings when it fills its parameter map.
	 */
	public static final String PARAMETER_SOURCE_ID = "sourceid";
	public static final String PARAMETER_CONTRACT_ID = "contractid";
	public static final String PARAMETER_CHANGE_TYPE = "changetype";
	public static final String PARAMETER_FORMID = "formId";
	public static final String PARAMETER_CUSTOM_ENTRY_DATA = "entrydata";
	
	/**
	 * Keys of operations handled after they run; submit is also handled before it runs.
	 */
	private static final String CTRL_ADDPAYPLAN = "addpayplan";
	private static final String SUBMIT = "submit";
    private static final String UNSUBMIT = "unsubmit";
    private static final String UNAUDIT = "unaudit";

	/**
	 * Attaches this plugin as the F7 listener of the budget item, listing budget item, node
	 * setting and supplier fields, so beforeF7Select receives all four and routes them by property
	 * name.
	 */
	public void registerListener(EventObject evt) {
		super.registerListener(evt);
		BasedataEdit budgetItem = this.getView().getControl("budgetitem");
		budgetItem.addBeforeF7SelectListener(this);
		BasedataEdit listingBudgetItem = this.getView().getControl("listingbudgetitem");
		listingBudgetItem.addBeforeF7SelectListener(this);
		BasedataEdit nodeSettingEdit = this.getControl("nodesetting");
		nodeSettingEdit.addBeforeF7SelectListener(this);
		// Replaces the default detail view of a node setting with the report task view; the
		// default open is cancelled first, so only this form is shown.
		nodeSettingEdit.addBeforeF7ViewDetailListener(evt2 -> {
			evt2.setCancel(true);
			Object pkId = evt2.getPkId();
			// Only a node setting that exists as a task record is checked for an older version;
			// any other id is passed to the report view unchanged.
			if (null != pkId
					&& QueryServiceHelper.exists(NodeSettingSourceEnum.PMBS_TASK.getValue(), pkId)) {
				DynamicObject nodeSetting = BusinessDataServiceHelper.loadSingle(pkId,
						NodeSettingSourceEnum.PMBS_TASK.getValue());
				// If the selected task is not the latest version, the latest one for the same
				// source task is looked up, so the view always opens on the newest version.
				if (!nodeSetting.getBoolean("islatest")) {
					DynamicObject sourceTask = nodeSetting.getDynamicObject("sourcetask");
					nodeSetting = BusinessDataServiceHelper.loadSingle(NodeSettingSourceEnum.PMBS_TASK.getValue(),
							String.join(","), new QFilter[] { new QFilter("sourcetask", "=", sourceTask.getPkValue()),
									new QFilter("islatest", "=", true) });
					pkId = nodeSetting.getPkValue();
				}
			}
			this.getView().showForm(DetailBillUtils.viewDetail("pmpt_reporttaskview", "id", pkId));
		});
		BasedataEdit supplier = this.getView().getControl("supplier");
		// The supplier control is looked up with a null check, so the listener is added only when
		// the form holds that control.
		if (supplier != null) {
			supplier.addBeforeF7SelectListener(this);
		}
	}

	public void afterBindData(EventObject e) {
		super.afterBindData(e);
	}

	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		String operateKey = args.getOperateKey();
		switch (operateKey) {
		// After a pay plan row is added, the new row is taken to be the last one, and it receives
		// the contract's party B as its supplier.
		case CTRL_ADDPAYPLAN:
			DynamicObjectCollection entrys = this.getModel().getEntryEntity("changepayplanentry");
			int rowIndex = entrys.size() - 1;
			DynamicObject contract = (DynamicObject) this.getModel().getValue("contract");
			if (contract != null) {
				// The contract is loaded again in full from "pmct_outcontract", so that party B
				// can be read even if the form's value holds only some of the fields.
				contract = BusinessDataServiceHelper.loadSingle(contract.getPkValue(),
						EntityMetadataCache.getDataEntityType("pmct_outcontract"));
				this.getModel().setValue("supplier", contract.getDynamicObject("partb"), rowIndex);
			}

			// Control strategy stays disabled until a node setting is chosen; nodeSettingChange
			// enables it again when a node setting is set.
			this.getView().setEnable(Boolean.FALSE, rowIndex, new String[] { "ctrlstrategy" });
			break;

		case SUBMIT:
		case UNSUBMIT:
		case UNAUDIT:
			// After submit, unsubmit or unaudit, the helper refreshes the bill names shown in the
			// pay plan rows.
			ContractPayItemHelper.setBillNameInPayPlanEntry(this.getModel());
            break;
		}
	}

	/**
	 * On load, each pay plan row whose node setting is a task receives its task completion state
	 * from one batch lookup, and loses its pay item link if that pay item no longer exists.
	 */
	public void afterLoadData(EventObject e) {
		super.afterLoadData(e);
		DynamicObjectCollection payPlanEntrys = this.getModel().getEntryEntity("changepayplanentry");
		Map<String, Map<Object, String>> completeMap = ContractPayItemHelper
				.getSrcObjCompleteMap(payPlanEntrys.toArray(new DynamicObject[payPlanEntrys.size()]));
		// Completion states for task node settings, keyed by task id, are read from the map built
		// for all rows at once, so no query is made per row.
		Map<Object, String> mapData = (Map<Object, String>) completeMap.get(NodeSettingSourceEnum.PMBS_TASK.getValue());
		Iterator iterator = payPlanEntrys.iterator();

		while (iterator.hasNext()) {
			DynamicObject payPlanEntry = (DynamicObject) iterator.next();
			DynamicObject nodeSetting = payPlanEntry.getDynamicObject("nodesetting");
			if (null != nodeSetting && QueryServiceHelper
					.exists(NodeSettingSourceEnum.PMBS_TASK.getValue(), nodeSetting.getPkValue())) {
				nodeSetting = BusinessDataServiceHelper.loadSingle(nodeSetting.getPkValue(),
						NodeSettingSourceEnum.PMBS_TASK.getValue());
				payPlanEntry.set("taskcompletestate",
						mapData.get(Long.valueOf(nodeSetting.getLong("id"))));
				long payItemId = payPlanEntry.getLong("conplanitemid");
				// A pay item id of 0 means the row has no link; a link is cleared only when it is
				// set and no record "pmbs_contractpayitem" with that id is found.
				if (0L != payItemId && !QueryServiceHelper.exists("pmbs_contractpayitem",
						Long.valueOf(payItemId))) {
					payPlanEntry.set("conplanitemid", null);
				}
			}
		}

	}

	protected void updateBudgetViewByProject() {
	}

	/**
	 * Sends each F7 selection to the filter builder for its field; properties not listed here get
	 * no extra filter.
	 */
	public void beforeF7Select(BeforeF7SelectEvent evt) {
		String name = evt.getProperty().getName();
		switch (name) {
		case "budgetitem":
		case "listingbudgetitem":
			this.beforeBudgetItemF7Select(evt);
			break;

		case "nodesetting":
			this.beforeSelectNodeSetting(evt);
			break;

		case "supplier":
			this.beforeSelectPlanEntrySupplier(evt);
			break;
		}

	}

	/**
	 * Limits the supplier picker to the parties that the contract filter helper builds from party
	 * B and the other parties; with no contract selected, no filter is added.
	 */
	private void beforeSelectPlanEntrySupplier(BeforeF7SelectEvent evt) {
		DynamicObject contract = (DynamicObject) this.getModel().getValue("contract");
		if (contract != null) {
			DynamicObject partB = contract.getDynamicObject("partb");
			DynamicObjectCollection otherParts = contract.getDynamicObjectCollection("otherpart");
			QFilter supplierIdFilter = ContractSupplierHelper.getContractSupplierFilter(partB, otherParts);
			evt.addCustomQFilter(supplierIdFilter);
		}
	}

	/**
	 * Forces the plain F7 list form and restricts node settings to the bill's project, to tasks of
	 * the transaction type numbered "004", and to latest versions only.
	 */
	protected void beforeSelectNodeSetting(BeforeF7SelectEvent evt) {
		ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
		DynamicObject project = this.getModel().getDataEntity().getDynamicObject("project");
		param.setFormId("bos_listf7");
		// With no project on the bill, the filter compares project with null.
		QFilter qFilter = new QFilter("project", "=", null != project ? project.getPkValue() : null);
		param.getListFilterParameter().getQFilters().add(qFilter);
		QFilter txTypeFilter = new QFilter("number", "=", "004");
		DynamicObject txType = BusinessDataServiceHelper.loadSingle("pmpt_transactiontype", "id",
				new QFilter[] { txTypeFilter });
		qFilter = new QFilter(String.join(".", new String[] { "transactiontype", "fbasedataid_id" }), "in",
				txType.getPkValue());
		param.getListFilterParameter().getQFilters().add(qFilter);
		qFilter = new QFilter("islatest", "=", true);
		param.getListFilterParameter().getQFilters().add(qFilter);
	}

	/**
	 * Narrows the budget item picker by a filter built from the contract; when the service returns
	 * no filter, the list is shown unfiltered.
	 */
	protected void beforeBudgetItemF7Select(BeforeF7SelectEvent evt) {
		DynamicObject contract = (DynamicObject) this.getModel().getValue("contract");
		ProjectBudgetItemService service = new ProjectBudgetItemService();
		QFilter idFilter = service.getBudgetItemFilter(contract);
		if (idFilter == null) {
			return;
		} else {
			ListShowParameter parameter = (ListShowParameter) evt.getFormShowParameter();
			parameter.getListFilterParameter().getQFilters().add(idFilter);
		}
	}

	/**
	 * Routes operations before they run; only adding a pay plan row and the checks inside
	 * checkDeletePayPlan can cancel an operation here.
	 */
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		FormOperate formOperate = (FormOperate) args.getSource();
		String operateKey = formOperate.getOperateKey();
		IDataModel model = this.getModel();
		switch (operateKey) {
		case CALCULATE_RATIO:
			this.doCalculateRatio(model);
			break;
		case CALCULATE_AMOUNT:
			this.doCalculateAmount(model);
			break;
		case VIEWCOMPARE:
			this.viewCompare();
			break;
		case DELETEPAYPLAN:
			this.checkDeletePayPlan(args, model);
			break;
		case SUBMIT:
			// Before submit, the helper sets check parameters on the operation for this bill type
			// and its pay plan.
			ContractEditHelper.setCheckParameter(args, "pmct_outcontractrevision", "changepayplan");
			break;
		case CTRL_ADDPAYPLAN:
			DynamicObject contract = (DynamicObject) this.getModel().getValue("contract");
			// A pay plan row cannot be added without a contract, because afterDoOperation fills
			// the new row's supplier from the contract.
			if (contract == null) {
				this.getView().showTipNotification(
						ResManager.loadKDString("请选择合同。", "OutContractRevisionBillEditPlugin_6", "pmgt-pmct-formplugin"));
				args.setCancel(true);
				return;
			}
			break;
		}

	}

	/**
	 * Handles the OK/Cancel prompts raised by nodeSettingChange and ctrlStrategyChange; the
	 * callback id tells which field the cached old value belongs to.
	 */
	public void confirmCallBack(MessageBoxClosedEvent evt) {
		super.confirmCallBack(evt);
		String callBackId = evt.getCallBackId();
		int result = evt.getResult().getValue();
		switch (callBackId) {
		case "nodesetting":
			// On Cancel, the cached node setting id and row index put the old value back; no
			// cached id means the field is set to null.
			if (result == MessageBoxResult.Cancel.getValue()) {
				Long oldValue = null != this.getPageCache().get("oldValue")
						? Long.parseLong(this.getPageCache().get("oldValue"))
						: null;
				int rowIndex = Integer.parseInt(this.getPageCache().get("rowIndex"));
				// Setting the old value fires the change handler again; because the row index is
				// still cached, that run shows no new prompt and clears the cache.
				this.getModel().setValue("nodesetting", oldValue, rowIndex);
			} else {
				this.getPageCache().remove("oldValue");
				this.getPageCache().remove("rowIndex");
			}
			break;
		case "ctrlstrategy":
			if (result == MessageBoxResult.Cancel.getValue()) {
				String oldValue = this.getPageCache().get("oldValue");
				int rowIndex = Integer.parseInt(this.getPageCache().get("rowIndex"));
				// The control strategy is cached as a string and put back as that string on
				// Cancel.
				this.getModel().setValue("ctrlstrategy", oldValue, rowIndex);
			} else {
				this.getPageCache().remove("oldValue");
				this.getPageCache().remove("rowIndex");
			}
		}
	}

	/**
	 * Opens a modal, read-only fund plan change form that compares this bill's current pay plan
	 * rows with the contract; without a contract, only a tip is shown.
	 */
	private void viewCompare() {
		if (this.getModel().getValue("contract") == null) {
			this.getView().showTipNotification(
					ResManager.loadKDString("请选择合同。", "OutContractRevisionBillEditPlugin_6", "pmgt-pmct-formplugin"));
		} else {
			Map<String, Object> param = new HashMap();
			param.put("sourceid", this.getModel().getDataEntity().getPkValue());
			param.put("contractid", ((DynamicObject) this.getModel().getValue("contract")).getPkValue());
			param.put("changetype", PayPlanSourceEnum.MODIFY.getValue());
			param.put("formId", "pmct_outcontractrevision");
			// The entry row type is taken from a new empty bill object, so the rows are serialized
			// against this bill's pay plan entry type and include unsaved edits.
			DynamicObjectType dt = (new DynamicObject(
					EntityMetadataCache.getDataEntityType("pmct_outcontractrevision")))
					.getDynamicObjectCollection("changepayplanentry").getDynamicObjectType();
			DynamicObjectCollection changePayPlanEntries = (DynamicObjectCollection) this.getModel()
					.getEntryEntity("changepayplanentry");
			param.put("entrydata", DynamicObjectSerializeUtil.serialize(changePayPlanEntries.toArray(), dt));
			BillShowParameter showParameter = new BillShowParameter();
			showParameter.setFormId("pmct_fundplanchange");
			showParameter.setCustomParams(param);
			showParameter.getOpenStyle().setShowType(ShowType.Modal);
			showParameter.setStatus(OperationStatus.VIEW);
			this.getView().showForm(showParameter);
		}
	}

	/**
	 * Checks the current pay plan row before it is deleted; a row not linked to a pay item (blank
	 * or "0" id) can always be deleted.
	 */
	public void checkDeletePayPlan(BeforeDoOperationEventArgs args, IDataModel model) {
		int entryCurrentRowIndex = model.getEntryCurrentRowIndex("changepayplanentry");
		DynamicObject entryRowEntity = model.getEntryRowEntity("changepayplanentry", entryCurrentRowIndex);
		String conPayitemId = entryRowEntity.getString("conplanitemid");
		if (StringUtils.isNotBlank(conPayitemId) && !"0".equals(conPayitemId)) {
			DynamicObject conPayitemObj = BusinessDataServiceHelper.loadSingle(conPayitemId, "pmbs_contractpayitem");
			BigDecimal reimbursedComAmt = conPayitemObj.getBigDecimal("reimbursedcomamt");
			BigDecimal paidComAmt = conPayitemObj.getBigDecimal("paidcomamt");
			// The checks run in order: reimbursed, paid, referenced or pushed down, then applied
			// for. The first one that fails shows its message and cancels the delete; a null
			// reimbursed or paid amount also blocks it.
			if (reimbursedComAmt == null || reimbursedComAmt.compareTo(BigDecimal.ZERO) > 0) {
				this.getView().showTipNotification(ResManager.loadKDString("付款计划已发生报销，无法删除。",
						"OutContractRevisionBillEditPlugin_0", "pmgt-pmct-formplugin"));
				args.setCancel(true);
				return;
			}

			if (paidComAmt == null || paidComAmt.compareTo(BigDecimal.ZERO) > 0) {
				this.getView().showTipNotification(ResManager.loadKDString("付款计划已发生付款，无法删除。",
						"OutContractRevisionBillEditPlugin_1", "pmgt-pmct-formplugin"));
				args.setCancel(true);
				return;
			}
			
			String payItemName = conPayitemObj.getString("name");
			// Any target bill tracked from the pay item book for this pay item means the item is
			// in use, and the error names the item.
			Map<String, HashSet<Long>> targetBillIds = BFTrackerServiceHelper.findTargetBills(
					"pmbs_contractpayitembook", new Long[] { conPayitemObj.getLong("id") });
			if (!targetBillIds.isEmpty()) {
				this.getView().showErrorNotification(String.format(
						ResManager.loadKDString("“%s”已被引用或下推，无法删除。",
								"OutContractRevisionBillEditPlugin_7", "pmgt-pmct-formplugin"),
						payItemName));
				args.setCancel(true);
				return;
			}
			
			BigDecimal appliedComAmt = conPayitemObj.getBigDecimal("appliedcomamt");
			if (!NumberHelper.isNullZero(appliedComAmt)) {
				this.getView().showTipNotification(ResManager.loadKDString("付款计划已发生付款申请，无法删除。",
						"OutContractRevisionBillEditPlugin_5", "pmgt-pmct-formplugin"));
				args.setCancel(true);
				return;
			}
		}
	}

	/**
	 * Sets each row's taxed pay amount from its percent of the latest taxed amount, and refreshes
	 * each row in the view.
	 */
	protected void doCalculateAmount(IDataModel model) {
		DynamicObjectCollection changePayPlanEntry = (DynamicObjectCollection) model
				.getEntryEntity("changepayplanentry");
		if (!changePayPlanEntry.isEmpty()) {
			BigDecimal latestAmountOfTax = (BigDecimal) model.getValue("latestamountoftax");
			Iterator iterator = changePayPlanEntry.iterator();

			while (iterator.hasNext()) {
				DynamicObject changePayPlanEntryObj = (DynamicObject) iterator.next();
				BigDecimal payPercent = changePayPlanEntryObj.getBigDecimal("paypercent");
				DynamicObject currency = (DynamicObject) model.getValue("currency");
				// With no currency, the amount is kept to 10 places. Otherwise the currency's
				// amount precision is used for the resulting amount.
				int amtPrecision = currency == null ? 10 : currency.getInt("amtprecision");
				// The latest taxed amount is multiplied by the percent and then divided by 100
				// (for example 30 gives 0.30 of the total).
				BigDecimal payOfTaxAmount = latestAmountOfTax.multiply(payPercent)
						.divide(BigDecimal.valueOf(100L), amtPrecision, RoundingMode.HALF_UP);
				// The value is set on the row object directly, not through the model, so the
				// payamountoftax branch of propertyChanged does not run; updateView makes the
				// change visible.
				changePayPlanEntryObj.set("payamountoftax", payOfTaxAmount);
				// The row position comes from indexOf on the same object, which gives the view the
				// index it needs for updateView.
				int index = changePayPlanEntry.indexOf(changePayPlanEntryObj);
				this.getView().updateView("payamountoftax", index);
			}
		}

	}

	/**
	 * Sets each row's pay percent from its taxed pay amount. With a latest taxed amount of zero it
	 * returns without change, so no division by zero happens.
	 */
	protected void doCalculateRatio(IDataModel model) {
		DynamicObjectCollection changePayPlanEntry = (DynamicObjectCollection) model
				.getEntryEntity("changepayplanentry");
		if (!changePayPlanEntry.isEmpty()) {
			BigDecimal latestAmountOfTax = (BigDecimal) model.getValue("latestamountoftax");
			if (BigDecimal.ZERO.compareTo(latestAmountOfTax) == 0) {
				return;
			}

			Iterator iterator = changePayPlanEntry.iterator();

			while (iterator.hasNext()) {
				DynamicObject changePayPlanEntryObj = (DynamicObject) iterator.next();
				BigDecimal payOfTaxAmount = changePayPlanEntryObj.getBigDecimal("payamountoftax");
				// The quotient is kept to 10 places with rounding mode 4 (half up), then turned
				// into a percent; for example 3000 of 10000 gives 0.3000000000, and times 100
				// gives 30.0000000000.
				BigDecimal ratio = payOfTaxAmount.divide(latestAmountOfTax, 10, 4)
						.multiply(BigDecimal.valueOf(100L));
				changePayPlanEntryObj.set("paypercent", ratio);
				int index = changePayPlanEntry.indexOf(changePayPlanEntryObj);
				this.getView().updateView("paypercent", index);
			}
		}

	}

	/**
	 * Only the first entry of the change set is read, and its row index is passed to the handler
	 * for the changed field.
	 */
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String name = e.getProperty().getName();
		ChangeData changeData = (ChangeData) e.getChangeSet()[0];
		Object newValue = changeData.getNewValue();
		Object oldValue = changeData.getOldValue();
		int rowIndex = changeData.getRowIndex();
		if (StringUtils.equals(name, "superlistingid")) {
			this.superListingIdChanged(newValue, rowIndex);
		} else if (StringUtils.equals(name, "listingbudgetitem")) {
			this.listingBudgetItemChanged((DynamicObject) oldValue, (DynamicObject) newValue, rowIndex);
		} else if (StringUtils.equals(name, "parentlisting")) {
			this.parentListingChanged((DynamicObject) newValue, rowIndex);
		} else if (StringUtils.equals(name, "paypercent")) {
			// Amount = percent / 100 × latest taxed amount; for example 25 gives 0.25 × 8000 =
			// 2000.00. Division by 100 always ends, so no scale is needed.
			BigDecimal latestAmountOfTax = (BigDecimal) this.getModel().getValue("latestamountoftax");
			BigDecimal payAmountOfTax = ((BigDecimal) newValue).divide(BigDecimal.valueOf(100L))
					.multiply(latestAmountOfTax);
			// beginInit/endInit wrap the derived setValue, so changing the amount does not fire
			// the payamountoftax branch back into the percent, which would loop.
			this.getModel().beginInit();
			this.getModel().setValue("payamountoftax", payAmountOfTax, rowIndex);
			this.getModel().endInit();
			this.getView().updateView("changepayplanentry");
		} else if (StringUtils.equals(name, "payamountoftax")) {
			BigDecimal latestAmountOfTax = (BigDecimal) this.getModel().getValue("latestamountoftax");
			this.getModel().beginInit();
			BigDecimal payPercent = BigDecimal.ZERO;
			// A latest taxed amount of zero leaves the percent at zero instead of dividing;
			// otherwise the rounding matches doCalculateRatio.
			if (latestAmountOfTax.compareTo(BigDecimal.ZERO) != 0) {
				payPercent = ((BigDecimal) newValue)
						.divide(latestAmountOfTax, 10, 4).multiply(BigDecimal.valueOf(100L));
			}

			this.getModel().setValue("paypercent", payPercent, rowIndex);
			this.getModel().endInit();
			this.getView().updateView("changepayplanentry");
		} else if (StringUtils.equals(name, "nodesetting")) {
			this.nodeSettingChange(rowIndex, newValue, oldValue);
		} else if (StringUtils.equals(name, "ctrlstrategy")) {
			this.ctrlStrategyChange(rowIndex, newValue, oldValue);
		}

	}

	/**
	 * Keeps the control strategy and completion state of a row in step with its node setting, and
	 * asks for confirmation when the value taken from the linked pay item is replaced.
	 */
	protected void nodeSettingChange(int rowIndex, Object newValue, Object oldValue) {
		// The two values are compared as object references, not by content.
		if (newValue != oldValue) {
			DynamicObject rowEntry = this.getModel().getEntryRowEntity("changepayplanentry", rowIndex);
			long sourceId = rowEntry.getLong("conplanitemid");
			DynamicObject payItem = sourceId == 0L ? null
					: BusinessDataServiceHelper.loadSingle(sourceId, "pmbs_contractpayitem");
			String payItemName = null == payItem ? null : payItem.getString("name");
			Long payItemNodeId = (Long) (null == payItem ? null
					: (null == payItem.getDynamicObject("nodesetting") ? null
							: payItem.getDynamicObject("nodesetting").getLong("id")));
			// The prompt is shown only when the row is linked to a pay item, no prompt is waiting
			// (no cached row index), and the old node setting is the pay item's own node setting.
			if (sourceId != 0L && null == this.getPageCache().get("rowIndex") && null != oldValue
					&& null != payItemNodeId && ((DynamicObject) oldValue).getLong("id") == payItemNodeId.longValue()) {
				this.getView().showConfirm(String.format(
						ResManager.loadKDString("条目名称：%s的付款节点设置已修改，是否继续？",
								"OutContractRevisionBillEditPlugin_2", "pmgt-pmct-formplugin"),
						payItemName), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("nodesetting", this));
				// The old id and row are cached for confirmCallBack, which puts them back on
				// Cancel.
				String nodeSettingOldId = ((DynamicObject) oldValue).getString("id");
				this.getPageCache().put("oldValue", nodeSettingOldId);
				this.getPageCache().put("rowIndex", String.valueOf(rowIndex));
			} else {
				this.getPageCache().remove("oldValue");
				this.getPageCache().remove("rowIndex");
			}

			if (newValue == null) {
				// The control strategy is cleared under beginInit, so ctrlStrategyChange does not
				// run and no strategy prompt appears; updateView is then needed to show the
				// cleared cell.
				this.getModel().beginInit();
				this.getModel().setValue("ctrlstrategy", null, rowIndex);
				this.getModel().endInit();
				this.getView().updateView("ctrlstrategy", rowIndex);
				this.getModel().setValue("taskcompletestate", null, rowIndex);
				this.getView().setEnable(Boolean.FALSE, rowIndex, new String[] { "ctrlstrategy" });
			} else {
				this.getView().setEnable(Boolean.TRUE, rowIndex, new String[] { "ctrlstrategy" });
				DynamicObject nodeSetting = (DynamicObject) newValue;
				// The chosen object may lack the completionstatus property when it comes from the
				// picker; in that case the full task is loaded, if it exists as a task.
				if (null == nodeSetting.getDynamicObjectType().getProperty("completionstatus")
						&& QueryServiceHelper.exists(NodeSettingSourceEnum.PMBS_TASK.getValue(),
								nodeSetting.getPkValue())) {
					nodeSetting = BusinessDataServiceHelper.loadSingle(nodeSetting.getPkValue(),
							NodeSettingSourceEnum.PMBS_TASK.getValue());
				}

				String completionStatus = nodeSetting.getString("completionstatus");
				String status;
				// Only the two completed states (overdue and on time) map to complete; any other
				// status, null included, maps to incomplete.
				if (CompletionStatusEnum.OVERDUECOMPLETE.getValue().equals(completionStatus)
						|| CompletionStatusEnum.ONTIMECOMPLETE.getValue().equals(completionStatus)) {
					status = TaskCompleteStateEnum.COMPLETE.getValue();
				} else {
					status = TaskCompleteStateEnum.INCOMPLETE.getValue();
				}

				this.getModel().setValue("taskcompletestate", status, rowIndex);
			}

		}
	}

	/**
	 * Asks for confirmation when a row's control strategy, which matches its linked pay item's
	 * strategy, is changed, using the same page cache protocol as nodeSettingChange.
	 */
	private void ctrlStrategyChange(int rowIndex, Object newValue, Object oldValue) {
		if (newValue != oldValue) {
			DynamicObject rowEntry = this.getModel().getEntryRowEntity("changepayplanentry", rowIndex);
			long sourceId = rowEntry.getLong("conplanitemid");
			DynamicObject payItem = sourceId == 0L ? null
					: BusinessDataServiceHelper.loadSingle(sourceId, "pmbs_contractpayitem");
			String payItemName = null == payItem ? null : payItem.getString("name");
			String payItemStrategy = null == payItem ? null : payItem.getString("ctrlstrategy");
			// Old and pay item strategies are compared as strings; a row with no pay item link or
			// no old value never prompts.
			if (sourceId != 0L && null == this.getPageCache().get("rowIndex") && null != oldValue
					&& (payItemStrategy != null && payItemStrategy.equals(oldValue.toString()))) {
				this.getView().showConfirm(String.format(
						ResManager.loadKDString("条目名称：%s的控制策略已修改，是否继续？",
								"OutContractRevisionBillEditPlugin_3", "pmgt-pmct-formplugin"),
						payItemName), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("ctrlstrategy", this));
				String ctrlStrategyOldValue = oldValue.toString();
				this.getPageCache().put("oldValue", ctrlStrategyOldValue);
				this.getPageCache().put("rowIndex", String.valueOf(rowIndex));
			} else {
				this.getPageCache().remove("oldValue");
				this.getPageCache().remove("rowIndex");
			}

			// Clearing the control strategy also clears the row's task completion state.
			if (newValue == null) {
				this.getModel().setValue("taskcompletestate", null, rowIndex);
			}

		}
	}

	/**
	 * When a parent listing is chosen, the row takes that listing's budget item; a parent with no
	 * budget item leaves the row as it is.
	 */
	protected void parentListingChanged(DynamicObject newValue, int rowIndex) {
		if (newValue != null) {
			DynamicObject budgetItem = newValue.getDynamicObject("listingbudgetitem");
			if (budgetItem != null) {
				this.getModel().setValue("listingbudgetitem", budgetItem.getPkValue(), rowIndex);
			}
		}

	}

	/**
	 * Applies only to rows whose sub change type is "3". When such a row's budget item changes
	 * from one value to another, rows whose superlistingid equals this row's newlistingid and that
	 * still hold the old item get the new one.
	 */
	protected void listingBudgetItemChanged(DynamicObject oldValue, DynamicObject newValue, int rowIndex) {
		if (StringUtils.equals("3", (String) this.getModel().getValue("subchangetype", rowIndex))) {
			if (oldValue != null && newValue != null) {
				long parentId = ((Long) this.getModel().getValue("newlistingid", rowIndex)).longValue();
				int rowCount = this.getModel().getEntryRowCount("entryentity");

				for (int i = 0; i < rowCount; ++i) {
					long superId = ((Long) this.getModel().getValue("superlistingid", i)).longValue();
					DynamicObject budget = (DynamicObject) this.getModel().getValue("listingbudgetitem", i);
					// For example, with newlistingid 101 and the item going from A to B, a row
					// with superlistingid 101 and item A becomes B, while a row under 101 with
					// item C is left alone.
					if (parentId == superId && budget != null && budget.getPkValue().equals(oldValue.getPkValue())) {
						this.getModel().setValue("listingbudgetitem", newValue.getPkValue(), i);
					}
				}

			}
		}
	}

	/**
	 * When a row gets a non-zero super listing id, it takes the budget item of the first row of
	 * sub change type "3" whose newlistingid matches that id.
	 */
	protected void superListingIdChanged(Object newValue, int rowIndex) {
		if (newValue != null && ((Long) newValue).longValue() != 0L) {
			int rowCount = this.getModel().getEntryRowCount("entryentity");

			for (int i = 0; i < rowCount; ++i) {
				if (StringUtils.equals("3", (String) this.getModel().getValue("subchangetype", i))
						&& ((Long) newValue).longValue() == ((Long) this.getModel().getValue("newlistingid", i))
								.longValue()) {
					DynamicObject budget = (DynamicObject) this.getModel().getValue("listingbudgetitem", i);
					if (budget != null) {
						this.getModel().setValue("listingbudgetitem", budget.getPkValue(), rowIndex);
					}
					// The search stops at the first matching row, even if that row has no budget
					// item and nothing was copied.
					return;
				}
			}

		}
	}

}
