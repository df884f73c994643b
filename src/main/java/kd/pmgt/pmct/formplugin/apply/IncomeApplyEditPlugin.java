/*
 * Runs the edit form of an income apply bill whose entry rows each carry an income contract, its
 * settled, received and invoiced gross totals, a nested invoice sub-entry and a budget split
 * entry. Rows come from the contract picker or from autofetch over contracts signed in the period.
 * Both paths fill the totals and then rebuild the split entry from contract budgets. Claiming or
 * releasing invoices writes the invoices and the contract's invoice totals straight to the
 * database. The page cache carries a row's previous project to the confirm callback, and changed
 * contract names from beforeDoOperation to afterDoOperation.
 */
package kd.pmgt.pmct.formplugin.apply;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.EntityMetadataCache;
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
import kd.bos.form.ShowType;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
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
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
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
import kd.pmgt.pmbs.common.enums.NodeSettingSourceEnum;
import kd.pmgt.pmbs.common.enums.OperationEnum;
import kd.pmgt.pmbs.common.enums.OutInvoiceStatusEnum;
import kd.pmgt.pmbs.common.enums.PayDirectionEnum;
import kd.pmgt.pmbs.common.enums.ProjectStatusEnum;
import kd.pmgt.pmbs.common.enums.StatusEnum;
import kd.pmgt.pmbs.common.utils.DetailBillUtils;
import kd.pmgt.pmbs.common.utils.EcPeriodUtils;
import kd.pmgt.pmct.business.manage.ContractSelectSupport;
import kd.pmgt.pmct.business.manage.MonthlyFundPlanEditService;
import kd.pmgt.pmct.business.manage.MultiSettleAmtService;
import kd.pmgt.pmct.common.utils.InComeUtils;
import kd.pmgt.pmct.common.utils.ShowBankUtils;
import kd.pmgt.pmct.common.utils.WorkflowUtils;
import kd.pmgt.pmct.formplugin.base.AbstractPmctBillPlugin;

import org.apache.commons.lang3.StringUtils;

/**
 * 合同收款申请的编辑界面插件类
 */
public class IncomeApplyEditPlugin extends AbstractPmctBillPlugin implements BeforeF7SelectListener, RowClickEventListener{


	//region 私有的成员变量
	private static final Log logger = LogFactory.getLog(IncomeApplyEditPlugin.class);

	// 分录项目切换确认框的回调标识
	public static final String CONFIRMCALLBACK_CONT_PRO_CHANGE = "contprochange";

	// 合同收款明细回传按钮的操作编码
	public static final String CAS_REC_PUSH_OP = "casrecpush";

	//收入登记下推按钮
	public static final String INCOME_REGISTER_PUSH_OP = "incomeregisterpush";
	//endregion 

	//region 重载父类方法
	@Override
	public void afterCreateNewData(EventObject e) {
		// New bills keep the base defaults, then get today's date as bizdate and the current
		// user's id in person at row index 0.
		super.afterCreateNewData(e);
		getModel().setValue("bizdate",new Date());
		getModel().setValue("person",RequestContext.get().getUserId(),0);

		// 单据创建时收起附件面板
		SplitContainer sContainer = getControl("splitcontainerap");
		sContainer.changeFlexStatus(SplitDirection.right, true);
		// The current period comes from EcPeriodUtils. When it returns null the period stays
		// empty, and both autofetch and selectcontract refuse to run until the user picks one.
		DynamicObject period = EcPeriodUtils.getCurrentPeriod();
		if(period != null){
			getModel().setValue("period", period.getPkValue());
		}
	}

	@Override
	public void afterBindData(EventObject e) {
		// Runs on every data bind. It refills the approval record when the form was opened from a
		// copy, opens or collapses the right-hand panel, sets per-row edit rights and refreshes
		// the task completion column.
		super.afterBindData(e);
		SplitContainer sContainer = getControl("splitcontainerap");
		ApprovalRecord record = this.getControl("approvalrecordap");
		//复制时审批意见回显
		String key = (String) this.getView().getFormShowParameter().getCustomParam("businessKey");
		if ("copy".equalsIgnoreCase(key)){
			WorkflowUtils workflowUtils = new WorkflowUtils();
			workflowUtils.setWorkflow((DynamicObject) this.getModel().getDataEntity(), record);
		}
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		// Inside the approval page the right-hand panel is always collapsed, whatever approval
		// data exists.
		if ("wf_approvalpage_bac".equals(formShowParameter.getParentFormId())) {
			sContainer.changeFlexStatus(SplitDirection.right, Boolean.TRUE);
		} else {
			DynamicObject bill = getModel().getDataEntity();
			String billPk = ObjectUtils.nullSafeToString(bill.getPkValue());
			// 如果审核记录中存在审批意见，或者在审核流程中，打开意见面板。否则收起
			boolean inProcess = false;
			if (!("0".equals(billPk))) {
				inProcess = WorkflowServiceHelper.inProcess(billPk);
			}
			List<IApprovalRecordGroup> arData = record.getArData();
			// The panel stays open if there is at least one approval record or a running workflow.
			// It is collapsed only when both are absent.
			if ((arData == null || arData.size() <= 0) && !inProcess) {
				sContainer.changeFlexStatus(SplitDirection.right, Boolean.TRUE);
			} else {
				sContainer.changeFlexStatus(SplitDirection.right, Boolean.FALSE);
			}
		}

		//设置项目字段是否可以编辑
		DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
		DynamicObject project = (DynamicObject) this.getModel().getValue("project");
		for (int i = 0; i < entryEntity.size(); i++) {
			DynamicObject entry = entryEntity.get(i);
			// ContractHelper decides, from the header project and the row's contract, whether the
			// row's contpro may be changed. Rows without a contract are still passed through with
			// a null contract.
			this.getView().setEnable(ContractHelper.getContractProjectEnable(project, entry.getDynamicObject("entrycontract"))
					, i, "contpro");
			//有收款项的分录，付款类型不可编辑
			if(entry.getDynamicObject("incomeitem") != null){
				this.getView().setEnable(Boolean.FALSE, i, "paytype");
			}else{
				this.getView().setEnable(Boolean.TRUE, i, "paytype");
			}
		}
		// 设置任务完成状态显示
		setEntryTaskCompleteStatus();
	}

	/**
	 * Collects the pk of each row's incomeitem and loads those contract pay items in one query.
	 * ContractPayItemHelper then builds completion maps keyed by source, and only the map for the
	 * task source is kept. If no row has an income item, nothing is loaded and no row changes.
	 */
	protected void setEntryTaskCompleteStatus() {
		DynamicObjectCollection entryColl = (DynamicObjectCollection) this.getModel().getDataEntity(true)
				.getDynamicObjectCollection("entryentity");
		List<Object> payItemIds = entryColl.stream().filter(entry -> null != entry.get("incomeitem"))
				.map(entry -> entry.getDynamicObject("incomeitem").getPkValue()).collect(Collectors.toList());
		if (payItemIds.size() > 0) {
			DynamicObject[] payItems = BusinessDataServiceHelper.load("pmbs_contractpayitem",
					"paytype,payfeq,payway,paypercent,payamount,planpaytime,remarks,reimbursedamt,paidamt,currency,reimbursedcomamt,reimbursableamt,paidcomamt,unpaidamt,source,remarks,nodesettingsource,nodesetting,ctrlstrategy,appliedamt,appliedcomamt,appliableamt",
					new QFilter[] { new QFilter("id", "in", payItemIds) });
			// 获取任务审批状态
			Map<Object, String> payItemCompleteStateMap = ContractPayItemHelper.getSrcObjCompleteMap(payItems)
					.get(NodeSettingSourceEnum.PMBS_TASK.getValue());
			for (int i = 0; i < entryColl.size(); i++) {
				DynamicObject entry = entryColl.get(i);
				// When the helper's result has no map for the task source, payItemCompleteStateMap
				// is null and every row is skipped. Rows whose pay item has no nodesetting are
				// skipped too and keep their current status.
				if (null != payItemCompleteStateMap && null != entry.get("incomeitem")
						&& null != entry.getDynamicObject("incomeitem")
								.get("nodesetting")) {
					Object taskId = entry.getDynamicObject("incomeitem")
							.getDynamicObject("nodesetting").getPkValue();
					// The key is the pk of the pay item's nodesetting. A task missing from the map
					// writes null into taskcompletestatus. Each updated cell is refreshed one row
					// at a time.
					entry.set("taskcompletestatus", payItemCompleteStateMap.get(taskId));
					this.getView().updateView("taskcompletestatus", i);
				}
			}
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {

		// Dispatches on the changed property's name. Only the first entry of the change set is
		// read, so in a multi-row change just that row drives the branch.
		super.propertyChanged(e);
		ChangeData[] valueSet = e.getChangeSet();
		// curIndex is read once here and used only by the budgetitem branch. The other branches
		// read the row index again from the same first change.
		int curIndex = valueSet[0].getRowIndex();
		String propertyName = e.getProperty().getName();
		Object oldValue = e.getChangeSet()[0].getOldValue();
		if (propertyName.equals("project")) {
			DynamicObject project = (DynamicObject) e.getChangeSet()[0].getNewValue();

			if (project != null) {
				// The chosen project is reloaded with only prostatus. The financial-close status
				// record is looked up by its number, so the two can be compared by pk.
				project = BusinessDataServiceHelper.loadSingle("bd_project", "prostatus", new QFilter[]{new QFilter("id", "=", project.getPkValue())});
				QFilter proStatusFilter = new QFilter("number", "=", ProjectStatusEnum.FINANCIAL_CLOSE.getValue());
				DynamicObject proPassStatus = BusinessDataServiceHelper.loadSingle("bd_projectstatus", "id", new QFilter[]{proStatusFilter});
				// A project in the financial-close status is rejected: a tip is shown, the old
				// value goes back, and the method returns before any row is touched.
				if (project.getDynamicObject("prostatus") != null && project.getDynamicObject("prostatus").getPkValue().equals(proPassStatus.getPkValue())) {
					this.getView().showTipNotification(ResManager.loadKDString("项目已财务关闭，不允许发生此业务。",
							"IncomeApplyEditPlugin_15", "pmgt-pmct-formplugin"));
					// The old value is restored without starting this handler again.
					this.getModel().beginInit();
					this.getModel().setValue("project", oldValue);
					this.getModel().endInit();
					this.getView().updateView("project");
					return;
				}
			}
			// The project object (the reloaded one when it is not null) is written back into the
			// field before the rows are examined.
			this.getModel().setValue("project", project);
			Set<Object> projectSet = new HashSet<>();
			boolean contractWithoutProject = false;
			DynamicObjectCollection entry = this.getModel().getEntryEntity("entryentity");
			for (DynamicObject entryObject : entry) {
				DynamicObject contract = entryObject.getDynamicObject("entrycontract");
				DynamicObjectCollection subEntryCol = entryObject.getDynamicObjectCollection("subentryentity");
				// unclaimSubEntry writes the released invoices and the contract's reduced totals
				// to the database at once. deleteEntryData then empties subentryentity in the
				// model.
				if(!subEntryCol.isEmpty() && contract != null){
					unclaimSubEntry(contract, subEntryCol);
					this.getModel().deleteEntryData("subentryentity");
				}
				if (contract != null) {
					DynamicObject contractProject = contract.getDynamicObject("project");
					if (contractProject != null) {
						projectSet.add(contractProject.getPkValue());
					} else {
						// A contract without a project removes all contract rows once every row's
						// invoices are released.
						contractWithoutProject = true;
					}
				}
			}
			// Rows are removed whenever the new project is not null or any row holds a contract,
			// because either case makes the set non-empty or sets the flag. Example: project
			// cleared and two rows without contracts, so the set stays empty, the flag stays false
			// and both rows stay.
			if (project != null) {
				projectSet.add(project.getPkValue());
			}
			if (projectSet.size() > 0 || contractWithoutProject) {
				this.getModel().deleteEntryData("entryentity");
			}
		} else if ("org".equals(propertyName) || propertyName.equals("period")) {
			DynamicObjectCollection entryCol = this.getModel().getEntryEntity("entryentity");
			if (!entryCol.isEmpty()) {
				// An org or period change releases each row's invoices and then removes all contract
				// rows, because the org and period drive every settled and received total.
				for (DynamicObject entry : entryCol) {
					DynamicObject contract = entry.getDynamicObject("entrycontract");
					DynamicObjectCollection subEntryCol = entry.getDynamicObjectCollection("subentryentity");
					if(!subEntryCol.isEmpty() && contract != null){
						unclaimSubEntry(contract, subEntryCol);
						this.getModel().deleteEntryData("subentryentity");
					}
				}
				this.getModel().deleteEntryData("entryentity");
			}
		} else if (StringUtils.equals(propertyName, "endreceiptrate")) {
			int rowIndex = e.getChangeSet()[0].getRowIndex();
			BigDecimal endReceiptRate = (BigDecimal) e.getChangeSet()[0].getNewValue();
			// Only a rate strictly above 100 takes the first fore colour. Exactly 100 or below
			// takes the second. Each call sends a single style, for this row's endreceiptrate cell
			// only.
			if (endReceiptRate.compareTo(BigDecimal.valueOf(100)) > 0) {
				EntryGrid grid = this.getView().getControl("entryentity");
				List<CellStyle> cellStyles = new ArrayList<>();
				CellStyle cellStyle = new CellStyle();
				cellStyle.setRow(rowIndex);
				cellStyle.setFieldKey("endreceiptrate");
				cellStyle.setForeColor("#DC143C");
				cellStyles.add(cellStyle);
				grid.setCellStyle(cellStyles);
			} else {
				EntryGrid grid = this.getView().getControl("entryentity");
				List<CellStyle> cellStyles = new ArrayList<>();
				CellStyle cellStyle = new CellStyle();
				cellStyle.setRow(rowIndex);
				cellStyle.setFieldKey("endreceiptrate");
				cellStyle.setForeColor("#545454");
				cellStyles.add(cellStyle);
				grid.setCellStyle(cellStyles);
			}
		} else if (StringUtils.equals(propertyName, "applyoftaxamount")) {
			int rowIndex = e.getChangeSet()[0].getRowIndex();
			BigDecimal applyOfTaxAmt = (BigDecimal) e.getChangeSet()[0].getNewValue();
			// A row without a tax rate object uses a zero rate, so the net amount then equals the
			// gross amount.
			BigDecimal taxRate = BigDecimal.ZERO;
			DynamicObject rateObj = (DynamicObject) this.getModel().getValue("taxrate", rowIndex);
			if (rateObj != null) {
				taxRate = rateObj.getBigDecimal("taxrate");
			}
			// Net = gross / (1 + rate/100), kept to six places with HALF_DOWN, and tax = gross −
			// net. Example: gross 113 at rate 13 gives 113 / 1.13 = 100.000000 and tax 13.000000.
			BigDecimal applyAmount = applyOfTaxAmt.divide(BigDecimal.ONE.add(taxRate.divide(BigDecimal.valueOf(100))),
					6, RoundingMode.HALF_DOWN);
			BigDecimal applyTaxAmount = applyOfTaxAmt.subtract(applyAmount);
			// Init mode keeps these two writes from raising their own propertyChanged, so the
			// applyamount and applytaxamount branches below do not run and reset the other
			// amounts. The views are refreshed by hand afterwards.
			this.getModel().beginInit();
			// 申领金额
			this.getModel().setValue("applyamount", applyAmount, rowIndex);
			// 申领税金
			this.getModel().setValue("applytaxamount", applyTaxAmount, rowIndex);
			this.getModel().endInit();
			// UI展示
			this.getView().updateView("applyamount", rowIndex);
			this.getView().updateView("applytaxamount", rowIndex);

			EntryGrid entryGrid = this.getView().getControl("entryentity");
			// The header sumamount is the grid's column total of applyoftaxamount for all rows.
			BigDecimal sumAmount = entryGrid.getSum("applyoftaxamount");
			ChangeData changeData = e.getChangeSet()[0];
			BigDecimal applyOfTaxAmount = (BigDecimal) changeData.getNewValue();
			// 合同内服务合计含税金额
			BigDecimal totalSettleOfTaxAmount = (BigDecimal) this.getModel().getValue("totalsettleoftaxamount",
					rowIndex);
			// 实收含税
			BigDecimal totalRealOfTaxAmount = (BigDecimal) this.getModel().getValue("totalrealoftaxamount", rowIndex);
			// Rate = (apply gross + received gross) / settled gross × 100. It is skipped when the
			// settled total is null or zero. Example: apply 20, received 30, settled 200 give
			// 0.250000 × 100 = 25.000000. This write is outside init mode, so it runs the
			// endreceiptrate branch and recolours the cell.
			if (totalSettleOfTaxAmount != null && totalSettleOfTaxAmount.compareTo(BigDecimal.ZERO) != 0) {
				//endReceiptRate =（合同本次申请含税和+合同实收含税和）/合同合计含税金额
				this.getModel().setValue("endreceiptrate",applyOfTaxAmount.add(totalRealOfTaxAmount).divide(totalSettleOfTaxAmount, 6, RoundingMode.HALF_DOWN)
						.multiply(BigDecimal.valueOf(100)), rowIndex);
			}
			this.getModel().setValue("sumamount", sumAmount);
		}
		else if (StringUtils.equals(propertyName, "invoice")) {
			DynamicObject invoice = (DynamicObject) e.getChangeSet()[0].getNewValue();
			int rowIndex = e.getChangeSet()[0].getRowIndex();
			// Clearing the invoice clears the four fields copied from it.
			if (invoice == null) {
				this.getModel().setValue("invoicecurrency", null, rowIndex);
				this.getModel().setValue("invoiceamount", null, rowIndex);
				this.getModel().setValue("invoicetax", null, rowIndex);
				this.getModel().setValue("oftaxinvoiceamount", null, rowIndex);
			} else {
				// A chosen invoice is reloaded with the listed fields, and its currency and three
				// totals are copied into the row. A null currency leaves invoicecurrency as it
				// was.
				invoice = BusinessDataServiceHelper.loadSingle(invoice.getPkValue(), "pmct_outinvoice",
						"isClaimed,contract,project,connecttype,currency,totalamount,totaltax,totaloftaxamount");
				DynamicObject currency = invoice.getDynamicObject("currency");
				if ((currency != null)) {
					this.getModel().setValue("invoicecurrency", currency.getPkValue(), rowIndex);
				}
				// 发票金额
				this.getModel().setValue("invoiceamount", invoice.getBigDecimal("totalamount"),
						rowIndex);
				// 发票税额
				this.getModel().setValue("invoicetax", invoice.getBigDecimal("totaltax"),
						rowIndex);
				// 发票含税金额
				this.getModel().setValue("oftaxinvoiceamount",
						invoice.getBigDecimal("totaloftaxamount"), rowIndex);
			}
		} else if (StringUtils.equals(propertyName, "applyamount")) {
			int rowIndex = e.getChangeSet()[0].getRowIndex();
			BigDecimal applyOfTaxAmount = (BigDecimal) this.getModel().getValue("applyoftaxamount", rowIndex);
			BigDecimal applyAmount = (BigDecimal) e.getChangeSet()[0].getNewValue();
			// Tax = stored gross − entered net. Both the unrecognised and the unlocked gross are
			// reset to the full gross. Example: gross 113 and net 100 give tax 13, and 113 in both
			// other fields.
			BigDecimal applyTaxAmount = applyOfTaxAmount.subtract(applyAmount);
			// Init mode stops the applytaxamount write from entering its branch, which would
			// otherwise rewrite applyamount from the tax.
			this.getModel().beginInit();
			// 申领税金
			this.getModel().setValue("applytaxamount", applyTaxAmount, rowIndex);
			// 未确认实收含税
			this.getModel().setValue("entryunrecamount", applyOfTaxAmount, rowIndex);
			// 未锁定含税
			this.getModel().setValue("entryunlockamount", applyOfTaxAmount, rowIndex);
			this.getModel().endInit();
			// UI展示
			this.getView().updateView("applytaxamount", rowIndex);
			this.getView().updateView("entryunrecamount", rowIndex);
			this.getView().updateView("entryunlockamount", rowIndex);

		} else if (StringUtils.equals(propertyName, "applytaxamount")) {
			int rowIndex = e.getChangeSet()[0].getRowIndex();
			BigDecimal applyOfTaxAmount = (BigDecimal) this.getModel().getValue("applyoftaxamount", rowIndex);
			BigDecimal taxAmount = (BigDecimal) this.getModel().getValue("applytaxamount", rowIndex);
			this.getModel().beginInit();
			// Net = gross − entered tax. It is written in init mode so the applyamount branch does
			// not rewrite the tax or reset the unrecognised and unlocked amounts.
			this.getModel().setValue("applyamount", applyOfTaxAmount.subtract(taxAmount), rowIndex);
			this.getModel().endInit();
			this.getView().updateView("applyamount", rowIndex);

		} else if (StringUtils.equals(propertyName, "taxrate")) {
			int rowIndex = e.getChangeSet()[0].getRowIndex();
			BigDecimal taxRate = BigDecimal.ZERO;
			DynamicObject rateObj = (DynamicObject) this.getModel().getValue("taxrate", rowIndex);
			if (rateObj != null) {
				taxRate = rateObj.getBigDecimal("taxrate");
			}
			BigDecimal applyOfTaxAmount = (BigDecimal) this.getModel().getValue("applyoftaxamount", rowIndex);
			BigDecimal applyAmount = (BigDecimal) this.getModel().getValue("applyamount", rowIndex);
			// A non-zero gross wins, and net is recomputed from it as gross / (1 + rate/100). Only
			// when gross is null or zero is gross rebuilt from a non-zero net as net × (1 +
			// rate/100). Example: net 100 at rate 6 gives 106.00. Both writes carry no row index
			// and are not in init mode, so the matching amount branch runs next.
			if (applyOfTaxAmount != null && applyOfTaxAmount.compareTo(BigDecimal.ZERO) != 0) {
				this.getModel().setValue("applyamount",
						applyOfTaxAmount.divide(BigDecimal.ONE.add(taxRate.divide(BigDecimal.valueOf(100))),
								6, RoundingMode.HALF_DOWN));
			} else if (applyAmount != null && applyAmount.compareTo(BigDecimal.ZERO) != 0) {
				this.getModel().setValue("applyoftaxamount",
						applyAmount.multiply(BigDecimal.ONE.add(taxRate.divide(BigDecimal.valueOf(100)))));
			}
		} else if (StringUtils.equals(propertyName, "budgetitem")) {
			budgetItemChange(curIndex);
		} else if(StringUtils.equals(propertyName, ("contpro"))){
			// The previous project's pk, or null when there was none, is saved under the callback
			// id before the prompt. confirmCallBack restores it on cancel, and on OK recomputes
			// the row for the new project.
			this.getPageCache().put(CONFIRMCALLBACK_CONT_PRO_CHANGE, (oldValue != null ? String.valueOf(((DynamicObject) oldValue).getPkValue()) : null));
			this.getView().showConfirm(ResManager.loadKDString("切换或清除项目将删除现有项目的“请款分摊”信息，是否继续？",
					"IncomeApplyEditPlugin_19", "pmgt-pmct-formplugin"), MessageBoxOptions.OKCancel,
					new ConfirmCallBackListener(CONFIRMCALLBACK_CONT_PRO_CHANGE,this));
		}else if(StringUtils.equals(propertyName, "bankaccount")){
				String newValue=(String)e.getChangeSet()[0].getNewValue();
				int currentRowIndex=e.getChangeSet()[0].getRowIndex();
				// A typed account must belong to party A of the row's contract. With no contract,
				// or no customer on it, the typed value is left as it is.
				if(StringUtils.isNotEmpty(newValue)){
					DynamicObject contract=(DynamicObject)this.getModel().getValue("entrycontract",currentRowIndex);
					if(Objects.isNull(contract)){
						return;
					}
					contract=BusinessDataServiceHelper.loadSingle(contract.getPkValue(), EntityMetadataCache.getDataEntityType("pmct_incontract"));
					DynamicObject customer=contract.getDynamicObject("parta");
					if(Objects.isNull(customer)){
						return;
					}
					boolean hasDefaultBankInfo =ShowBankUtils.hasDefaultBankInfo(customer);
					// A customer without default bank info gets the account and bank name cleared
					// and a tip, and the method returns.
					if(!hasDefaultBankInfo){
						this.getModel().setValue("bankaccount",null,currentRowIndex);
						this.getModel().setValue("bankname",null,currentRowIndex);
						this.getView().showTipNotification(ResManager.loadKDString("请维护对应客户的银行信息。",
								"IncomeApplyEditPlugin_16", "pmgt-pmct-formplugin"));
						return;
					}
					customer= BusinessDataServiceHelper.loadSingle(customer.getPkValue(), EntityMetadataCache.getDataEntityType("bd_customer"));
					DynamicObjectCollection bankCollection=customer.getDynamicObjectCollection("entry_bank");
					boolean exist=false;
					// bankAccountList holds the customer's non-empty accounts. It is used only to
					// decide whether the old value may be restored.
					ArrayList<String> bankAccountList=(ArrayList<String>)bankCollection.stream().filter(o->StringUtils.isNotEmpty((o.getString("bankaccount")))).map(o->o.getString("bankaccount")).collect(Collectors.toList());
								for(DynamicObject bank:bankCollection){
									// The first bank line whose account equals the input supplies
									// bankname and accountname, and the search stops there.
									if(bank.getString("bankaccount").equals(newValue)){
										exist=true;
										this.getModel().setValue("bankname", ((DynamicObject)bank.
												getDynamicObject("bank")).getString("name"),currentRowIndex);
										this.getModel().setValue("accountname",bank.getString("accountname"),currentRowIndex);
										break;
									}
								}
								// For an unknown account a tip is shown; the old value comes back
								// if it is one of the customer's accounts, otherwise account and
								// bank name are cleared. These writes are not in init mode, so
								// this branch runs again: a restored account matches again, and a
								// null falls into the else below, which also clears accountname.
								if(!exist){
									this.getView().showTipNotification(ResManager.loadKDString("请输入正确的银行账号。",
											"IncomeApplyEditPlugin_17", "pmgt-pmct-formplugin"));
									if(bankAccountList.contains(oldValue)){
										this.getModel().setValue("bankaccount",oldValue,currentRowIndex);
										return;
									}
									this.getModel().setValue("bankaccount",null,currentRowIndex);
									this.getModel().setValue("bankname",null,currentRowIndex);
								}
				}else{
					this.getModel().setValue("bankaccount",null,currentRowIndex);
					this.getModel().setValue("accountname",null,currentRowIndex);
					this.getModel().setValue("bankname",null,currentRowIndex);
				}
		}
	}

	/**
	 * <h3>消息弹出框回调事件</h3>
	 * @param messageBoxClosedEvent
	 *            弹出框返回参数对象
	 *            
	 */
	@Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String message = messageBoxClosedEvent.getCallBackId();
        if (message.equals(CONFIRMCALLBACK_CONT_PRO_CHANGE)) {
        	// The current row of entryentity is taken as the row whose contpro changed.
        	int row = this.getModel().getEntryCurrentRowIndex("entryentity");
            // On Yes the row's contract is reloaded in full, and setAllAmount recomputes the row's
            // totals and fund plan amount for the new project. The split entry is then cleared and
            // rebuilt from that project's contract budgets.
            if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
            	DynamicObject period = (DynamicObject) this.getModel().getValue("period");
    			DynamicObject org = (DynamicObject)this.getModel().getValue("org");
    			DynamicObject contract = ((DynamicObject) this.getModel().getEntryRowEntity("entryentity", row)).getDynamicObject("entrycontract");
    			contract = BusinessDataServiceHelper.loadSingle(contract.getPkValue(), "pmct_incontract");
            	DynamicObject entryContPro = ((DynamicObject) this.getModel().getEntryRowEntity("entryentity", row)).getDynamicObject("contpro");
            	setAllAmount(org, period, contract, entryContPro, row);
            	this.getModel().deleteEntryData("inapplysplitentry");
            	setSplitEntryData(contract, entryContPro, row);
            } else {
            	// Any other answer writes the cached pk back in init mode. This way the contpro
            	// branch, and its confirm prompt, do not fire again for the restore.
            	String contPro = this.getPageCache().get(CONFIRMCALLBACK_CONT_PRO_CHANGE);
            	this.getModel().beginInit();
            	this.getModel().setValue("contpro", contPro == null ? null : Long.parseLong(contPro),row);
            	this.getModel().endInit();
            	this.getView().updateView("contpro",row);
            }
        }
    }
	
	/**
	 * @Description 预算项变化时，从合同预算执行表带出对应预算项的合同金额、结算金额、申请金额
	 * @param curIndex
	 */
	protected void budgetItemChange(int curIndex) {
		// 获取当前预算项
		DynamicObject budgetItem = (DynamicObject) this.getModel().getValue("budgetitem", curIndex);
		// 由预算项的预算金额带出合同预算执行表对应的值
		if (budgetItem != null) {
			// 获取当前合同的币别
			DynamicObjectCollection splitEntry = this.getModel().getEntryEntity("inapplysplitentry");
			// The parent of the split entry collection is taken as the owning contract row.
			// contcurrency and entrycontract are read from that row, not from the header.
			DynamicObject contract = (DynamicObject) splitEntry.getParent();
			DynamicObject contCurrency = contract.getDynamicObject("contcurrency");
			// 通过当前分录的合同找到预算执行表
			DynamicObject entryContract = contract.getDynamicObject("entrycontract");
			if(entryContract!=null) {
				// The budget execution record is matched on both the budget item and the row's
				// contract. When none exists, the three amounts are cleared rather than left over
				// from a previous item. A row without a contract changes nothing, not even the
				// currency.
				QFilter contractBudgetQFilter = new QFilter("budgetitem", "=", budgetItem.getPkValue())
						.and("contract", "=", entryContract.getPkValue());
				DynamicObject contractBudget = BusinessDataServiceHelper.loadSingle("pmbs_contractbudget",
						"contractauditamtex,settleauditamtex,payapplyauditamtex", new QFilter[] { contractBudgetQFilter });
				if(contractBudget!=null) {
				//合同金额，合同预算执行表对应值，合同金额
				this.getModel().setValue("contractamount", contractBudget.getBigDecimal("contractauditamtex"), curIndex);
				//累计结算金额，合同预算执行表对应值，结算金额
				this.getModel().setValue("settledamount",contractBudget.getBigDecimal("settleauditamtex"), curIndex);
				//累计申请金额，合同预算执行表对应值，累计申请金额
				this.getModel().setValue("appliedamount", contractBudget.getBigDecimal("payapplyauditamtex"), curIndex);
				}else {
					this.getModel().setValue("contractamount", null, curIndex);
					//累计结算金额，合同预算执行表对应值，结算金额
					this.getModel().setValue("settledamount",null, curIndex);
					//累计申请金额，合同预算执行表对应值，累计申请金额
					this.getModel().setValue("appliedamount", null, curIndex);
				}
				//币别
				this.getModel().setValue("incomecurrency", contCurrency, curIndex);
			}
		}
	}

	@Override
	public void registerListener(EventObject e) {
		// Makes this plugin the F7 select listener for invoice, budgetitem, entrycontract, contpro
		// and person. It also replaces the detail view of entrycontract, project and invoice with
		// their bill forms, adds the row-click listener and routes the bankaccount button to
		// click.
		super.registerListener(e);

		// 发票F7按业务单元过滤
		BasedataEdit invoice = (BasedataEdit) this.getControl("invoice");
		invoice.addBeforeF7SelectListener(this);

		BasedataEdit budgetItem = this.getView().getControl("budgetitem");
		if (budgetItem != null) {
			budgetItem.addBeforeF7SelectListener(this);
		}
		
		BasedataEdit contract = this.getView().getControl("entrycontract");
		if (contract != null) {
			contract.addBeforeF7SelectListener(this);
			contract.addBeforeF7ViewDetailListener(beforeF7ViewDetailEvent -> {
				// Cancelling the default detail event and showing the DetailBillUtils form opens
				// the pmct_incontract bill for the clicked pk instead.
				beforeF7ViewDetailEvent.setCancel(true);
				this.getView().showForm(DetailBillUtils.viewDetail("pmct_incontract", beforeF7ViewDetailEvent.getPkId()));
			});
		}

		BasedataEdit project = this.getView().getControl("project");
		project.addBeforeF7ViewDetailListener(beforeF7ViewDetailEvent -> {
			beforeF7ViewDetailEvent.setCancel(true);
			// The project detail opens through ProjectHelper's show parameter for the clicked pk.
			this.getView().showForm(ProjectHelper.getProjectDetailShowParameter(beforeF7ViewDetailEvent.getPkId()));
		});

		BasedataEdit invoiceNo = this.getControl("invoice");
		if (invoiceNo != null) {
			invoiceNo.addBeforeF7ViewDetailListener(beforeF7ViewDetailEvent -> {
				beforeF7ViewDetailEvent.setCancel(true);
				this.getView().showForm(DetailBillUtils.viewDetail("pmct_outinvoice", beforeF7ViewDetailEvent.getPkId()));
			});
		}

		// 主表分录行点击监听
		EntryGrid entryGrid = this.getView().getControl("entryentity");
		if (entryGrid != null) {
			entryGrid.addRowClickListener(this);
		}

		//分录项目F7按合同过滤
		BasedataEdit entryPro = (BasedataEdit) this.getView().getControl("contpro");
		entryPro.addBeforeF7SelectListener(this);

		//经办人F7按用户组织范围过滤
		BasedataEdit person = (BasedataEdit) this.getView().getControl("person");
		person.addBeforeF7SelectListener(this);
		//点击银行账号按钮,面板显示银行明细F7
		TextEdit bankAccount=(TextEdit)this.getView().getControl("bankaccount");
		bankAccount.addButtonClickListener(this);

	}
	//endregion

	//region 实现工具栏按钮点击前，will事件
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		// Runs before each toolbar operation and may cancel it. Several branches already do their
		// work here, such as opening pickers or deleting invoices, before the operation itself
		// runs.
		super.beforeDoOperation(args);
		FormOperate operate = (FormOperate)args.getSource();
		String key = operate.getOperateKey();
		if (StringUtils.equals(key, "newsubentry")) {
			// Invoices can be added only to a bill already stored in the database and still in
			// temp-save status. Exactly one contract row must be selected, and showInvoice then
			// opens the picker for that row.
			String billId = getModel().getDataEntity().getPkValue().toString();
			boolean exists = QueryServiceHelper.exists("pmct_incomeapply", billId);
			if (!exists || !StatusEnum.TEMPSAVE.getValue().equals(this.getModel().getValue("billstatus"))) {// 单据是否存在
				this.getView().showTipNotification(ResManager.loadKDString("单据不是暂存状态，请先保存单据。",
						"IncomeApplyEditPlugin_0", "pmgt-pmct-formplugin"));
				args.setCancel(true);
				return;
			}
			EntryGrid grid = this.getView().getControl("entryentity");
			int[] rows = grid.getEntryState().getSelectedRows();
			if (rows.length != 1){//只能选择一行
				this.getView().showTipNotification(ResManager.loadKDString("请选择一条合同请款信息记录。",
						"IncomeApplyEditPlugin_20", "pmgt-pmct-formplugin"));
				args.setCancel(true);
				return;
			}
			showInvoice("subentryentity");
		}else if ("deletesubentry".equals(key)) {
			// At least one invoice row must be selected. deleteInvoiceEntry then releases and
			// deletes those rows immediately, before the operation runs.
			EntryGrid subGrid = this.getControl("subentryentity");
			int[] selRows = subGrid.getEntryState().getSelectedRows();
			if (selRows.length == 0) {//至少选择一行
				this.getView().showTipNotification(ResManager.loadKDString("请选择一行进行操作。",
						"IncomeApplyEditPlugin_21", "pmgt-pmct-formplugin"));
				args.setCancel(true);
				return;
			}
			deleteInvoiceEntry();
		}else if("deleteentry".equals(key)){
			EntryGrid entryGrid = this.getControl("entryentity");
			int[] selRows = entryGrid.getEntryState().getSelectedRows();
			// Each selected contract row that has invoices gets them released first, so its
			// contract's invoice totals drop. afterDoOperation re-sums sumamount once the rows are
			// gone.
			for(int i = 0; i < selRows.length; i++){
				int index = selRows[i];
				DynamicObject entryObj = (DynamicObject) this.getModel().getEntryEntity("entryentity").get(index);
				DynamicObject contract = entryObj.getDynamicObject("entrycontract");
				DynamicObjectCollection subEntryCol = entryObj.getDynamicObjectCollection("subentryentity");
				if(!subEntryCol.isEmpty() && contract != null){
					unclaimSubEntry(contract, subEntryCol);
				}
			}
			this.getModel().deleteEntryData("subentryentity");
		} else if ("autofetch".equals(key)) {
			DynamicObject project = (DynamicObject) this.getModel().getValue("project");
			DynamicObject period = (DynamicObject) this.getModel().getValue("period");
			// Project and period are both required. doAutoFetch runs only when both are set, and
			// afterDoOperation then builds each row's split entry.
			if (project == null){
				this.getView().showTipNotification(ResManager.loadKDString("请选择项目。",
						"IncomeApplyEditPlugin_22", "pmgt-pmct-formplugin"));
				args.setCancel(true);
				return;
			} else if (period == null) {
				this.getView().showTipNotification(ResManager.loadKDString("请选择期间。",
						"IncomeApplyEditPlugin_23", "pmgt-pmct-formplugin"));
				args.setCancel(true);
			} else {
				doAutoFetch();
			}
		}else if("selectcontract".equals(key)){
			DynamicObject period = (DynamicObject) this.getModel().getValue("period");
			if (period == null) {
				this.getView().showTipNotification(ResManager.loadKDString("请选择期间。",
						"IncomeApplyEditPlugin_23", "pmgt-pmct-formplugin"));
				args.setCancel(true);
				return;
			}
			// The key is passed on so ContractSelectSupport can build the filter for this
			// operation.
			doSelectContract(key);
		} else if ("refresh".equals(key)) { // 审核区刷新按钮
			// Repeats afterBindData's panel rule after refilling the approval record. Here the
			// workflow check always runs, whatever the pk.
			ApprovalRecord record = this.getControl("approvalrecordap");
			DynamicObject dynamicObject =  this.getModel().getDataEntity();
			WorkflowUtils workflowUtils = new WorkflowUtils();
			workflowUtils.setWorkflow(dynamicObject, record);
			// 如果审核记录中存在审批意见，或者在审核流程中，打开意见面板。否则收起
			SplitContainer sContainer = this.getControl("splitcontainerap");
			boolean inProcess = WorkflowServiceHelper.inProcess(ObjectUtils.nullSafeToString(dynamicObject.getPkValue()));
			List<IApprovalRecordGroup> arData = record.getArData();
			if ((arData == null || arData.size() <= 0) && !inProcess) {
				sContainer.changeFlexStatus(SplitDirection.right, Boolean.TRUE);
			} else {
				sContainer.changeFlexStatus(SplitDirection.right, Boolean.FALSE);
			}
		}else if("newsplitentry".equals(key)){
			EntryGrid grid = this.getView().getControl("entryentity");
			int[] rows = grid.getEntryState().getSelectedRows();
			// Only the single-selection check happens here; adding the split line itself is left
			// to the operation.
			if (rows.length != 1){//只能选择一行
				this.getView().showTipNotification(ResManager.loadKDString("请选择一条合同请款信息记录。",
						"IncomeApplyEditPlugin_20", "pmgt-pmct-formplugin"));
				args.setCancel(true);
			}
		}else if("copy".equals(key)){
			// Marks this view's custom params so afterBindData reloads the approval record for the
			// copy.
			this.getView().getFormShowParameter().getCustomParams().put("businessKey","copy");
		}else if ("save".equals(key)||"submit".equals(key)||"unsubmit".equals(key)||"audit".equals(key)
				||"unaudit".equals(key)) {
			// Before these five operations each row's contract totals are refreshed. Names of
			// contracts whose totals changed are cached, but afterDoOperation reads and clears
			// that cache only for save, submit and audit.
			updataContractData();
		}else if (CAS_REC_PUSH_OP.equals(key) || INCOME_REGISTER_PUSH_OP.equals(key)) { //校验收款申请锁定金额
			DynamicObjectCollection entries = this.getModel().getEntryEntity("entryentity");
			for(DynamicObject entry : entries){
				 // For both push operations, a row whose locked gross already equals or exceeds
				 // its apply gross gets a tip naming its contract. The operation is not cancelled.
				 if(entry.getBigDecimal("entrylockamount").compareTo(entry.getBigDecimal("applyoftaxamount")) >= 0){
				 	this.getView().showTipNotification(String.format(ResManager.loadKDString("%s的“已锁定含税金额”将超出限额。",
							"IncomeApplyEditPlugin_26", "pmgt-pmct-formplugin"),entry.getDynamicObject("entrycontract").getString("billname")));
				 }
			}
		}
	}

    //保存、提交、审核等操作前检查合同累计相关金额是否有变，有变动时记录合同名称以便提醒更新请款单
	private void updataContractData() {
		DynamicObjectCollection contractInComeCollection =  this.getModel().getEntryEntity("entryentity");
		DynamicObject org = (DynamicObject) this.getModel().getValue("org");
		DynamicObject period = (DynamicObject) this.getModel().getValue("period");
		if(contractInComeCollection.size() > 0){
			String contractName  = "";
			for(DynamicObject contractInCome : contractInComeCollection){
				boolean  flag = false;
				DynamicObject contract = contractInCome.getDynamicObject("entrycontract");
				// Each row's contract is reloaded in full, so every row is expected to carry a
				// contract here.
				contract = BusinessDataServiceHelper.loadSingle(contract.getPkValue(), EntityMetadataCache.getDataEntityType("pmct_incontract"));
				DynamicObject entryPro = contractInCome.getDynamicObject("contpro");
				// 含税
				if(contractInCome.getBigDecimal("totaloftaxamount").compareTo(contract.getBigDecimal("totaloftaxamount")) != 0){
					contractInCome.set("totaloftaxamount",contract.getBigDecimal("totaloftaxamount"));
                    flag=true;
                }
				//多期间累计
				boolean multiPartSettlement = contract.getBoolean("multipartsettlement"); //是否分期结算
				String multiPayType = contract.getString("multipaytype"); //分摊模式
				BigDecimal totalSettleOfTaxAmount;
				BigDecimal totalRealOfTaxAmount;
				// Separate-pay multi-period contracts are summed by MultiSettleAmtService for the
				// org, the row's project, the contract and the period. All other contracts are
				// summed by InComeUtils for the contract and period.
				if (multiPartSettlement && StringUtils.equals(multiPayType, "separatepay")) { // 分期结算
					//1.计算合同内服务合计含税金额----结算金额
					MultiSettleAmtService multiSettleAmtService = new MultiSettleAmtService();
					totalSettleOfTaxAmount = multiSettleAmtService.getMultiSettleAmount(org, entryPro, contract, period, null);
					//2.计算实收金额
					totalRealOfTaxAmount = multiSettleAmtService.getMultiIncomeAmount(org, entryPro, contract, period);
				} else {
					InComeUtils inComeUtils = new InComeUtils();
					totalSettleOfTaxAmount = inComeUtils.totalsettleoftaxamount(contract, period, null); // 合同内服务合计含税金额
					totalRealOfTaxAmount = inComeUtils.totalrealoftaxamount(contract, period, null); // 实收含税
				}

				// 合同结算含税金额
				if(contractInCome.getBigDecimal("totalsettleoftaxamount").compareTo(totalSettleOfTaxAmount) != 0){
					contractInCome.set("totalsettleoftaxamount",totalSettleOfTaxAmount);
	                flag=true;
				}

				// 合同实收含税金额
				if(contractInCome.getBigDecimal("totalrealoftaxamount").compareTo(totalRealOfTaxAmount) != 0){
					contractInCome.set("totalrealoftaxamount",totalRealOfTaxAmount);
					flag=true;
				}
				// 合同未实收含税金额
				contractInCome.set("totalunreceiptamount",totalSettleOfTaxAmount.subtract(totalRealOfTaxAmount));
				//累计已开票含税
				BigDecimal totalInvoiceOfTaxAmount = contract.getBigDecimal("totalinvoiceoftaxamount");
				if(contractInCome.getBigDecimal("totalinvoiceoftaxamt").compareTo(totalInvoiceOfTaxAmount) != 0){
					contractInCome.set("totalinvoiceoftaxamt",totalInvoiceOfTaxAmount);
					flag=true;}
				contractInCome.set("totaluninvoicetaxamount",totalInvoiceOfTaxAmount.subtract(totalRealOfTaxAmount));
				if(flag){
					// Changed contracts are joined by commas in row order. A contract on several
					// rows can appear more than once.
					if(StringUtils.isNotEmpty(contractName)){
						contractName += "," + contract.getString("billname");
					}else{
						contractName = contract.getString("billname");
					}
				}
			}
			// The values were set on the row objects directly, not through setValue, so
			// updateEntryCache pushes them into the model.
			this.getModel().updateEntryCache(contractInComeCollection);
			if(StringUtils.isNotEmpty(contractName)){
				this.getView().getPageCache().put("contractName",contractName);
			}
		}

	}
	//endregion

	//region 实现单据分录行点击
	@Override
	public void entryRowClick(RowClickEvent evt) {
	}
	//endregion

	//region 合同 F7，发票F7选择后的操作

	private void doSelectContract(String key) {
		// Opens the pmct_contractf7 list with multi-select on. ContractSelectSupport limits it to
		// income contracts of the bill's org and header project, used and approved ones are shown,
		// and chosen rows come back to closedCallBack under pmct_incontract.
		DynamicObject org = (DynamicObject) this.getModel().getValue("org");
		DynamicObject project = (DynamicObject) this.getModel().getValue("project");
		ListShowParameter parameter = ShowFormHelper.createShowListForm("pmct_contractf7", true,2);
		parameter.setShowUsed(true);
		parameter.setShowApproved(true);
		long pkValue = Long.parseLong(org.getPkValue().toString());
		List<Long> orgs = new ArrayList<>();
		orgs.add(pkValue);
		ContractSelectSupport contractSelectSupport = new ContractSelectSupport();
		QFilter contractFilter=contractSelectSupport.getContractFilter(getView().getEntityId(),key, PayDirectionEnum.IN, orgs, project);
		parameter.getListFilterParameter() .getQFilters().add(contractFilter);
		//排除上级界面已选中合同
		DynamicObjectCollection contractInfoList = this.getModel().getEntryEntity("entryentity");
		// Contracts already on a row are gathered into a set, so duplicates collapse. The not in
		// filter is added only when at least one row has a contract.
		Set<Long> existContractIdSet = contractInfoList.stream()
				.filter(dyn -> dyn.getDynamicObject("entrycontract")!=null)
				.map(dyn -> Long.parseLong(dyn.getDynamicObject("entrycontract").getPkValue().toString()))
				.collect(Collectors.toSet());
		if (!existContractIdSet.isEmpty()) {
			QFilter contractExcludeFilter = new QFilter("id", "not in", existContractIdSet);
			parameter.getListFilterParameter().getQFilters().add(contractExcludeFilter);
		}
		CloseCallBack callBack = new CloseCallBack(this, "pmct_incontract");
		parameter.setCloseCallBack(callBack);
		this.getView().showForm(parameter);
	}
	
	private void doAutoFetch() {
		DynamicObject org = (DynamicObject) this.getModel().getValue("org");
		DynamicObject project = (DynamicObject) this.getModel().getValue("project");
		DynamicObject period = (DynamicObject) this.getModel().getValue("period"); 
		// A contract qualifies when it passes the ContractSelectSupport filter, is income
		// direction, has billstatus C, and was signed between the period's begin and end dates,
		// both ends inclusive.
		Date beginDate = (Date) period.getDate("begindate");
		Date endDate = period.getDate("enddate");
		QFilter payDirection = new QFilter("paydirection", "=", PayDirectionEnum.IN.getValue());
		QFilter status = new QFilter("billstatus", "=", "C");
		QFilter time = new QFilter("signdate", ">=", beginDate)
				.and(new QFilter("signdate", "<=", endDate));
		ContractSelectSupport contractSelectSupport = new ContractSelectSupport();
		QFilter contractFilter=contractSelectSupport.getContractFilter(getView().getEntityId(),null, PayDirectionEnum.IN, Collections.singletonList(org.getLong("id")), project);
		DynamicObject[] plans = BusinessDataServiceHelper.load("pmct_incontract","id",
				new QFilter[] { contractFilter, payDirection, status, time});
		// With no match the method returns before any row is touched.
		if (plans.length < 1) {
			this.getView().showTipNotification(ResManager.loadKDString("请添加该期间收入合同的收款计划。",
					"IncomeApplyEditPlugin_24", "pmgt-pmct-formplugin"));
			return;
		}
		List<Long> ids = new ArrayList<>(plans.length);
		for (DynamicObject d : plans) {
			Long contractId = Long.parseLong(d.get("id").toString());
			ids.add(contractId);
		}
		// Existing rows are dropped and sumamount zeroed only once at least one contract has
		// matched.
		this.getModel().deleteEntryData("entryentity");
		//本次申请金额合计含税
		this.getModel().setValue("sumamount", BigDecimal.ZERO);
		DynamicObject[] loads = BusinessDataServiceHelper.load(ids.toArray(),
	            EntityMetadataCache.getDataEntityType("pmct_incontract"));
		List<DynamicObjectCollection> totalEntries = new ArrayList<>();
		// One row is created for each pay plan line of each contract, so a contract with three
		// lines gives three rows with the same contract and totals but each line's paytype and
		// remarks. A contract with no plan lines adds no rows.
		for (DynamicObject inContract : loads) {
			DynamicObjectCollection entries = inContract.getDynamicObjectCollection("incontpayplanentry");
			if (entries.size() > 0) {
				totalEntries.add(entries);
			}
			for (DynamicObject entry : entries) {
				int rowIndex = this.getModel().createNewEntryRow("entryentity");
				this.getModel().setValue("entrycontract", inContract.getPkValue().toString(), rowIndex);
				this.getModel().setValue("paytype", entry.getString("paytype"), rowIndex);
				// contpro is written in init mode so the contpro branch's confirm prompt is not
				// raised for a new row.
				this.getModel().beginInit();
				this.getModel().setValue("contpro", project, rowIndex);
				this.getModel().endInit();
				this.getView().updateView("contpro",rowIndex);
				//根据合同与项目控制该分录的项目是否可编辑
				this.getView().setEnable(ContractHelper. getContractProjectEnable(project, inContract),rowIndex,"contpro");
				DynamicObject partA = inContract.getDynamicObject("parta");
				DynamicObject customer = BusinessDataServiceHelper.loadSingle(partA.getPkValue(), EntityMetadataCache.getDataEntityType("bd_customer"));
				DynamicObjectCollection bankCollection=customer.getDynamicObjectCollection("entry_bank");
				if(!bankCollection.isEmpty()){
					Iterator<DynamicObject>iterator=bankCollection.iterator();
					// The first bank line flagged as default supplies the bank name and account;
					// if none is flagged, both stay empty.
					R:while (iterator.hasNext()){
						DynamicObject bank=iterator.next();
						if(bank.getBoolean("isdefault_bank")){
							this.getModel().setValue("bankname", ((DynamicObject)bank.getDynamicObject("bank")).getString("name"),rowIndex);
							this.getModel().setValue("bankaccount",bank.getString("bankaccount"),rowIndex);
							break R;
						}
					}
				}
				// 总含税金额
				this.getModel().setValue("totaloftaxamount", inContract.get("totaloftaxamount"), rowIndex);
				// conttaxrate is the last tax rate for single-rate contracts (left empty when that
				// is null) and the stored average rate for multi-rate ones.
				if (!inContract.getBoolean("ismultirate")) {
					if (inContract.getDynamicObject("lsttaxrate") != null) {
						this.getModel().setValue("conttaxrate",
								inContract.getDynamicObject("lsttaxrate").getBigDecimal("taxrate"), rowIndex);
					}
				}else{
					this.getModel().setValue("conttaxrate",
							inContract.getBigDecimal("lstavgtaxrate"), rowIndex);
				}
				this.getModel().setValue("contcurrency", inContract.getDynamicObject("currency").getPkValue(), rowIndex);
				boolean multiPartSettlement = inContract.getBoolean("multipartsettlement"); //是否分期结算
				String multiPayType = inContract.getString("multipaytype"); //分摊模式

				BigDecimal totalSettleOfTaxAmount; //合同内服务合计含税金额
				BigDecimal totalRealOfTaxAmount; //实收含税合计

				// Separate-pay multi-period contracts get totals from MultiSettleAmtService for
				// the org and the header project, and three cells get the gray style. Other
				// contracts take the totals stored on the contract.
				if (multiPartSettlement && StringUtils.equals(multiPayType, "separatepay")) {
					//1.计算合同内服务合计含税金额----结算金额
					MultiSettleAmtService multiSettleAmtService = new MultiSettleAmtService();
					totalSettleOfTaxAmount = multiSettleAmtService.getMultiTotalSettleOfTaxAmt(org, project, inContract);
					//2.计算实收金额
					totalRealOfTaxAmount = multiSettleAmtService.getTotalRealOfTaxAmount(org, project, inContract);
					setCellColor("totaloftaxamount",rowIndex);
					setCellColor("totalinvoiceoftaxamt",rowIndex);
					setCellColor("totaluninvoicetaxamount",rowIndex);
				} else {
					totalSettleOfTaxAmount = inContract.getBigDecimal("totalsettleoftaxamount"); //合同内服务合计含税金额
					totalRealOfTaxAmount = inContract.getBigDecimal("totalrealoftaxamount"); //实收含税合计
				}

				// 合同结算含税金额
				this.getModel().setValue("totalsettleoftaxamount", totalSettleOfTaxAmount, rowIndex);
				// 实收含税
				this.getModel().setValue("totalrealoftaxamount", totalRealOfTaxAmount, rowIndex);
				// 未实收含税
				this.getModel().setValue("totalunreceiptamount", totalSettleOfTaxAmount.subtract(totalRealOfTaxAmount), rowIndex);

				BigDecimal totalInvoiceOfTaxAmount = inContract.getBigDecimal("totalinvoiceoftaxamount");
				//累计已开票含税
				this.getModel().setValue("totalinvoiceoftaxamt", totalInvoiceOfTaxAmount, rowIndex);
				// 累计未开票含税
				this.getModel().setValue("totaluninvoicetaxamount", totalInvoiceOfTaxAmount.subtract(totalRealOfTaxAmount), rowIndex);

				// 本期核算金额
				setPeriodFundPlan(period, inContract, rowIndex);
				//本次申请含税金额
				this.getModel().setValue("applyoftaxamount",this.getModel().getValue("amount", rowIndex),rowIndex);
				this.getModel().setValue("description",entry.getString("remarks"),rowIndex);
			}
		}
		// This check covers contracts that matched but had no plan lines. The rows and sumamount
		// were already cleared by then.
		if(totalEntries.size() < 1){
			this.getView().showTipNotification(ResManager.loadKDString("请添加该期间收入合同的收款计划。",
					"IncomeApplyEditPlugin_24", "pmgt-pmct-formplugin"));
			return;
		}
		// The model cache is updated before the grid total is read into sumamount.
		this.getModel().updateCache();
		EntryGrid entryGrid = this.getView().getControl("entryentity");
		BigDecimal sumAmount = entryGrid.getSum("applyoftaxamount");
		this.getModel().setValue("sumamount",sumAmount);
	}

	private void deleteInvoiceEntry() {
        //获取发票对应的合同
        int upCurIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
        DynamicObject rowEntity = this.getModel().getEntryRowEntity("entryentity", upCurIndex);
        DynamicObject contract = rowEntity.getDynamicObject("entrycontract");
        contract = BusinessDataServiceHelper.loadSingle(contract.getPkValue(), "pmct_incontract");
        BigDecimal invoiceTotalOfTaxAmount = contract.getBigDecimal("totalinvoiceoftaxamount");       // 发票累计含税
        BigDecimal invoiceTotalAmount = contract.getBigDecimal("totalinvoiceamount");                // 发票累计金额
        EntryGrid subGrid = this.getControl("subentryentity");
        int[] selRows = subGrid.getEntryState().getSelectedRows();
        DynamicObject[] invoiceArr = new DynamicObject[selRows.length];
        Object[] delPks = new Object[selRows.length];
        DynamicObjectCollection subEntryEntityCol =  this.getModel().getEntryEntity("subentryentity");
        // The selected indexes are walked from last to first, so with ascending selection the
        // lower indexes stay valid while rows are deleted.
        for (int i = selRows.length - 1; i >= 0; i--) {
            int rowIndex = selRows[i];
            DynamicObject invoice = (DynamicObject) this.getModel().getValue("invoice", rowIndex);
            invoice = BusinessDataServiceHelper.loadSingle(invoice.getPkValue(), "pmct_outinvoice",
            		"isClaimed,contract,project,connecttype,totaloftaxamount,totalamount");
            Boolean isUpdateInvoice = (Boolean) this.getModel().getValue("isupdateinvoice", rowIndex); // 判断当前发票是否被占用
            // Only invoices this bill claimed, with isupdateinvoice true, are released and
            // subtracted from the contract. Invoices already claimed when picked are only dropped
            // from the row. Example: invoiced 500 and released invoices of 100 and 50 leave 350.
            if (isUpdateInvoice) {
                invoice.set("isclaimed",Boolean.FALSE);
                invoice.set("contract",null);
                invoice.set("project",null);
                invoice.set("connecttype","null");
                invoiceTotalOfTaxAmount = invoiceTotalOfTaxAmount.subtract(invoice.getBigDecimal("totaloftaxamount"));
                invoiceTotalAmount = invoiceTotalAmount.subtract((BigDecimal) invoice.getBigDecimal("totalamount"));
            }
            invoiceArr[i] = invoice;
            delPks[i] = subEntryEntityCol.get(selRows[i]).getPkValue();
            this.getModel().deleteEntryRow("subentryentity",rowIndex);
        }
        // 更新合同累计开票含税金额与累计开票金额
        contract.set("totalinvoiceoftaxamount",invoiceTotalOfTaxAmount);
        contract.set("totalinvoiceamount",invoiceTotalAmount);
        SaveServiceHelper.update(contract);
        // 删除发票分录
        DynamicObjectType dt = new DynamicObject(EntityMetadataCache.getDataEntityType("pmct_incomeapply")).getDynamicObjectCollection("entryentity").getDynamicObjectType();
        DynamicObject entry = new DynamicObject(dt);
        DynamicObjectType subDt = entry.getDynamicObjectCollection("subentryentity").getDynamicObjectType();
        DeleteServiceHelper.delete(subDt,delPks);
        SaveServiceHelper.save(invoiceArr);
    }

	//设置本期核算金额
	private void setPeriodFundPlan(DynamicObject period, DynamicObject inContract, int rowIndex) {
		// Looks up the period's fund plan bill for the contract, the bill's org and the header
		// project. The line for this contract gives inperiodplanamt, and its pk goes into
		// fundplan, written without a row index.
		MonthlyFundPlanEditService monthlyFundPlanEditService = new MonthlyFundPlanEditService();
		BigDecimal amount = BigDecimal.ZERO;
		DynamicObject fundPlanBill = monthlyFundPlanEditService.getPeriodFundPlanAmount(period, inContract,
				(DynamicObject) this.getModel().getValue("org"),
				(DynamicObject) this.getModel().getValue("project"));
		if(fundPlanBill != null){
			DynamicObjectCollection entryEntity = fundPlanBill
					.getDynamicObjectCollection("incontractplanentity");
			DynamicObject targetEntry;
			targetEntry = entryEntity.stream().filter(it -> {
				return StringUtils.equals(inContract.getPkValue().toString(),
						it.getDynamicObject("incontract").getPkValue().toString());
			}).findFirst().orElse(null);
			if(targetEntry != null){
				amount = targetEntry.getBigDecimal("inperiodplanamt");
				this.getModel().setValue("fundplan",targetEntry.getPkValue());
			}
		}
		// With no plan bill or no matching line the amount is zero and fundplan keeps its earlier
		// value.
		this.getModel().setValue("amount", amount, rowIndex);
		this.getView().updateView("amount", rowIndex);
	}

	//取消分录中发票的认领，回减合同累计开票金额并删除发票分录
	private void unclaimSubEntry(DynamicObject contract, DynamicObjectCollection subEntryCol) {
		// The contract is reloaded so the subtraction starts from its stored totals, not from the
		// copy on the row.
		contract = BusinessDataServiceHelper.loadSingle(contract.getPkValue(), "pmct_incontract");
		BigDecimal invoiceTotalOfTaxAmount = contract.getBigDecimal("totalinvoiceoftaxamount");       // 发票累计含税
	    BigDecimal invoiceTotalAmount = contract.getBigDecimal("totalinvoiceamount");                // 发票累计金额
		DynamicObject[] invArr = new DynamicObject[subEntryCol.size()];
		Object[] delSubPks = new Object[subEntryCol.size()];
		// Every invoice in the collection is saved and every sub-entry row is deleted by pk, but
		// only rows flagged isupdateinvoice unclaim their invoice and reduce the totals. Example:
		// two rows, one flagged with gross 80: the totals drop by 80 and both rows are deleted.
		for(int i = 0; i < subEntryCol.size(); i++){
			DynamicObject subEntry = subEntryCol.get(i);
			DynamicObject invoice = subEntry.getDynamicObject("invoice");
			invoice = BusinessDataServiceHelper.loadSingle(invoice.getPkValue(), "pmct_outinvoice",
					"isClaimed,contract,project,connecttype,Totaloftaxamount,Totalamount");
			boolean isUpdateInvoice = subEntry.getBoolean("isupdateinvoice");
			if (isUpdateInvoice) {
				invoice.set("isclaimed",Boolean.FALSE);
				invoice.set("project",null);
				invoice.set("contract",null);
				invoice.set("connecttype","null");
				invoiceTotalOfTaxAmount = invoiceTotalOfTaxAmount.subtract(invoice.getBigDecimal("totaloftaxamount"));
				invoiceTotalAmount = invoiceTotalAmount.subtract((BigDecimal) invoice.getBigDecimal("totalamount"));
			}
			invArr[i] = invoice;
			delSubPks[i] = subEntry.getPkValue();
		}
		// 更新合同累计开票含税金额与累计开票金额
        contract.set("totalinvoiceoftaxamount",invoiceTotalOfTaxAmount);
        contract.set("totalinvoiceamount",invoiceTotalAmount);
        SaveServiceHelper.update(contract);
        // The row type comes from the first row, so the collection must be non-empty; both callers
        // check this.
        DeleteServiceHelper.delete(subEntryCol.get(0).getDataEntityType(),delSubPks);
		SaveServiceHelper.save(invArr);
	}
	
	//endregion

	//根据选择的合同拉取可选的发票
	private void showInvoice(String entryType){
		EntryGrid grid = this.getView().getControl("entryentity");
		int[] rows = grid.getEntryState().getSelectedRows();
		// Uses the first selected contract row; beforeDoOperation has already made sure exactly
		// one is selected.
		DynamicObject rowEntity = this.getModel().getEntryRowEntity("entryentity", rows[0]);
		DynamicObject entryContract =  rowEntity.getDynamicObject("entrycontract");
		String orgId = ((DynamicObject)this.getModel().getValue("org")).getString("id");
		QFilter orgFilter = new QFilter("org", "=", Long.parseLong(orgId));
		// Offered invoices are unclaimed ones, or ones already linked to this row's contract. They
		// must also have billstatus C, not be cancelled, belong to the bill's org and not already
		// be on the row.
		QFilter filter = new QFilter("isclaimed", "=", Boolean.FALSE);
		if (entryContract != null) {
			filter.or(new QFilter("contract", "=", Long.parseLong(entryContract.getPkValue().toString())));
		}
		filter.and(new QFilter("billstatus", "=", "C"));
		filter.and(new QFilter("invoicestatus", "!=", OutInvoiceStatusEnum.CANCEL_6.getValue()));
		DynamicObjectCollection subEntry = rowEntity.getDynamicObjectCollection("subentryentity");
		if (subEntry != null && subEntry.size() > 0) {
			Set<Long> selectInvoiceIds = subEntry.stream().map(entry -> Long.parseLong(entry.getDynamicObject("invoice").getPkValue().toString())).collect(Collectors.toSet());
			filter.and(new QFilter("id", "not in", selectInvoiceIds));
		}
		filter.and(orgFilter);
		ListShowParameter param = ShowFormHelper.createShowListForm("pmct_outinvoicef7", true);
		param.getListFilterParameter().setFilter(filter);
		param.setMultiSelect(true);
		// Selections return to closedCallBack under the entry key passed in, which routes them to
		// selectInvoiceBack.
		param.setCloseCallBack(new CloseCallBack(this, entryType));
		param.getOpenStyle().setShowType(ShowType.Modal);
		this.getView().showForm(param);
	}

	//region 工具栏按钮 did事件
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {

		super.afterDoOperation(afterDoOperationEventArgs);
		FormOperate operate = (FormOperate)afterDoOperationEventArgs.getSource();
		String key = operate.getOperateKey();
		if (StringUtils.equals(key, "deleteentry")) {//删除合同事件
			// After deleteentry, the header sumamount is re-summed from the remaining rows,
			// skipping null amounts; with no rows left it becomes zero.
			BigDecimal sumamount = BigDecimal.ZERO;
			DynamicObjectCollection dCollection = this.getModel().getEntryEntity("entryentity");
			for (DynamicObject dObject : dCollection) {
				BigDecimal entryBigDecimal = (BigDecimal) dObject.get("applyoftaxamount");
				if (null != entryBigDecimal) {
					sumamount = sumamount.add(entryBigDecimal);
				}

			}
			this.getModel().setValue("sumamount", sumamount);
			
		}else if(StringUtils.equals(key, "autofetch")) {
			// After autofetch, each row's contract is reloaded and its split entry rebuilt for the
			// header project; the split grid is refreshed once at the end.
			DynamicObject project = (DynamicObject) this.getModel().getValue("project");
			DynamicObjectCollection contractEntry = this.getModel().getEntryEntity("entryentity");
			for (int index = 0; index < contractEntry.size(); index++){
				DynamicObject entryContract = contractEntry.get(index).getDynamicObject("entrycontract");
				entryContract = BusinessDataServiceHelper.loadSingle(entryContract.getPkValue(), "pmct_incontract");
				setSplitEntryData(entryContract, project, index);
			}
			this.getView().updateView("inapplysplitentry");
		}else if(StringUtils.equals(key, "trackup")){	
			Object pkValue = getModel().getDataEntity().getPkValue();
			// BOTP tracking finds this bill's source bills. Only those of the
			// pmbs_contractcolitembook type open, in a new tab, with the bill's org passed as a
			// custom param. With no source bills only a tip is shown.
			Map<String, HashSet<Long>> sourceBills = BFTrackerServiceHelper.findSourceBills("pmct_incomeapply", new Long[]{(Long) pkValue});
			if (sourceBills.size() == 0) {
				this.getView().showTipNotification(ResManager.loadKDString("没有关联数据。",
						"IncomeApplyEditPlugin_7", "pmgt-pmct-formplugin"));
				return;
			}
			List<String> orgIds = new ArrayList<>(1);
			orgIds.add(getModel().getDataEntity().getDynamicObject("org").getString("id"));
			ListShowParameter listShowParameter = new ListShowParameter();
			//设置业务单元
			listShowParameter.setCustomParam("org",orgIds);
			//设置标题
			listShowParameter.setCaption(ResManager.loadKDString("合同收款条目-查看",
					"IncomeApplyEditPlugin_8", "pmgt-pmct-formplugin"));
			listShowParameter.setBillFormId("pmbs_contractcolitembook");
			listShowParameter.getListFilterParameter() .getQFilters().add(new QFilter("id", "in", sourceBills.get("pmbs_contractcolitembook")));
			listShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
			this.getView().showForm(listShowParameter);
		} else if ("save".equals(key) || "submit".equals(key) || "audit".equals(key)) {
			// The names cached by updataContractData are read and removed in one step, so the tip
			// shows once. The rows are refreshed because their totals were changed on the objects.
			String contractName = (String) this.getView().getPageCache().get("contractName");
			this.getView().getPageCache().remove("contractName");
			if(StringUtils.isNotEmpty(contractName)){
				this.getView().updateView("entryentity");
				this.getView().showTipNotification(String.format(ResManager.loadKDString("“合同请款信息”中合同“%s”的累计金额有变动，请注意调整“本次请款含税总金额”。",
						"IncomeApplyEditPlugin_25", "pmgt-pmct-formplugin"), contractName));
			}
		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent event) {
		super.closedCallBack(event);
		// Routes picker results by action id, to contracts, invoices for the selected row, or a
		// customer bank line. A null return does nothing.
		if( event.getActionId().equals("pmct_incontract") && event.getReturnData() != null){
			// 选择合同
			this.selectContractBack(event);
		}else if("subentryentity".equals(event.getActionId()) && event.getReturnData() != null){
			this.selectInvoiceBack(event);
		}else if("incomeaccountbank".equals(event.getActionId()) && event.getReturnData() != null){
			this.selectBankBack(event);
		}
	}

	private void selectBankBack(ClosedCallBackEvent event) {
		Object returnData = event.getReturnData();
		if(returnData!=null){
			ListSelectedRowCollection rowInfo=(ListSelectedRowCollection)returnData;
			// Only the first selected line is used. Its entry pk is loaded from the customer bank
			// entries.
			Object entryKey=rowInfo.getEntryPrimaryKeyValues()[0];
			DynamicObject bankRowObject=ShowBankUtils.loadBankInfo((Long)entryKey, "bd_customer");
			// The account is also kept in the page cache under bankaccountcache.
			this.getPageCache().put("bankaccountcache",bankRowObject.getString("bankaccount"));
			this.getModel().setValue("bankname",bankRowObject.getDynamicObject("bank").getString("name"));
			// These writes carry no row index. The bankaccount write runs the bankaccount branch
			// of propertyChanged, which checks the account against the row contract's customer and
			// fills accountname.
			this.getModel().setValue("bankaccount",bankRowObject.getString("bankaccount"));
			this.getModel().setValue("accountname",bankRowObject.getString("accountname"));
		}
	}

	//endregion

	//弹出F7面板过滤选择范围
	@Override
	public void beforeF7Select(BeforeF7SelectEvent event) {

		super.beforeF7Select(event);
		String propertyName = event.getProperty().getName();
		// The header org is read once for the invoice branch; the other branches do not use it.
		DynamicObject org = (DynamicObject) this.getModel().getValue("org");
		if (propertyName.equals("invoice")) {
			// 只能选择本单据所在业务单元的发票
			QFilter filter = new QFilter("org", "=", org.getPkValue());
			ListShowParameter parameter = (ListShowParameter) event.getFormShowParameter();
			parameter.getListFilterParameter().getQFilters().add(filter);
		} else if (StringUtils.equalsIgnoreCase("entrycontract", propertyName)) {
			ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
			// 按收入合同过滤
			ContractHelper.getContractByStatus("pmct_incomeapply", showParameter, PayDirectionEnum.IN.getValue());
		}else if(StringUtils.equalsIgnoreCase("budgetitem", propertyName)){
			beforeSelectBudgetitemFilter(event);
		}else if(StringUtils.equals(propertyName, ("contpro"))){
			// contpro choices are limited by ContractHelper for the row's contract. With no
			// contract on the row, the list is left unfiltered.
			DynamicObject contract = (DynamicObject) this.getModel().getValue("entrycontract",event.getRow());
			if(contract != null){
				ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
				showParameter.getListFilterParameter().setFilter(ContractHelper. getEntryProFilter
                        (this.getView().getFormShowParameter().getAppId(), this.getView().getEntityId(),contract));
			}
		}else if (propertyName.equals("person")) {
			ListShowParameter param = ((ListShowParameter) event.getFormShowParameter());
			// The person list uses F7 style 3 and is limited to the current user's org ranges for
			// the header project. projectId keeps its default when no project is set, and a null
			// filter adds no limit.
			param.setF7Style(3);
			long currUserId =RequestContext.get().getCurrUserId();
			List<QFilter> qFilterList = param.getListFilterParameter() .getQFilters();
			long projectId=0L;
			Object projectObj = this.getModel().getValue("project");
			if(projectObj!=null){
				   DynamicObject project=((DynamicObject) projectObj);
				   projectId = Long.parseLong(project.getPkValue().toString());  
			}
			QFilter qFilter = UserOrgRangeHelper.loadUserOrgRanges(currUserId,projectId);
			if (qFilter != null) {
				qFilterList.add(qFilter);
			}
		}
	}
	
	/**
	 * 银行账号按钮点击事件，弹出客户银行信息F7
	 */
	@Override
	public void click(EventObject evt) {
        super.click(evt);
        Control c = (Control) evt.getSource();
        // The control key is compared in lower case; only the bankaccount button acts.
        String key = c.getKey().toLowerCase();
		if (key.equals("bankaccount")) {
			showBankInfoF7();
		}
    }

	private void showBankInfoF7() {
		// Uses party A of the current row's contract, read from the row without reloading.
		int currentRowIndex=this.getModel().getEntryCurrentRowIndex("entryentity");
		DynamicObject contract=(DynamicObject)this.getModel().getValue("entrycontract",currentRowIndex);
		DynamicObject customer=contract.getDynamicObject("parta");
		if(Objects.isNull(customer)){
			return;
		}
		boolean hasDefaultBankInfo =ShowBankUtils.hasDefaultBankInfo(customer);
		// Customers without default bank info get a tip. Otherwise their bank list opens and
		// returns under incomeaccountbank.
		if(!hasDefaultBankInfo){
			this.getView().showTipNotification(ResManager.loadKDString("请维护对应客户的银行信息。",
					"IncomeApplyEditPlugin_16", "pmgt-pmct-formplugin"));
			return;
		}
		ListShowParameter lsp = ShowBankUtils.getBankInfoShowParameter (customer.getPkValue(),"bd_customer");
		CloseCallBack closeCallBack =new CloseCallBack(this, "incomeaccountbank");
		lsp.setCloseCallBack(closeCallBack);
		this.getView().showForm(lsp);
		
	}

	//选择合同后新增分录，带出金额、银行信息，并拉取合同预算执行数据到分摊页签
	private void selectContractBack(ClosedCallBackEvent event) {

		ListSelectedRowCollection rows = (ListSelectedRowCollection) event.getReturnData();
		List<Object> selectedIds = new ArrayList<>();
		for (ListSelectedRow row : rows) {
			selectedIds.add(row.getPrimaryKeyValue());
		}
		DynamicObject period = (DynamicObject) this.getModel().getValue("period");
		DynamicObject org = (DynamicObject) this.getModel().getValue("org");
		DynamicObject project = (DynamicObject) this.getModel().getValue("project");
		for (Object pk : selectedIds) {
			// One row is added for each chosen contract. The contract pk is written first, then
			// the contract is loaded in full for the other fields.
			int row = this.getModel().createNewEntryRow("entryentity");
			this.getModel().setValue("entrycontract", pk, row);
			DynamicObject contract = BusinessDataServiceHelper.loadSingle(pk, "pmct_incontract");
			// 币别
			this.getModel().setValue("contcurrency", contract.getDynamicObject("currency").getPkValue(), row);
			// The row's project is chosen by ContractHelper from the header project and the
			// contract. It is written in init mode so no confirm prompt appears.
			DynamicObject entryContPro = ContractHelper.getContractProject(this.getView().getFormShowParameter().getAppId(),
					this.getView().getEntityId(),project,contract);
			this.getModel().beginInit();
			this.getModel().setValue("contpro", entryContPro, row);
			this.getModel().endInit();
			this.getView().updateView("contpro",row);
			//根据合同与项目控制该分录的项目是否可编辑
			this.getView().setEnable(ContractHelper. getContractProjectEnable(project, contract),row,"contpro");
			this.getModel().setValue("totaloftaxamount", contract.get("totaloftaxamount"), row);
			// The row tax rate is filled only for single-rate contracts that have a last tax rate;
			// multi-rate ones leave it empty.
			if (!contract.getBoolean("ismultirate") && contract.getDynamicObject("lsttaxrate") != null) {
				this.getModel().setValue("taxrate", contract.getDynamicObject("lsttaxrate"), row);
			}
			// setAllAmount also starts the apply gross at the unreceived amount, which runs the
			// applyoftaxamount branch for the new row.
			setAllAmount(org, period, contract, entryContPro, row);
			DynamicObject partA = contract.getDynamicObject("parta");
			DynamicObject customer = BusinessDataServiceHelper.loadSingle(partA.getPkValue(), EntityMetadataCache.getDataEntityType("bd_customer"));
			DynamicObjectCollection blankCollection=customer.getDynamicObjectCollection("entry_bank");
			if(blankCollection.size()>0){
				Iterator<DynamicObject>iterator=blankCollection.iterator();
				// The first bank line flagged as default supplies the bank name and account.
				R:while (iterator.hasNext()){
					DynamicObject blank=iterator.next();
					if(blank.getBoolean("isdefault_bank")){
						this.getModel().setValue("bankname", ((DynamicObject)blank.getDynamicObject("bank")).getString("name"),row);
						this.getModel().setValue("bankaccount",blank.getString("bankaccount"),row);
						break R;
					}
				}
			}
			// The split entry is built for the row's own project, not the header project.
			setSplitEntryData(contract, entryContPro, row);
		}
	}

	private void setAllAmount (DynamicObject org, DynamicObject period, DynamicObject contract, DynamicObject entryContPro
			, int row) {
		// Fills one row's totals for a contract and row project. Settled and received gross are
		// split between the same services as updataContractData, unreceived = settled − received,
		// and the apply gross starts at that unreceived amount. Example: settled 200 and received
		// 30 give apply 170.
		boolean multiPartSettlement = contract.getBoolean("multipartsettlement"); //是否分期结算
		String multiPayType = contract.getString("multipaytype"); //分摊模式
		BigDecimal totalSettleOfTaxAmount;
		BigDecimal totalRealOfTaxAmount;
		if (multiPartSettlement && StringUtils.equals(multiPayType, "separatepay")) {
			//1.计算合同内服务合计含税金额
			MultiSettleAmtService multiSettleAmtService = new MultiSettleAmtService();
			totalSettleOfTaxAmount = multiSettleAmtService.getMultiSettleAmount(org, entryContPro, contract, period, null);
			//2.计算实收金额
			totalRealOfTaxAmount = multiSettleAmtService.getMultiIncomeAmount(org, entryContPro, contract, period);
			setCellColor("totaloftaxamount",row);
			setCellColor("totalinvoiceoftaxamt",row);
			setCellColor("totaluninvoicetaxamount",row);
		} else {
			InComeUtils inComeUtils = new InComeUtils();
			totalSettleOfTaxAmount = inComeUtils.totalsettleoftaxamount(contract, period, null);
			totalRealOfTaxAmount = inComeUtils.totalrealoftaxamount(contract, period, null);
		}
		this.getModel().setValue("totalsettleoftaxamount", totalSettleOfTaxAmount, row);
		this.getModel().setValue("totalrealoftaxamount", totalRealOfTaxAmount, row);
		this.getModel().setValue("totalunreceiptamount", totalSettleOfTaxAmount.subtract(totalRealOfTaxAmount), row);
		// This write is outside init mode, so the applyoftaxamount branch derives net, tax, rate
		// and sumamount from it.
		this.getModel().setValue("applyoftaxamount", totalSettleOfTaxAmount.subtract(totalRealOfTaxAmount), row);
		//设置本期核算金额
		MonthlyFundPlanEditService monthlyFundPlanEditService = new MonthlyFundPlanEditService();
		BigDecimal amount = BigDecimal.ZERO;
		// Same fund plan lookup as setPeriodFundPlan, but keyed by the row's project instead of
		// the header project. The amount defaults to zero when no matching line exists.
		DynamicObject fundPlanBill = monthlyFundPlanEditService.getPeriodFundPlanAmount(period, contract, org, entryContPro);
		if(fundPlanBill != null){
			DynamicObjectCollection entryEntity = fundPlanBill
					.getDynamicObjectCollection("incontractplanentity");
			DynamicObject targetEntry;
			targetEntry = entryEntity.stream().filter(entry -> {
				return StringUtils.equals(contract.getPkValue().toString(),
						entry.getDynamicObject("incontract").getPkValue().toString());
			}).findFirst().orElse(null);
			if(targetEntry != null){
				amount = targetEntry.getBigDecimal("inperiodplanamt");
				this.getModel().setValue("fundplan",targetEntry.getPkValue());
			}
		}
		this.getModel().setValue("amount",amount,row);
		// “累计未开票含税金额”发票累计未开金额
		if (!contract.getBoolean("ismulticontract")) {
			this.getModel().setValue("totaluninvoicetaxamount",
					contract.getBigDecimal("totalinvoiceoftaxamount").subtract(totalRealOfTaxAmount), row);
			this.getModel().setValue("totalinvoiceoftaxamt",
					contract.getBigDecimal("totalinvoiceoftaxamount"), row);
		} else {
			QFilter filter = new QFilter("contract", "=", contract.getPkValue());
			filter.and(new QFilter("billstatus", "=", "C"));
			filter.and(new QFilter("isclaimed", "=", Boolean.TRUE));
			DynamicObject[] invoices = BusinessDataServiceHelper.load("pmct_outinvoice", "contract,contpartb,totaloftaxamount",
					new QFilter[]{filter});
			BigDecimal invoiceOfTaxAmount = BigDecimal.ZERO;
			if (invoices.length > 0) {
				for (DynamicObject inVo : invoices) {
					invoiceOfTaxAmount = invoiceOfTaxAmount.add(inVo.getBigDecimal("totaloftaxamount"));
				}
			}
			this.getModel().setValue("totaluninvoicetaxamount",
					invoiceOfTaxAmount.subtract(totalRealOfTaxAmount), row);
			this.getModel().setValue("totalinvoiceoftaxamt",
					invoiceOfTaxAmount, row);
		}
	}

	private void selectInvoiceBack(ClosedCallBackEvent event) {
        ListSelectedRowCollection rows = (ListSelectedRowCollection) event.getReturnData();
        DynamicObject[] invArr = new DynamicObject[rows.size()];
        int index = 0;
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        DynamicObjectCollection entryColl = dataEntity.getDynamicObjectCollection("entryentity");
        EntryGrid entryGrid = this.getView().getControl("entryentity");
        // Invoices join the sub-entry of the grid's first selected row.
        int entrySelectedRow = entryGrid.getSelectRows()[0];
        DynamicObject selectedEntryObj = entryColl.get(entrySelectedRow);
        DynamicObject contract = selectedEntryObj.getDynamicObject("entrycontract");
        contract = BusinessDataServiceHelper.loadSingle(contract.getPkValue(), "pmct_incontract");
        BigDecimal invoiceTotalOfTaxAmount = contract.getBigDecimal("totalinvoiceoftaxamount");       // 发票累计含税
        BigDecimal invoiceTotalAmount = contract.getBigDecimal("totalinvoiceamount");                // 发票累计金额
        DynamicObjectCollection subEntryColl = selectedEntryObj.getDynamicObjectCollection("subentryentity");

        DynamicObject project = (DynamicObject) this.getModel().getValue("project");
        for(ListSelectedRow row:rows){
        	this.getView().setEnable(ContractHelper.getContractProjectEnable(project, contract), entrySelectedRow, "contpro");
            Object invoicePk=row.getPrimaryKeyValue().toString();
            DynamicObject entryObj = subEntryColl.addNew();
            //F7选择的对象
            entryObj.set("invoice",BusinessDataServiceHelper.loadSingle(invoicePk, "pmct_outinvoicef7"));
            DynamicObject invoice = BusinessDataServiceHelper.loadSingle(invoicePk,"pmct_outinvoice", "isClaimed,contract,project,connecttype,currency,totalamount,totaltax,totaloftaxamount");
            DynamicObject currency = invoice.getDynamicObject("currency");
            //币别
            if ((currency != null)) {
                entryObj.set("invoicecurrency", currency);
            }
            // 发票金额
            entryObj.set("invoiceamount", invoice.getBigDecimal("totalamount"));
            // 发票税额
            entryObj.set("invoicetax", invoice.getBigDecimal("totaltax"));
            // 发票含税金额
            entryObj.set("oftaxinvoiceamount", invoice.getBigDecimal("totaloftaxamount"));
            // An unclaimed invoice is claimed for this row's contract and that contract's project,
            // flagged isupdateinvoice, and adds its totals to the contract's. An already claimed
            // invoice is only listed, flagged false. Example: invoiced 500 plus a new invoice of
            // 120 gives 620.
            if (!invoice.getBoolean("isclaimed")) {
                entryObj.set("isupdateinvoice",true);
                invoice.set("isclaimed",Boolean.TRUE);
                //获取发票对应的合同
                int upCurIndex = entrySelectedRow;
                DynamicObject upContract = (DynamicObject) this.getModel().getValue("entrycontract", upCurIndex);
                invoice.set("contract",upContract);
                invoice.set("project",upContract.getDynamicObject("project"));
                invoice.set("connecttype","contract");
                invoiceTotalOfTaxAmount = invoiceTotalOfTaxAmount.add(invoice.getBigDecimal("totaloftaxamount"));
                invoiceTotalAmount = invoiceTotalAmount.add((BigDecimal) invoice.getBigDecimal("totalamount"));
            }else {

                entryObj.set("isupdateinvoice",false);

            }
            invArr[index++] = invoice;
        }
         //更新合同累计开票含税金额与累计开票金额
        contract.set("totalinvoiceoftaxamount",invoiceTotalOfTaxAmount);
        contract.set("totalinvoiceamount",invoiceTotalAmount);
        // The contract and the invoices are stored first. The bill's own save then runs so the new
        // sub-entry rows are stored too.
        SaveServiceHelper.update(contract);
        //更改发票状态
        SaveServiceHelper.save(invArr);
        this.getView().invokeOperation(OperationEnum.SAVE.getValue());
        this.getView().updateView("subentryentity");
    }
	
	/**
	 * 预算项F7只显示分录相关项目下的末级收入预算项
	 * @param event
	 * */
	protected void beforeSelectBudgetitemFilter(BeforeF7SelectEvent event) {
		// The owning row is the parent of the split entry collection. Its project is used when
		// set; otherwise a multi-period contract uses ContractHelper's shared projects and any
		// other contract uses its own project. Either empty case cancels the picker with a tip.
		DynamicObject entryRowEntity = (DynamicObject) this.getModel()
				.getEntryEntity("inapplysplitentry").getParent();
		DynamicObject entryContPro = entryRowEntity.getDynamicObject("contpro");
		Set<Object> proIdSet = null;
		if (entryContPro != null) {
			proIdSet = new HashSet<>(1);
			proIdSet.add(entryContPro.getPkValue());
		} else {
			DynamicObject entryContract = entryRowEntity.getDynamicObject("entrycontract");
			entryContract = BusinessDataServiceHelper.loadSingle(entryContract.getPkValue(), "pmct_incontract");
			boolean multipartSettlement = entryContract.getBoolean("multipartsettlement");
			if(multipartSettlement) {
				proIdSet = ContractHelper.getSharePermPros(this.getView(), entryContract);
				if(proIdSet == null || proIdSet.isEmpty()) {
					this.getView().showTipNotification(ResManager.loadKDString("没有项目预算项，无法新增。",
							"IncomeApplyEditPlugin_12", "pmgt-pmct-formplugin"));
					event.setCancel(Boolean.TRUE);
					return;
				}
			}else {
				DynamicObject contProject = entryContract.getDynamicObject("project");
				if(contProject == null) {
					this.getView().showTipNotification(ResManager.loadKDString("没有项目预算项，无法新增。",
							"IncomeApplyEditPlugin_12", "pmgt-pmct-formplugin"));
					event.setCancel(Boolean.TRUE);
					return;
				}
				proIdSet = new HashSet<Object>(1);
				proIdSet.add(contProject.getPkValue());
			}
		}
		//筛选项目下的预算
		List<QFilter> qFilters = new ArrayList<QFilter>();
		qFilters.add(new QFilter("project", "in", proIdSet));
		// Budget items of the chosen projects are loaded with only their parent field.
		DynamicObject[] budgetItems = BusinessDataServiceHelper.load("pmas_projectbudget",
				"parent", qFilters.toArray(new QFilter[0]));
		//筛选出所有的末级预算项
		List<Object> ids = Arrays.stream(budgetItems).filter(budgetItem -> {
			QFilter parentFilter = new QFilter("parent", "=",  budgetItem.getLong("id"));
			DynamicObject[] children = BusinessDataServiceHelper.load("pmas_projectbudget",
					StringUtils.EMPTY, new QFilter[] { parentFilter });
			if(children == null || children.length == 0) {
				return true;
			}
			return false;
		}).map(DataEntityBase::getPkValue).collect(Collectors.toList());
		QFilter filter = new QFilter("id", "in", ids);
		// Only leaf items with sourcetype IN are offered.
		filter.and(new QFilter("sourcetype", "=", "IN"));
		ListShowParameter parameter = (ListShowParameter) event.getFormShowParameter();
		parameter.getListFilterParameter().getQFilters().add(filter);
	}
	
	private void setCellColor(String fieldKey,int row) {
		// Sends a single gray-back, black-fore style for one cell of the entry grid.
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

	protected void setBudgetItemEnable() {
	}

	private void setSplitEntryData(DynamicObject contract,DynamicObject project, int row) {
        // Budget performance records are filtered by contract, and by project through the budget
        // item: the given project, else a multi-period contract's shared projects, else the
        // contract's own project. When none applies, the contract alone filters.
        QFilter filter = new QFilter("contract", "=", contract.getPkValue());
        if (project != null) {
        	filter.and(new QFilter("budgetitem.project", "=", project.getPkValue()));
        } else {
        	boolean multiPartSettlement = contract.getBoolean("multipartsettlement"); //是否分期结算
    		if (multiPartSettlement) {
        		Set<Object> proIdSet = ContractHelper.getSharePermPros(this.getView(), contract);
        		if (proIdSet != null && !proIdSet.isEmpty()) {
        			filter.and("budgetitem.project", "in", proIdSet);
        		}
        	} else {
        		DynamicObject contPro = contract.getDynamicObject("project");
        		if(contPro != null) {
        			filter.and("budgetitem.project", "=", contPro.getPkValue());
        		}
        	}
        }
        DynamicObject contractCurrency = contract.getDynamicObject("currency");
        DynamicObject[] contractBudgets = BusinessDataServiceHelper.load("pmbs_incontractbudgetperf",
                "id", new QFilter[]{filter});
        // The row's split collection is taken from the data object and cleared, so lines are
        // replaced, not appended.
        DynamicObjectCollection payApplySplitEntry = ((DynamicObject)this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity").get(row)).getDynamicObjectCollection("inapplysplitentry");
        payApplySplitEntry.clear();
        for(int i = 0; i < contractBudgets.length; i++) {
       	 	DynamicObject contractBudget = contractBudgets[i];
       	 	// Each found id is reloaded as a pmbs_contractbudget record. Its budget item and three
       	 	// audited amounts fill a new line numbered from 1 in the contract's currency.
       	 	contractBudget = BusinessDataServiceHelper.loadSingle(contractBudget.getPkValue(),
       	 			"pmbs_contractbudget");
       	 	DynamicObject payApply = payApplySplitEntry.addNew();
       	 	payApply.set("seq", i + 1);
       	 	payApply.set("budgetitem", contractBudget.getDynamicObject("budgetitem"));
       	 	payApply.set("contractamount", contractBudget.getBigDecimal("contractauditamtex"));
       	 	payApply.set("settledamount", contractBudget.getBigDecimal("settleauditamtex"));
       	 	payApply.set("appliedamount", contractBudget.getBigDecimal("payapplyauditamtex"));
       	 	payApply.set("incomecurrency", contractCurrency);
        }
        this.getView().updateView("inapplysplitentry");
	}
}
