/*
 * Drives the editor for an incoming contract settlement bill, on top of the shared settlement edit
 * base class, and all of its state lives in the form's data model. registerListener hooks the
 * budget, project and contract lookups, and beforeF7Select then narrows those lookup lists by the
 * header project, org and settlement mode. Picking a contract runs onChangeContract, which
 * rebuilds the item entry from fixed pay items and rebuilds the listing groups. Changing the
 * period refills claim-sourced item rows. Edits on a listing row run propertyChanged, which
 * recomputes quantity, amount and tax and then rolls them up to the groups and the header.
 */
package kd.pmgt.pmct.formplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.pmgt.pmbs.business.helper.ContractHelper;
import kd.pmgt.pmbs.business.helper.ProjectHelper;
import kd.pmgt.pmbs.business.utils.ContractTypeUtils;
import kd.pmgt.pmbs.common.enums.PayDirectionEnum;
import kd.pmgt.pmbs.common.utils.DetailBillUtils;
import kd.pmgt.pmbs.common.utils.EcPeriodUtils;
import kd.pmgt.pmct.business.helper.ContractSettleHelper;
import kd.pmgt.pmct.business.service.ProjectBudgetItemService;
import kd.pmgt.pmct.common.enums.ComputeSourceEnum;
import kd.pmgt.pmct.common.enums.PayItemTypeEnum;

/**
 * 合同收款结算编辑界面
 */
public class InContractSettleEditUI extends AbstractContractSettleEditUI {

	/**
	 * 注册各类监听
	 */
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// The three budget lookups are null-checked, so a layout without some of them still opens.
		// Any that exist route their lookup through beforeF7Select below.
		BasedataEdit outBudget = (BasedataEdit) getControl("outbudget");
		if (outBudget != null) {
			outBudget.addBeforeF7SelectListener(this);
		}
		BasedataEdit payBudgetItem = (BasedataEdit) getView().getControl("paybudgetitem");
		if (payBudgetItem != null) {
			payBudgetItem.addBeforeF7SelectListener(this);
		}
		BasedataEdit detailBudgetItem = (BasedataEdit) getView().getControl("detailbudgetitem");
		if (detailBudgetItem != null) {
			detailBudgetItem.addBeforeF7SelectListener(this);
		}
		// Project and contract are used without a null check, so the layout must contain both.
		// Viewing either one's detail cancels the default view and opens a dedicated detail form
		// instead.
		BasedataEdit project = this.getView().getControl("project");
		project.addBeforeF7ViewDetailListener(beforeF7ViewDetailEvent -> {
			beforeF7ViewDetailEvent.setCancel(true);
			getView().showForm(ProjectHelper.getProjectDetailShowParameter(beforeF7ViewDetailEvent.getPkId()));
		});
		BasedataEdit contract = this.getView().getControl("contract");
		contract.addBeforeF7ViewDetailListener(beforeF7ViewDetailEvent -> {
			beforeF7ViewDetailEvent.setCancel(true);
			getView().showForm(DetailBillUtils.viewDetail("pmct_incontract", beforeF7ViewDetailEvent.getPkId()));
		});
	}

	/**
	 * 新建时设置默认期间
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// With no current period, period and dates keep whatever defaults the base class set.
		DynamicObject period = EcPeriodUtils.getCurrentPeriod();
		if (period != null) {
			this.getModel().setValue("period", period.getPkValue());
			this.getModel().setValue("begindate", period.getDate("begindate"));
			this.getModel().setValue("enddate", period.getDate("enddate"));
		}
	}

	@Override
	public void entryRowClick(RowClickEvent evt) {
		super.entryRowClick(evt);
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs e) {
		super.afterDoOperation(e);
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
	}

	/**
	 * 基础控件查询设置默认条件
	 */
	@Override
	public void beforeF7Select(BeforeF7SelectEvent event) {
		// The base class filters first, and the cases below only add to or rewrite its list
		// parameters.
		super.beforeF7Select(event);
		String key = event.getProperty().getName();
		// All three budget fields share one filter, built from the header project's budget items
		// for the incoming pay direction. Without a project the lookup is cancelled with a tip. A
		// null filter from the service opens the list without this filter and leaves multi-select
		// unchanged.
		if ("outbudget".equals(key) || "paybudgetitem".equals(key) || "detailbudgetitem".equals(key)) {
			DynamicObject project = (DynamicObject) this.getModel().getValue("project");
			if (project == null) {
				this.getView().showTipNotification(
						ResManager.loadKDString("单据头项目字段为空。", "InContractSettleEditUI_3", "pmgt-pmct-formplugin"));
				event.setCancel(true);
				return;
			}
			ProjectBudgetItemService projectBudgetItemService = new ProjectBudgetItemService();
			QFilter idFilter = projectBudgetItemService.getBudgetItemFilterByProject(project, PayDirectionEnum.IN.getValue());
			if(idFilter==null){
				return;
			}
			ListShowParameter parameter = (ListShowParameter) event.getFormShowParameter();
			parameter.setMultiSelect(false);
			parameter.getListFilterParameter().getQFilters().add(idFilter);
		}
		if (StringUtils.equalsIgnoreCase("contract", key)) {
			ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
			List<QFilter> qFilters = showParameter.getListFilterParameter().getQFilters();
			Boolean isMultiContract = (Boolean)this.getModel().getValue("ismulticontract");
			// The contract list is reshaped only when it already carries more than one filter. The
			// loop keeps the last filter whose property starts with "id", uses "in" and has a
			// value, and reuses that filter's value as the id list.
			if (qFilters.size() > 1) {
				List<Long> contractIds = new ArrayList<>(16);
				QFilter contractQFilter = null;
				for (QFilter qFilter : qFilters) {
					if (qFilter.getProperty().startsWith("id") && qFilter.getCP().equals("in")
							&& qFilter.getValue() != null) {
						contractQFilter = qFilter;
						contractIds = (List<Long>) qFilter.getValue();
					}
				}
				// In a multi-contract settlement the collected ids are discarded. They are
				// replaced by contracts that allow multi-part settlement for the header project
				// and org, and either of these may be null when passed.
				if (isMultiContract) {
					contractIds.clear();
					DynamicObject org = (DynamicObject) this.getModel().getValue("org");
					DynamicObject project = (DynamicObject) this.getModel().getValue("project");
					Long orgpk = org != null ? Long.parseLong(org.getPkValue().toString()) : null;
					Long propk = project != null ? Long.parseLong(project.getPkValue().toString()) : null;
					DynamicObject[] shareContracts = ContractHelper.getContractByMultiPartSettle(propk, orgpk);
					if (shareContracts != null && shareContracts.length > 0) {
						for (DynamicObject shareContract : shareContracts) {
							contractIds.add(Long.parseLong(shareContract.getPkValue().toString()));
						}
					}
					// An empty result becomes the single id 0, so the id filter built below never
					// has an empty list.
					if(contractIds.size() == 0){
						contractIds.add(0l);
					}

				}else{
					// In a single-contract settlement the known ids are reloaded to find which are
					// not multi-part. Those are appended, so an id can appear twice in the list,
					// and the list also gets a multipartsettlement = false filter.
					QFilter contractIdsFilter = new QFilter("id", "in", contractIds);
					List<Long> nonMultipartContractIds = Arrays.stream(BusinessDataServiceHelper.load("pmct_contracttpl",
									"multipartsettlement", new QFilter[]{contractIdsFilter}))
							.filter(contract -> !contract.getBoolean("multipartsettlement")).map(it -> it.getLong("id"))
							.collect(Collectors.toList());
					contractIds.addAll(nonMultipartContractIds);
					showParameter.getListFilterParameter().getQFilters()
							.add(new QFilter("multipartsettlement", "=", false));
				}
				// With no existing id filter, the whole filter list is replaced by this one id
				// filter, including the flag filter just added. Otherwise the new id list is ANDed
				// into the found filter.
				if (contractQFilter == null && contractIds.size() > 0) {
					contractQFilter = new QFilter("id", "in", contractIds);
					showParameter.getListFilterParameter().setQFilters(Collections.singletonList(contractQFilter));
				} else if (contractQFilter != null) {
					contractQFilter.and(new QFilter("id", "in", contractIds));
				}

			}
			// Status filtering runs for every contract lookup, whatever the number of filters.
			ContractHelper.getContractByStatus("pmct_incontract_settle", showParameter,
					PayDirectionEnum.IN.getValue());
		}
	}

	/**
	 * 期间改变时重新带出已审核申报单金额
	 */
	@Override
	public void onPeriodChange() {
		// Clearing the period also clears both dates.
		DynamicObject period = (DynamicObject) this.getModel().getValue("period");
		this.getModel().setValue("begindate", period == null ? null : period.getDate("begindate"));
		this.getModel().setValue("enddate", period == null ? null : period.getDate("enddate"));
		DynamicObject contract = (DynamicObject) this.getModel().getValue("contract");
		// Claim-sourced rows take amounts from the audited claim of this contract and period. With
		// no such claim, or no period or contract, those rows are cleared.
		// The claim amounts are written in init mode, so the row handlers do not recompute them one by one
		// from the rate; the totals are recomputed once afterwards.
		this.getModel().beginInit();
		if (period != null && contract != null) {
			int rowCount = this.getModel().getEntryRowCount("itementry");
			for (int index = 0; index < rowCount; index++) {
				DynamicObject payItem = (DynamicObject)this.getModel().getValue("payitem", index);
				String computeSource = payItem.getString("computesource");
				if (computeSource.equals(ComputeSourceEnum.CLAIM.getValue())) {
					// The same claim query runs once for each claim-sourced row, matching
					// contract, period and bill status "C". Every such row therefore gets the same
					// three amounts.
					QFilter[] filters = { new QFilter("contract", "=", contract.getPkValue()),
							new QFilter("period", "=", period.getPkValue()),
							new QFilter("billstatus", "=", "C") };
					DynamicObject claim = BusinessDataServiceHelper.loadSingle("pmct_inclaimbill",
							Stream.of(new String[] { "claimoftaxamount", "claimamount", "taxamount" })
									.collect(Collectors.joining(",")),
							filters);
					this.getModel().setValue("oftaxamount",
							claim == null ? null : claim.getBigDecimal("claimoftaxamount"), index);
					this.getModel().setValue("amount", claim == null ? null : claim.getBigDecimal("claimamount"), index);
					this.getModel().setValue("taxamt", claim == null ? null : claim.getBigDecimal("taxamount"), index);
					this.checkNeedReComputeItem(index);
				}
			}
		} else {
			int rowCount = this.getModel().getEntryRowCount("itementry");
			for (int index = 0; index < rowCount; index++) {
				DynamicObject payItem = (DynamicObject)this.getModel().getValue("payitem", index);
				String computeSource = payItem.getString("computesource");
				if (computeSource.equals(ComputeSourceEnum.CLAIM.getValue())) {
					this.getModel().setValue("oftaxamount", null, index);
					this.getModel().setValue("amount", null, index);
					this.getModel().setValue("taxamt", null, index);
					this.checkNeedReComputeItem(index);
				}
			}
		}
		// Init mode ends before the totals are summed, so computeTotal sees every row's final
		// values.
		this.getModel().endInit();
		this.computeTotal();
	}

	/**
	 * 合同修改初始化收款类型分录
	 */
	@Override
	public void onChangeContract() {
		IDataModel model = this.getModel();
		DynamicObject contract = (DynamicObject)model.getValue("contract");
		// Item rows are always cleared first, so every row created below starts at index 0 and
		// counts up.
		model.deleteEntryData("itementry");
		// Clearing the contract resets the header flags and both listing entries, then returns
		// without building item rows.
		if (contract == null) {
			model.setValue("taxrate", null);
			model.setValue("ismultirate", Boolean.FALSE);
			model.setValue("ismulticurrency", Boolean.FALSE);
			model.setValue("isonlist", Boolean.FALSE);
			model.setValue("contattr", null);
			DynamicObjectCollection modelEntry = model.getEntryEntity("listmodelentry");
			if (modelEntry != null) {
				model.deleteEntryData("listmodelentry");
			}
			DynamicObjectCollection listEntry = model.getEntryEntity("listentry");
			if (listEntry != null) {
				model.deleteEntryData("listentry");
			}
			return;
		}
		// The flags are read from the freshly loaded pmct_incontract record, not from the header
		// reference.
		DynamicObject singleContract = BusinessDataServiceHelper.loadSingle(contract.getPkValue(), "pmct_incontract");
		model.setValue("ismulticurrency", singleContract.getBoolean("ismulticurrency"));
		model.setValue("ismultirate", singleContract.getBoolean("ismultirate"));
		model.setValue("isonlist", singleContract.getBoolean("isonlist"));
		DynamicObject project = singleContract.getDynamicObject("project");
		//多合同结算时，不更新组织和项目
		if (!model.getDataEntity().getBoolean("ismulticontract")){
			// Org is dereferenced without a check, so the contract must have one. A contract
			// without a project clears the header project.
			model.setValue("org", singleContract.getDynamicObject("org").getPkValue(), 0);
			if (project != null) {
				model.setValue("project", project.getPkValue(), 0);
			} else {
				model.setValue("project", null);
			}
		}
		// Tax rate precedence: a multi-rate contract clears the header rate. Otherwise lsttaxrate
		// is used, then taxrate. If both are null, the header rate is left as it was.
		DynamicObject taxRate = singleContract.getDynamicObject("lsttaxrate");
		if (singleContract.getBoolean("ismultirate")) {
			model.setValue("taxrate", null);
		} else {
			if (taxRate != null) {
				model.setValue("taxrate", taxRate.getPkValue());
			} else {
				taxRate = singleContract.getDynamicObject("taxrate");
				if (taxRate != null) {
					model.setValue("taxrate", taxRate.getPkValue());
				}
			}
		}
		// Without a contract type, no item rows, listing groups or contract totals are set.
		if (singleContract.getDynamicObject("contracttype") == null) {
			this.getView().showTipNotification(
					ResManager.loadKDString("当前合同的合同类型为空。", "InContractSettleEditUI_4", "pmgt-pmct-formplugin"));
			return;
		}
		Object contTypePk = singleContract.getDynamicObject("contracttype").getPkValue();
		// The pay items are the enabled FIXED-type items that are either preset or tied to this
		// contract type. They are ordered presets first, then by number.
		QFilter commonFilter = new QFilter("enable", "=", "1").and("paymentitemtype", "=",
				PayItemTypeEnum.FIXED.getValue());
		QFilter preFilter = new QFilter("ispreitem", "=", Boolean.TRUE).and(commonFilter);
		QFilter contTypeFilter = new QFilter("contracttype", "in", Collections.singleton(contTypePk))
				.and(commonFilter);
		boolean isMultiRate = singleContract.getBoolean("ismultirate");
		boolean isOnList = singleContract.getBoolean("isonlist");
		DynamicObject[] payItems = BusinessDataServiceHelper.load("pmct_payitem",
				"id,isupdateamount,computesource,ispreitem,description", new QFilter[] {preFilter.or(contTypeFilter)}, "ispreitem desc,number asc");
        ORM orm = ORM.create();
		DynamicObjectCollection itemEntry = this.getModel().getEntryEntity("itementry");
		// One id is pre-generated per pay item. Because the entry was emptied above, itemIndex
		// always equals the new row, so the id and the other values land on the same row.
		long[] itemEntryIds = orm.genLongIds(itemEntry.getRootEntityType(), payItems.length);
		int itemIndex = 0;
		for (DynamicObject payItem : payItems) {
			int row = model.createNewEntryRow("itementry");
			model.setValue("itementry.id", itemEntryIds[itemIndex], itemIndex);
			model.setValue("payitem", payItem.getPkValue(), row);
			if (payItem.getBoolean("ispreitem")) {
				// Of the preset items, only the settlement item gets a budget item copied in.
				// Non-preset items copy their description into the row remark.
				if (StringUtils.equals(SETTLE_PAY_ITEM_ID.toString(), payItem.getString("id"))) {
					initContractSettleItem(singleContract, taxRate, isMultiRate, isOnList);
				}
			} else if (!payItem.getBoolean("ispreitem")) {
				model.setValue("remark", payItem.getString("description"), row);
			}
			itemIndex++;
		}
		if (!isOnList) {
			this.getView().setVisible(Boolean.FALSE, new String[] {"listingpanelap"});
		} else {
			this.getView().setVisible(Boolean.TRUE, new String[] {"listingpanelap"});
		}
		// The contract totals come from the header contract reference, not from the loaded record.
		model.setValue("conttotaloftaxamount", contract.getBigDecimal("totaloftaxamount"));
		model.setValue("totalsettleoftaxamount", contract.getBigDecimal("totalsettleoftaxamount"));
		loadContractListing(singleContract);
	}

	/**
	 * 初始化结算预算科目，适用于非清单合同且非多合同结算的情况
	 */
	private void initContractSettleItem(DynamicObject contract, DynamicObject taxRate, boolean isMultiRate,
			boolean isOnList) {

		// The budget item is copied into the last item row, the one just created, only for a
		// single-contract settlement that is not list based. This holds whether or not the
		// contract is multi-rate.
		boolean ismultiContract = (Boolean)this.getModel().getValue("ismulticontract");
		// Called right after createNewEntryRow, so the last row is the settlement item's row.
		int lastRow = this.getModel().getEntryRowCount("itementry") - 1;
		if (!isMultiRate && !isOnList) {
			if(!ismultiContract){
				this.getModel().setValue("paybudgetitem", contract.getDynamicObject("budgetitem"), lastRow);
			}
		} else if (isMultiRate && !isOnList) {
			if(!ismultiContract){
				this.getModel().setValue("paybudgetitem", contract.getDynamicObject("budgetitem"), lastRow);
			}
		}
	}

	/**
	 * 计算分录金额
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String propName = e.getProperty().getName();
		ChangeData[] valueSet = e.getChangeSet();
		// Only the first entry of the change set is used, so the value and row index come from one
		// changed row.
		Object propValue = valueSet[0].getNewValue();
		int curIndex = valueSet[0].getRowIndex();
		BigDecimal qty = BigDecimal.ZERO;
		BigDecimal amount = BigDecimal.ZERO;
		BigDecimal tax = BigDecimal.ZERO;
		BigDecimal ofTaxAmount = BigDecimal.ZERO;
		boolean amtChangeFlag = false;
		if("thisqty".equals(propName)) { //本期计量数量
			amtChangeFlag = true;
			BigDecimal totalqty = (BigDecimal)this.getModel().getValue("totalqty", curIndex);
			BigDecimal preQty = (BigDecimal)this.getModel().getValue("preqty", curIndex);
			qty = (BigDecimal)propValue;
			// Worked example: totalqty 100 and preqty 70 give a balance of 30. Entering 35 on a
			// contract that is not opened shows the message, resets thisqty to zero, and skips the
			// rest of this handler.
			BigDecimal balanceQty = totalqty.subtract(preQty);
			DynamicObject contract = (DynamicObject)this.getModel().getValue("contract");
			boolean openedContract = contract.getBoolean("openedcontract");
			if(qty.compareTo(balanceQty) > 0 && !openedContract){
				this.getView().showMessage(ResManager.loadKDStringExt(
						"本期计量数量不能超过（总数量-期初累计计量数量）。", "InContractSettleEditUI_2", "pmgt-pmct-formplugin"));
				this.getModel().setValue("thisqty", BigDecimal.ZERO, curIndex);
				return;
			}
			BigDecimal taxPrice = (BigDecimal)this.getModel().getValue("curtaxprice", curIndex);
			// A zero price leaves all three amounts at zero, but lstqty is still updated. Example:
			// price 113 at rate 13 gives 113 / 1.13 = 100 net. With quantity 2 that is amount 200,
			// inclusive 226 and tax 26. The divide keeps scale 10 and uses rounding mode 4
			// (half-up).
			if(taxPrice.compareTo(BigDecimal.ZERO) != 0){
				BigDecimal taxRate = BigDecimal.ZERO;
				DynamicObject rateObj = (DynamicObject)this.getModel().getValue("listrate", curIndex);
				if(rateObj != null){
					taxRate = rateObj.getBigDecimal("taxrate");
				}
				if(taxRate != null){
					// Dividing by 100 always terminates, so the unscaled divide cannot throw. A
					// missing rate row counts as zero. A rate row with a null rate leaves every
					// amount at zero.
					taxRate = taxRate.divide(BigDecimal.valueOf(100l));
					BigDecimal price = taxPrice.divide(BigDecimal.ONE.add(taxRate), 10, 4);
					amount = price.multiply(qty);
					ofTaxAmount = taxPrice.multiply(qty);
					tax = ofTaxAmount.subtract(amount);
				}
			}
			this.getModel().setValue("lstqty", preQty.add(qty), curIndex);
		} else if("thisamount".equals(propName)) { //本期计价(不含税)
			amtChangeFlag = true;
			BigDecimal thisAmount = (BigDecimal)propValue;
			BigDecimal taxRate = BigDecimal.ZERO;
			DynamicObject rateObj = (DynamicObject)this.getModel().getValue("listrate", curIndex);
			if(rateObj != null){
				taxRate = rateObj.getBigDecimal("taxrate");
			}
			if(taxRate != null){
				taxRate = taxRate.divide(BigDecimal.valueOf(100l));
				if(taxRate.compareTo(BigDecimal.ZERO) != 0){
					// Example: 100 net at 13% gives 113 inclusive and 13 tax. At a zero rate,
					// inclusive equals net and tax stays zero.
					ofTaxAmount = thisAmount.multiply(BigDecimal.ONE.add(taxRate));
					tax = ofTaxAmount.subtract(thisAmount);
				} else{
					ofTaxAmount = thisAmount;
				}
			}
			amount = thisAmount;
		} else if("thistax".equals(propName)) { //本期税额
			amtChangeFlag = true;
			// The inclusive amount is held fixed and the net amount absorbs the tax change. For
			// example, 113 inclusive with tax edited to 10 gives 103 net.
			tax = (BigDecimal)propValue;
			ofTaxAmount = (BigDecimal)this.getModel().getValue("thisoftaxmount", curIndex);
			amount = ofTaxAmount.subtract(tax);
		} else if("thisoftaxmount".equals(propName)) { //本期计价(含税)
			amtChangeFlag = true;
			ofTaxAmount = (BigDecimal)propValue;
			BigDecimal taxRate = BigDecimal.ZERO;
			DynamicObject rateObj = (DynamicObject)this.getModel().getValue("listrate", curIndex);
			if(rateObj != null){
				taxRate = rateObj.getBigDecimal("taxrate");
			}
			if(taxRate != null){
				taxRate = taxRate.divide(BigDecimal.valueOf(100l));
				if(taxRate.compareTo(BigDecimal.ZERO) != 0){
					// Example: 113 inclusive at 13% gives 100 net and 13 tax, rounded half-up to
					// scale 10.
					amount = ofTaxAmount.divide(BigDecimal.ONE.add(taxRate), 10, 4);
					tax = ofTaxAmount.subtract(amount);
				} else{
					amount = ofTaxAmount;
				}
			}
		} else if("listrate".equals(propName)) { //税率
			amtChangeFlag = true;
			BigDecimal taxRate = BigDecimal.ZERO;
			// A new rate is applied to the row's current net amount, which stays unchanged.
			// Inclusive and tax are derived from it as in the thisamount case.
			DynamicObject rateObj = (DynamicObject)propValue;
			if(rateObj != null){
				taxRate = rateObj.getBigDecimal("taxrate");
			}
			BigDecimal thisAmount = (BigDecimal)this.getModel().getValue("thisamount", curIndex);
			if(taxRate != null){
				taxRate = taxRate.divide(BigDecimal.valueOf(100l));
				if(taxRate.compareTo(BigDecimal.ZERO) != 0){
					ofTaxAmount = thisAmount.multiply(BigDecimal.ONE.add(taxRate));
					tax = ofTaxAmount.subtract(thisAmount);
				} else{
					ofTaxAmount = thisAmount;
				}
			}
			amount = thisAmount;
		}
		if(amtChangeFlag){
			BigDecimal preAmount = (BigDecimal)this.getModel().getValue("preamout", curIndex);
			// The three derived amounts are written inside init mode, so the writes do not
			// re-enter this handler. lstamount is set after endInit, as preamout plus the new net
			// amount, for example 500 + 100 = 600.
			this.getModel().beginInit();
			this.getModel().setValue("thisamount", amount, curIndex);
			this.getModel().setValue("thisoftaxmount", ofTaxAmount, curIndex);
			this.getModel().setValue("thistax", tax, curIndex);
			this.getModel().endInit();
			this.getView().updateView("listentry");
			this.getModel().setValue("lstamount", preAmount.add(amount), curIndex);
			//清单汇总信息
			sumListModelAmount();
			// 汇总表头信息
			sumHeadAmount();
			ContractSettleHelper.setEnableItementry(this.getView());
		}
	}

	/**
	 * 初始化合同清单分组信息
	 * @param contract 合同
	 */
	public void loadContractListing(DynamicObject contract) {
		// Listing groups come from the contract type's list configurations, one group row per
		// configuration.
		DynamicObjectCollection listConfigs = ContractTypeUtils.getListConfigs((DynamicObject)contract.getDynamicObject("contracttype"));
		// The previous contract's group rows are cleared first, so no list configuration leaves no groups.
		this.getModel().deleteEntryData("listmodelentry");
		if (listConfigs == null || listConfigs.size() <= 0) {
			return;
		}
		for (DynamicObject listConfig : listConfigs) {
			String tabname = listConfig.getString("tabname");
			String cmpRule = listConfig.getString("computerule");
			int rowIndex = this.getModel().createNewEntryRow("listmodelentry");
			this.getModel().setValue("modelname", tabname, rowIndex);
			this.getModel().setValue("listmodelid", listConfig.getPkValue(), rowIndex);
			// Computerule codes 00, 01 and 02 map to the signs (+), (-) and (0). Any other code
			// leaves cmptype empty.
			if ("00".equals(cmpRule)) {
				this.getModel().setValue("cmptype", "(+)", rowIndex);
			} else if ("01".equals(cmpRule)) {
				this.getModel().setValue("cmptype", "(-)", rowIndex);
			} else if ("02".equals(cmpRule)) {
				this.getModel().setValue("cmptype", "(0)", rowIndex);
			}
		}
		// Reached only when at least one group row was created, so row 0 exists.
		CardEntry cardEntry = (CardEntry)this.getControl("listmodelentry");
		cardEntry.selectRows(0);
	}

	/**
	 * 绑定数据后选中清单tab
	 */
	@Override
	public void afterBindData(EventObject e) { //绑定数据后选择页签
		super.afterBindData(e);
		// A list-based bill leaves the panel's visibility as it is. Selecting and clicking the
		// first group here loads that group's listing rows on open.
		boolean isOnList = (Boolean)this.getModel().getValue("isonlist");
		if (!isOnList) {
			this.getView().setVisible(Boolean.FALSE, new String[] {"listingpanelap"});
		} else {
			int rowCount = this.getModel().getEntryRowCount("listmodelentry");
			if (rowCount > 0) {
				CardEntry cardEntry = (CardEntry)this.getControl("listmodelentry");
				cardEntry.selectRows(0);
				cardEntry.entryRowClick(0);
			}
		}
		// The item entry's enabled state is refreshed on every bind, whatever the isonlist value.
		ContractSettleHelper.setEnableItementry(this.getView());
	}

}
