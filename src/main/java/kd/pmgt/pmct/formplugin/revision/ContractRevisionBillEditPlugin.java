/*
 * Drives the edit form of a contract change bill for both payment and income contracts. When a
 * contract is picked it loads the contract's amounts, listing templates and payment or collection
 * plans, then keeps every derived amount consistent while the user edits. Listing templates are
 * rows of a card entry, and each template holds nested change rows. The index of the template
 * being worked on is kept in the page cache under CUR_MODEL_ROW, and most row handlers read it
 * back. A change-row edit recomputes that row, re-sums its parent new-listing row, then the
 * template totals, then the header cumulative and after-change amounts using each template's (+),
 * (-) or (0) mark, and an out-of-range total zeroes the edited field. A separate tax-rate-change
 * mode replaces the change rows with rate-change rows and computes the differences between the old
 * and target rates per row and on the header.
 */
package kd.pmgt.pmct.formplugin.revision;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.ComboProp;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.pmgt.pmbs.business.helper.ContractCollectItemHelper;
import kd.pmgt.pmbs.business.helper.ContractHelper;
import kd.pmgt.pmbs.business.helper.ContractPayItemHelper;
import kd.pmgt.pmbs.business.helper.ProjectHelper;
import kd.pmgt.pmbs.business.utils.ContractTypeUtils;
import kd.pmgt.pmbs.common.enums.CompletionStatusEnum;
import kd.pmgt.pmbs.common.enums.ContractPayItemSourceEnum;
import kd.pmgt.pmbs.common.enums.ContractStatusEnum;
import kd.pmgt.pmbs.common.enums.DefaultEnum;
import kd.pmgt.pmbs.common.enums.NodeSettingSourceEnum;
import kd.pmgt.pmbs.common.enums.PayDirectionEnum;
import kd.pmgt.pmbs.common.enums.PayPlanSourceEnum;
import kd.pmgt.pmbs.common.enums.StatusEnum;
import kd.pmgt.pmbs.common.enums.TaskCompleteStateEnum;
import kd.pmgt.pmbs.common.enums.pmct.ChangeTypeEnum;
import kd.pmgt.pmbs.common.enums.pmct.ContractChangeStandardEnum;
import kd.pmgt.pmbs.common.utils.CurrencyHelper;
import kd.pmgt.pmbs.common.utils.DetailBillUtils;
import kd.pmgt.pmbs.common.utils.EcPeriodUtils;
import kd.pmgt.pmbs.common.utils.NumberHelper;
import kd.pmgt.pmct.business.helper.ContractEditHelper;
import kd.pmgt.pmct.business.helper.ContractListHelper;
import kd.pmgt.pmct.formplugin.base.AbstractPmctBillPlugin;

/**
 * Form plugin that registerListener also attaches as the row-click listener of the template card
 * entry and as the F7 select listener of the contract field. Every method runs from a framework
 * event. Most row handlers assume CUR_MODEL_ROW is already in the page cache, so a template row
 * must have been selected or cached before change rows are edited.
 */
public class ContractRevisionBillEditPlugin extends AbstractPmctBillPlugin implements RowClickEventListener, BeforeF7SelectListener {

	private static final Log logger = LogFactory.getLog(ContractRevisionBillEditPlugin.class);


	/**
	 * Inclusive bounds used by checkIsOutOfRand. When a computed amount, price or tax falls
	 * outside them, the caller does not write the result and resets the edited field to zero
	 * instead.
	 */
	public static final BigDecimal MAX_CONTROL_DECIMAL = new BigDecimal("9999999999999.999");
	public static final BigDecimal MIN_CONTROL_DECIMAL = new BigDecimal("-9999999999999.999");
	public static final String CHANGEPAYPLAN = "changepayplan";
	public static final String CHANGEINCOMEPLAN = "changeincomeplan";
	/**
	 * Callback id of the confirm box that checkContractMutex raises for an unaudited change bill.
	 * confirmCallBack acts only when this id arrives together with a Yes answer.
	 */
	private static final String JUMPTOUNAUDITCHANGE_CALLBACKID = "jumpToUnAuditChangeId";
	/**
	 * Page-cache key under which checkContractMutex stores the id of the first unaudited change
	 * bill it found, so confirmCallBack can open that bill later.
	 */
	private static final String CHANGEID = "changeId";
	/**
	 * Page-cache key holding the row index of the current template as a decimal string. It is
	 * written on row click, by afterBindData, by isBaseList and by the loops that walk every
	 * template. Readers parse it with Integer.parseInt, which throws when the key is absent, so a
	 * template must be current before rows are edited.
	 */
	private static final String CUR_MODEL_ROW = "curModelRow";

	@Override
	public void afterBindData(EventObject e) {
		// When the form is opened from a parent view whose entity is pmct_dynamiccontract, the
		// bar_modify item is hidden. A form opened without a parent skips this check.
		if(getView().getParentView() != null){
			String parentId = getView().getParentView().getEntityId();
			if (StringUtils.equals(parentId, "pmct_dynamiccontract")) {
				this.getView().setVisible(Boolean.FALSE, "bar_modify");
			}
		}
		// 如果清单模板只有一个，选中它，并存入页面缓存。
		int rowCount = this.getModel().getEntryRowCount("kapianentry");
		// With exactly one template the card entry is hidden, so no row click can ever record the
		// current template; CUR_MODEL_ROW is cached as "0" here instead.
		if (rowCount == 1) {
			this.getPageCache().put(CUR_MODEL_ROW, "0");
			this.getView().setVisible(Boolean.FALSE, "kapianentry");
		}
		// 如果有模板，选中第一个模板。
		if (rowCount > 0) {
			// Unlike isBaseList, which writes CUR_MODEL_ROW itself, this path selects row 0 and
			// then calls entryRowClick(0) on the card entry for the first template.
			CardEntry cardEntry = getControl("kapianentry");
			cardEntry.selectRows(0);
			cardEntry.entryRowClick(0);
		}
		// Bill names in the plan entry are filled by the payment helper for payment contracts and
		// by the collection helper otherwise. The choice follows the bill's paydirection field
		// through isOutContract.
		if (isOutContract()) {
			ContractPayItemHelper.setBillNameInPayPlanEntry(this.getModel());
		} else {
			ContractCollectItemHelper.setBillNameInContractCollectEntry(this.getModel());
		}
		// 设置变更分录变更类型的选择列表
		this.configChangeTypeSelectList();
		// 税率变更时显示变更后平均税率或变更后税率
		boolean taxRateChange = (boolean) getModel().getValue("taxratechange");
		// Only one of the two target-rate fields is visible in tax-rate-change mode: the average
		// rate for multi-rate contracts and the single target rate otherwise. Outside the mode
		// both stay hidden. contractChanged and taxRateChangeChanged apply the same visibility
		// rule.
		if (taxRateChange) {
			boolean isMultiRate = (boolean) getModel().getValue("ismultirate");
			if (isMultiRate) {
				this.getView().setVisible(Boolean.TRUE, "changedavgtaxrate");
				this.getView().setVisible(Boolean.FALSE, "changedtaxrate");
			} else {
				this.getView().setVisible(Boolean.FALSE, "changedavgtaxrate");
				this.getView().setVisible(Boolean.TRUE, "changedtaxrate");
			}
		} else {
			this.getView().setVisible(Boolean.FALSE, "changedavgtaxrate", "changedtaxrate");
		}
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// 获取当前期间。
		DynamicObject period = EcPeriodUtils.getCurrentPeriod();
		// When EcPeriodUtils finds no current period, the period field keeps the value it was
		// created with.
		if (period != null) {
			this.getModel().setValue("period", period.getPkValue());
		}
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// 清单模板卡片分录
		CardEntry cardEntry = getView().getControl("kapianentry");
		// Template row clicks come back to entryRowClick, which records the clicked index as
		// CUR_MODEL_ROW.
		cardEntry.addRowClickListener(this);
		// 合同
		String formId = getFormId();
		// The contract field may be missing from the layout, hence the null check. When it is
		// present it gets the F7 list filter (beforeF7Select) and a detail viewer that cancels the
		// default view and opens the contract form instead: the income contract for
		// pmct_incontractrevision, and the payment contract for every other form id.
		BasedataEdit contract = this.getView().getControl("contract");
		if (contract != null) {
			contract.addBeforeF7SelectListener(this);
			contract.addBeforeF7ViewDetailListener(beforeF7ViewDetailEvent ->{
				beforeF7ViewDetailEvent.setCancel(true);
				if ("pmct_incontractrevision".equals(formId)) {
					this.getView().showForm(DetailBillUtils.viewDetail("pmct_incontract", beforeF7ViewDetailEvent.getPkId()));
				}else{
					this.getView().showForm(DetailBillUtils.viewDetail("pmct_outcontract", beforeF7ViewDetailEvent.getPkId()));
				}
			});
		}
		// 项目
		BasedataEdit project =  this.getView().getControl("project");
		// The project field is used without a null check. Viewing its detail is cancelled and
		// redirected to the project detail form that ProjectHelper builds from the selected key.
		project.addBeforeF7ViewDetailListener(beforeF7ViewDetailEvent -> {
			beforeF7ViewDetailEvent.setCancel(true);
			this.getView().showForm(ProjectHelper.getProjectDetailShowParameter(beforeF7ViewDetailEvent.getPkId()));
		});
	}

	@Override
	public void entryRowClick(RowClickEvent evt) {
		RowClickEventListener.super.entryRowClick(evt);
		// Only clicks on the template card entry matter here. The clicked index is cached as
		// CUR_MODEL_ROW so later field handlers address rows of that template. The change-type
		// enablement of the template's rows is then refreshed.
		Control control = (Control)evt.getSource();
		// 切换清单模板时记录当前模板行
		if (StringUtils.equals("kapianentry", control.getKey())) {
			int curRowIndex = evt.getRow();
			this.getPageCache().put(CUR_MODEL_ROW, String.valueOf(curRowIndex));
			int size = this.getModel().getEntryRowCount("entryentity");
			for (int rowIndex = 0; rowIndex < size; rowIndex++) {
				this.setSubChangeTypeEnable();
			}
		}
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		// The operation key decides the check. newentry needs a current template row, and unaudit
		// needs a contract that is not closed. Every other key passes through unchanged.
		FormOperate formOperate = (FormOperate) args.getSource();
		String key = formOperate.getOperateKey();
		//  分录新增
		if (StringUtils.equals("newentry", key)) {
			// 当前清单模板行索引
			int rowIndex = this.getModel().getEntryCurrentRowIndex("kapianentry");
			// 行索引为负，说明没有选中模板行，不允许新增。
			if (rowIndex < 0) {
				// The operation is cancelled after the localized message, so no change row can be
				// added outside a template.
				this.getView().showMessage(ResManager.loadKDStringExt("\u8bf7\u9009\u62e9\u6e05\u5355\u6a21\u677f\u3002",
						"ContractRevisionBillEditPlugin_0",
						"pmgt-pmct-formplugin", new Object[0]));
				args.setCancel(true);
				return;
			}
		}
		// 反审核前校验合同状态，如果合同已关闭，不允许反审核。
		if (StringUtils.equals("unaudit", key)) {
			// The contract reference held on the bill is reloaded from pmct_contracttpl, so the
			// status checked is the one currently stored rather than the one cached on the bill.
			DynamicObject contractf7 = this.getModel().getDataEntity()
					.getDynamicObject("contract");
			contractf7 = BusinessDataServiceHelper.loadSingle(contractf7.getPkValue(),
					"pmct_contracttpl");
			DynamicObject contStatus = contractf7.getDynamicObject("contractstatus");
			String tip = null;
			// A one-element list that holds only the closed status number. A contract in any other
			// status passes, and the unaudit proceeds.
			List<String> statusNums = Stream.of(ContractStatusEnum.CLOSED.getValue()).collect(Collectors.toList());
			if (statusNums.contains(contStatus.getString("number"))) {
				// The status name is put into the localized message, the message is shown as a
				// tip, and then the unaudit is cancelled.
				tip = String.format(
						ResManager.loadKDString("\u5408\u540c\u72b6\u6001\u4e3a%s\uff0c\u65e0\u6cd5\u53cd\u5ba1\u6838\u3002", "ContractRevisionBillEditPlugin_17",
								"pmgt-pmct-formplugin", new Object[0]),
						contStatus.getString("name"));
				this.getView().showTipNotification(tip);
				args.setCancel(true);
			}
		}
	}
	//  分录删除，汇总清单中的金额字段
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
		super.afterDoOperation(afterDoOperationEventArgs);
		FormOperate formOperate = (FormOperate) afterDoOperationEventArgs.getSource();
		String key = formOperate.getOperateKey();
		// After a row delete, the template totals are recomputed from the rows that remain, for
		// the template named by CUR_MODEL_ROW (null argument), and then the header totals are
		// recomputed over all templates.
		if (StringUtils.equals(key,"deleteentry")) {
			//变更金额汇总到清单模板
			summaryAmountToCardEntry(null);
			//变更金额汇总到单据头
			summaryAmountToHeadInfo();
		}
		// 新增分录时带出税率和预算科目默认值
		else if (StringUtils.equals(key, "newentry")) {
			// The new row is the current row of the change entry. It receives the contract tax
			// rate and the header budget item. In tax-rate-change mode it also gets the
			// rate-change type, and that write goes through propertyChanged into
			// subChangedTypeChanged, which resets the row and sets its rate again.
			int rowIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
			initEntryTaxRate(rowIndex);
			// 单据头的预算科目作为分录预算科目的默认值
			Object budgetitem = this.getModel().getValue("budgetitem");
			if (budgetitem != null) {
				this.getModel().setValue("listingbudgetitem", ((DynamicObject) budgetitem).getPkValue(), rowIndex);
			}
			// 税率变更时新增分录默认变更类型为税率变更
			boolean taxRateChange = (boolean) getModel().getValue("taxratechange");
			if (taxRateChange) {
				this.getModel().setValue("subchangetype",ChangeTypeEnum.TAXRATECHGANGE.getValue(), rowIndex);
			}
		}
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		super.confirmCallBack(messageBoxClosedEvent);
		String callBackId = messageBoxClosedEvent.getCallBackId();
		// Opens the unaudited change bill whose id checkContractMutex cached, in edit status on a
		// new main tab, using this form's own form id. Any other callback id, or any other answer,
		// does nothing here.
		if (JUMPTOUNAUDITCHANGE_CALLBACKID.equals(callBackId)
				&& messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
			String changeId = this.getPageCache().get(CHANGEID);
			Map<String, Object> map = new HashMap<>();
			map.put("pkId", changeId);
			map.put("formId", this.getFormId());
			FormShowParameter formShowParameter = FormShowParameter.createFormShowParameter(map);
			formShowParameter.setStatus(OperationStatus.EDIT);
			formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
			this.getView().showForm(formShowParameter);
		}

	}
	//  字段回传监听方法
	public void beforeFieldPostBack(BeforeFieldPostBackEvent e) {
		// Runs before a posted value reaches the model. Only oftax and amount are inspected, and
		// only when isadjustamount is on. The old amount is price times quantity for amount and
		// tax-inclusive price times quantity for oftax; for example a price of 100 and a quantity
		// of 2 give 200.
		String property = e.getKey();
		int rowIndex = e.getRowIndex();
		Object newValue = e.getValue();
		switch (property) {
		// 价税合计或金额
		case "oftax":
		case "amount":
            boolean isAdjustAmount = (boolean) getModel().getValue("isadjustamount");
            if (isAdjustAmount) {
				DynamicObjectCollection subEntries = this.getModel().getEntryEntity("entryentity");
				DynamicObject subEntry = subEntries.get(rowIndex);
				BigDecimal qty = subEntry.getBigDecimal("qty");
				BigDecimal priceOfTax = subEntry.getBigDecimal("hanshuidanj");
				BigDecimal price = subEntry.getBigDecimal("price");
				BigDecimal oldAmount = property.equalsIgnoreCase("amount") ? price.multiply(qty)
						: priceOfTax.multiply(qty);
				// When ContractEditHelper.amountRollback reports a rollback, the entry cache is
				// refreshed from the collection and the post-back is cancelled, so the typed value
				// never reaches the model.
				boolean isRollBack = ContractEditHelper.amountRollback(this.getView(), subEntry, newValue, oldAmount, property, rowIndex);
				if (isRollBack) {
					this.getModel().updateEntryCache(subEntries);
					e.setCancel(true);
				}
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		// Only the first entry of the change set is used, and its new value and row index feed
		// every case below. Header fields and change-row fields share this switch, so the row
		// index only means something for entry fields.
		String propName = e.getProperty().getName();
		Object propValue = e.getChangeSet()[0].getNewValue();
		int index = e.getChangeSet()[0].getRowIndex();
		switch (propName) {
		//  合同
		case "contract":
			contractChanged(e);
			break;
		//  累计变更价税合计
		case "revisionoftaxamount":
			revisionOfTaxAmountChanged();
			break;
		//  累计变更金额
		case "revisionamount":
			revisionAmountChanged();
			break;
		//  税率
		case "taxrate":
			taxRateChanged();
			break;
		//  累计变更税额
		case "taxamount":
			taxAmountChanged();
			break;
		//  变更税额
		case "curbgse":
			entryEntityCurbgseChanged(index);
			break;
		//  变更后税率
		case "changedtaxrate":
			changedTaxRateChanged();
			break;
		//  清单
		case "materiel":
			materialChanged(e,index);
			break;
		//  受影响数量
		case "shouyingxsl":
			effectedQtyChanged(e);
			// The affected quantity is validated first. The row recomputation and roll-up then
			// still run, working on the restored value when effectedQtyChanged reverted it.
			effQtyOrChangedOfTaxPriceChanged(index);
			break;
		//  变更类型
		case "subchangetype":
			// A new change type resets the row and, for the two new-listing types, creates a new
			// listing id and system code.
			subChangedTypeChanged(e,propValue);
			break;
		//  变更（新增）数量
		case "biangengsl":
			changedQtyChanged(e);
			break;
		//  变更后含税单价
		case "biangenghouhsdj":
			effQtyOrChangedOfTaxPriceChanged(index);
			break;
		//  变更不含税金额
		case "curbgbhsje":
			effQtyOrChangedOfTaxPriceChanged(index);
			break;
		//  变更价税合计
		case "hsbgje":
			// 获取当前所在的变更清单行索引
			String curModelRow = this.getPageCache().get(CUR_MODEL_ROW);
			// The template index comes from CUR_MODEL_ROW. If either roll-up reports an
			// out-of-range total, this row's affected quantity is set to zero, which re-enters the
			// shouyingxsl case and recomputes from there.
			int parentModelRow = Integer.parseInt(curModelRow);
			if(!summaryAmountToCardEntry(null)) {
				this.getModel().setValue("shouyingxsl", BigDecimal.ZERO, index, parentModelRow);
				return;
			}else if(!summaryAmountToHeadInfo()) {
				this.getModel().setValue("shouyingxsl", BigDecimal.ZERO, index, parentModelRow);
			}
			break;
		//  数量, 单价, 税率
		case "qty":
		case "price":
		case "taxrate1":
			// Quantity, price and row tax rate share one recomputation, which applies only to
			// change type "2" and then rolls the totals up.
			qtyOrPriceOrTaxrateChanged(index);

			break;
		//  含税单价
		case "hanshuidanj":
			ofTaxPriceChanged(index);
			break;
		//  价税合计
		case "oftax":
			ofTaxChanged(propValue,index);
			break;
		//  金额
		case "amount":
			amountChanged(propValue,index);
			break;
		//  上级清单
		case "superlistingid":
			// The whole change record is passed so that both the old parent and the new parent of
			// the row can be re-summed.
			superListingIdChanged(index,e.getChangeSet()[0]);
			break;
		//  系统编码
		case "sysnum":
			validateSysNum(e);
			break;
		//    税率变更
		case "taxratechange":
			taxRateChangeChanged(e);
			break;
		//    目标税率
		case "changedrateobj":
			rateObjChanged(e);
			break;
		//    项目
		case "project":
			this.projectChanged(propValue);
			break;
		//    金额调整
		case "isadjustamount":
			// Turning adjustment on changes nothing here. Turning it off makes ContractEditHelper
			// reset the amount fields of every row in every template, refreshes the grid, and
			// re-sums the parent rows of DETAILLISTING children before the totals are recomputed.
			boolean isAdjustAmount = (boolean) propValue;
			DynamicObjectCollection entityEntry = this.getModel().getDataEntity().getDynamicObjectCollection("kapianentry");
			if (!isAdjustAmount) {
				// The current template index is saved because the loop below points CUR_MODEL_ROW
				// at each template in turn. It is restored afterwards, or removed if it was never
				// set.
				String savedModelRow = this.getPageCache().get(CUR_MODEL_ROW);
				int cardIndex = 0;
				for (DynamicObject entity : entityEntry) {
					DynamicObjectCollection subEntries = entity.getDynamicObjectCollection("entryentity");
					boolean isEnterAmount = (boolean) this.getModel().getValue("isenteramount");
					boolean isOfTaxContract = (boolean) this.getModel().getValue("isoftaxcontract");
					DynamicObject currency = (DynamicObject) this.getModel().getValue("currency");
					// Currency and the tax flags are read from the header on each pass. The field
					// keys passed name the quantity, tax-inclusive total, amount, row tax rate,
					// tax-inclusive price, price and tax columns of each row.
					ContractEditHelper.resetEntryAmountField(subEntries, isEnterAmount, isOfTaxContract, currency, "qty",
							"oftax", "amount", "taxrate1",
							"hanshuidanj", "price", "tax");
					this.getModel().updateEntryCache(subEntries);
					this.getView().updateView("entryentity");
					// 取消调整金额，汇总子级变更类型为新增清单的金额到父清单中
					this.getPageCache().put(CUR_MODEL_ROW, String.valueOf(cardIndex));
					int rowIndex = 0;
					for (DynamicObject subEntry : subEntries) {
						// 变更类型
						String subChangeType = subEntry.getString("subchangetype");
						if (StringUtils.equals(subChangeType, ChangeTypeEnum.DETAILLISTING.getValue())) {
							// Passing -1 makes summaryAmountToSuperListing use this row's own
							// superlistingid. CUR_MODEL_ROW holds the template being
							// iterated here.
							summaryAmountToSuperListing(rowIndex, -1);
						}
						rowIndex++;
					}
					cardIndex++;
				}
				if (savedModelRow != null) {
					this.getPageCache().put(CUR_MODEL_ROW, savedModelRow);
				} else {
					this.getPageCache().remove(CUR_MODEL_ROW);
				}
				// With CUR_MODEL_ROW restored, the template totals are rewritten for the
				// previously current template only, and then the header totals are summed over all
				// templates.
				summaryAmountToCardEntry(null);
				summaryAmountToHeadInfo();
			}
			break;
		case "settledamt":
		case "applytaxamount":
		case "applyamount":
		case "invoicetaxamount":
		case "invoiceamount":
			// In tax-rate-change mode on a list-based contract, editing a row's settled, applied
			// or invoiced amount recomputes that row's rate difference, because
			// getEntryTaxAmountByStandard reads these fields to find the portion already counted.
			Boolean taxRateChange = (Boolean) this.getModel().getValue("taxratechange");
			Boolean isOnList = (Boolean) this.getModel().getValue("isbasedonlist");
			if (taxRateChange && isOnList) {
				this.updateEntryAmountByChangeRate(index);
			}
			break;
		default:
			break;
		}
	}

	protected void projectChanged(Object newValue) {
		// 更改项目时，合同不属于该项目或项目被清空则清空合同
		DynamicObject contract = (DynamicObject) this.getModel().getValue("contract");
		// The contract is cleared when the project is cleared or when the new project differs from
		// the contract's own project, compared with equals on the new value. With no contract
		// selected nothing happens. Clearing the contract runs contractChanged with a null value.
		if (contract != null) {
			if ((newValue != null && !newValue.equals(contract.getDynamicObject("project")))) {
				this.getModel().setValue("contract", null);
			} else if (newValue == null) {
				this.getModel().setValue("contract", null);
			}
		}
	}

	// 分录目标税率修改时，重算该行的税率变更金额
	protected void rateObjChanged(PropertyChangedArgs e) {
		// Outside tax-rate-change mode nothing happens. Inside it, the target rate's numeric value
		// (zero when cleared) is copied into changedtaxrate1 and compared with the row's current
		// rate taxrate1, which counts as zero when empty.
		boolean taxRateChange = (boolean) this.getModel().getValue("taxratechange");
		if (taxRateChange) {
			BigDecimal taxrateValue = BigDecimal.ZERO;
			Object propValue = e.getChangeSet()[0].getNewValue();
			int index = e.getChangeSet()[0].getRowIndex();
			DynamicObject taxRateObj = (DynamicObject) propValue;
			if (taxRateObj != null) {
				taxrateValue = taxRateObj.getBigDecimal("taxrate");
			}
			// 设置分录的目标税率值
			this.getModel().setValue("changedtaxrate1", taxrateValue, index);
			BigDecimal taxRate1 = (BigDecimal) getModel().getValue("taxrate1", index);
			if(taxRate1 == null) {
				taxRate1 = BigDecimal.ZERO;
			}
			// Equal rates mean no difference, so the tax change is zeroed and the after-change
			// price set to the current tax-inclusive price before updateEntryAmountByChangeRate
			// runs its own equal-rate branch. Different rates go straight to that recomputation.
			if (taxrateValue.compareTo(taxRate1) == 0) {
				BigDecimal changedPriceOfTax = (BigDecimal) getModel().getValue("hanshuidanj", index);
				getModel().setValue("curbgse", BigDecimal.ZERO, index);
				getModel().setValue("biangenghouhsdj", changedPriceOfTax, index);
				this.updateEntryAmountByChangeRate(index);
			} else {
				this.updateEntryAmountByChangeRate(index);
			}
		}

	}

	// 税率变更勾选修改
	protected void taxRateChangeChanged(PropertyChangedArgs e) {
		// The change-type list is rebuilt and every change row of every template is deleted before
		// the new mode is set up, so rows created under one mode never survive into the other.
		Object propValue = e.getChangeSet()[0].getNewValue();
		// 修改变更类型列表
		this.configChangeTypeSelectList();
		// 删除先前数据
		this.clearTaxRateChangeData();
		boolean taxRateChange = (boolean) propValue;
		// 是否多税率合同
		boolean isMultiRate = (boolean) getModel().getValue("ismultirate");
		// 是否含税
		Boolean isOfTaxContract = (Boolean) getModel().getValue("isoftaxcontract");
		// 勾选税率变更
		if (taxRateChange) {
			// Multi-rate contracts keep their change rows empty. The target average is first set
			// to the current average, and only then is the current average recomputed from the
			// before-change amounts; for example an amount of 1000 with tax 130 gives 13.
			if (isMultiRate) {
				// 变更后平均税率默认为当前平均税率
				BigDecimal avgTaxrate = (BigDecimal) getModel().getValue("avgtaxrate");
				getModel().setValue("changedavgtaxrate", avgTaxrate);
				BigDecimal srcTaxAmount = (BigDecimal) getModel().getValue("srctaxamount");
				BigDecimal srcAmount = (BigDecimal) getModel().getValue("srcamount");
				// 按变更前税额和金额计算平均税率
				getModel().setValue("avgtaxrate", getTaxRateByAmount(srcAmount, srcTaxAmount));
				this.getView().setVisible(Boolean.TRUE, "changedavgtaxrate");
				this.getView().setVisible(Boolean.FALSE, "changedtaxrate");
				// Editable header fields depend on whether the contract is tax-inclusive.
				// Inclusive contracts lock the tax-inclusive total and unlock the tax-exclusive
				// amount only when the contract is not list-based. Exclusive contracts lock the
				// amount and unlock the total.
				if (Boolean.TRUE.equals(isOfTaxContract)) {
					boolean isBasedOnList = (boolean) getModel().getValue("isbasedonlist");
					this.getView().setEnable(Boolean.FALSE, "revisionoftaxamount");
					// 基于清单时不可修改累计变更金额
					if (isBasedOnList) {
						this.getView().setEnable(Boolean.FALSE, "revisionamount");
					} else {
						this.getView().setEnable(Boolean.TRUE, "revisionamount");
					}
				} else {
					this.getView().setEnable(Boolean.FALSE, "revisionamount");
					this.getView().setEnable(Boolean.TRUE, "revisionoftaxamount");
				}
			} else {
				// 将合同下所有清单生成到变更分录中
				this.doloadAllConEntry();
				// 目标税率默认为合同税率
				DynamicObject taxrate = (DynamicObject) getModel().getValue("taxrate");
				// The header tax rate object is copied as the target rate. That write runs
				// changedTaxRateChanged, which pushes the target rate into every row that
				// doloadAllConEntry just loaded.
				getModel().setValue("changedtaxrate", taxrate);
				this.getView().setVisible(Boolean.FALSE, "changedavgtaxrate");
				this.getView().setVisible(Boolean.TRUE, "changedtaxrate");
				this.getView().setEnable(Boolean.FALSE, "revisionoftaxamount");
			}
		} else {
			// 清空变更后平均税率和变更后税率
			getModel().setValue("changedavgtaxrate", 0);
			getModel().setValue("changedtaxrate", null);
			this.getView().setVisible(Boolean.FALSE, "changedavgtaxrate", "changedtaxrate");
			if (isMultiRate) {
				// 不基于清单时清零累计变更金额并允许编辑，基于清单时不可编辑
				boolean isBasedOnList = (boolean) getModel().getValue("isbasedonlist");
				// Multi-rate contracts that are not list-based get their cumulative fields zeroed
				// and reopened for typing. List-based ones keep both fields locked, because their
				// totals come from the rows.
				if (!isBasedOnList) {
					getModel().setValue("revisionoftaxamount", 0);
					getModel().setValue("revisionamount", 0);
					getModel().setValue("taxamount", 0);
					this.getView().setEnable(Boolean.TRUE, "revisionoftaxamount");
					this.getView().setEnable(Boolean.TRUE, "revisionamount");
				} else {
					this.getView().setEnable(Boolean.FALSE, "revisionoftaxamount");
					this.getView().setEnable(Boolean.FALSE, "revisionamount");
				}
			} else {
				this.getView().setEnable(Boolean.TRUE, "revisionoftaxamount");
			}

		}
	}

	// 清除所有清单模板下的变更分录并重新汇总
	protected void clearTaxRateChangeData() {
		// Walks the templates from last to first and selects each one, so that deleteEntryData
		// removes the nested rows of that template. The index is passed to
		// summaryAmountToCardEntry explicitly because CUR_MODEL_ROW is not moved here. Header
		// totals are recomputed after each template, and the loop ends with template 0 selected.
		int rowCount = this.getModel().getEntryRowCount("kapianentry");
		EntryGrid control = getControl("kapianentry");
		for (int j = rowCount - 1; j >= 0; j--) {
			control.selectRows(j);
			// 清除明细
			this.getModel().deleteEntryData("entryentity");
			this.summaryAmountToCardEntry(String.valueOf(j));
			this.summaryAmountToHeadInfo();
		}

	}

	protected void doloadAllConEntry() {
		// 当前合同
		DynamicObject contract = (DynamicObject) this.getModel().getValue("contract");
		if (null != contract) {
			contract = BusinessDataServiceHelper.loadSingle(contract.getPkValue(),
					"pmct_contracttpl");
			int rowCount = getModel().getEntryRowCount("kapianentry");
			EntryGrid control = getControl("kapianentry");
			for (int i = rowCount - 1; i >= 0; i--) {
				// 选中当前模板行
				control.selectRows(i);
				// 记录当前所在的变更清单行索引
				this.getPageCache().put(CUR_MODEL_ROW, String.valueOf(i));
				doloadCurrentSelectEntry(contract, i);
			}
		}
	}

	/**
	 * 将合同在指定清单模板下的末级清单生成为税率变更分录
	 *
	 * @param contract 合同
	 * @param rowIndex 清单模板行索引
	 */
	protected void doloadCurrentSelectEntry(DynamicObject contract, int rowIndex) {
		// Clears the rows of the selected template first, so loading twice does not duplicate
		// rows. Only leaf listings (isleaf = yes) of this contract under the template's listing
		// model are loaded, with just their id, and each one becomes one change row.
		this.getModel().deleteEntryData("entryentity");
		// 清单模板Id
		Object listModelId = this.getModel().getValue("listmodelid", rowIndex);
		List<QFilter> qFilters = new ArrayList<>();
		qFilters.add(new QFilter("listingmodel", "=", listModelId.toString()));
		qFilters.add(new QFilter("contractid", "=", contract.getString("id")));
		qFilters.add(new QFilter("isleaf", "=", DefaultEnum.YES.getValue()));
		String selectProperties = "id";
		// 获取合同在该清单模板下的清单
		DynamicObject[] conList = BusinessDataServiceHelper.load(
				"pmct_contractlist", selectProperties, qFilters.toArray(new QFilter[0]));
		for (DynamicObject list : conList) {
			int index = this.getModel().createNewEntryRow("entryentity");
			// The type is written before listid because a change of type runs
			// subChangedTypeChanged, which clears listid on the row.
			this.getModel().setValue("subchangetype", ChangeTypeEnum.TAXRATECHGANGE.getValue() , index);
			this.getModel().setValue("listid", list, index);
		}
	}

	// 修改变更分录的变更类型可选项：税率变更时只保留税率变更，否则去掉税率变更
	@SuppressWarnings("unchecked")
	protected void configChangeTypeSelectList() {
		// Builds the choices from the property's own combo items. In tax-rate-change mode the list
		// holds only the rate-change item and the method returns as soon as it finds it; if no
		// item matches, an empty list is set. Otherwise every item except the rate-change one is
		// kept, in metadata order.
		List<ComboItem> comboItems = new ArrayList<>();
		boolean taxRateChange = (boolean) this.getModel().getValue("taxratechange");
		ComboEdit comboEdit = (ComboEdit) this.getControl("subchangetype");
		ComboProp property = (ComboProp) comboEdit.getProperty();
		List<ValueMapItem> selectValues = property.getComboItems();
		if (taxRateChange) {
			for (ValueMapItem selectValue : selectValues) {
				if (selectValue.getValue().equals(ChangeTypeEnum.TAXRATECHGANGE.getValue())) {
					comboItems.add(new ComboItem(selectValue.getName(), selectValue.getValue()));
					comboEdit.setComboItems(comboItems);
					return;
				}
			}
		} else {
			for (ValueMapItem selectValue : selectValues) {
				if (selectValue.getValue().equals(ChangeTypeEnum.TAXRATECHGANGE.getValue())
						) {
					continue;
				}
				comboItems.add(new ComboItem(selectValue.getName(), selectValue.getValue()));
			}
		}
		comboEdit.setComboItems(comboItems);
	}

	/** 校验系统编码 */
	private void validateSysNum(PropertyChangedArgs e) {
		// A flag in the view's page cache skips the run triggered by this method's own revert of
		// sysnum. The flag is removed on that run, so the next user edit is checked again.
		String jumpPropertyChangeEvent = this.getView().getPageCache().get("jumpPropertyChangeEvent");
		if (StringUtils.equals(jumpPropertyChangeEvent, "true")) {
			this.getView().getPageCache().remove("jumpPropertyChangeEvent");
			return;
		}
		// 变更后的值
		Object propValue = e.getChangeSet()[0].getNewValue();
		// 变更前的值
		Object oldValue = e.getChangeSet()[0].getOldValue();
		// 当前行索引
		int rowIndex = e.getChangeSet()[0].getRowIndex();
		// 获取当前所在的变更清单行索引
		String curModelRow = this.getPageCache().get(CUR_MODEL_ROW);
		// CUR_MODEL_ROW picks the template whose rows are checked. Only DETAILLISTING and
		// NOTDETAILLISTING rows are validated; rows of other types keep any code.
		int parentModelRow = Integer.parseInt(curModelRow);
		// 系统编码集合
		Set<String> sysNumSet = new HashSet<>();
		DynamicObjectCollection listmodelEntry = this.getModel().getEntryEntity("kapianentry");
		DynamicObject currentListModel = listmodelEntry.get(parentModelRow);
		DynamicObjectCollection entryEntity = currentListModel.getDynamicObjectCollection("entryentity");
		DynamicObject subEntryObj = entryEntity.get(rowIndex);
		// 变更类型
		String changeType = subEntryObj.getString("subchangetype");
		if (StringUtils.equals(changeType, ChangeTypeEnum.DETAILLISTING.getValue()) || StringUtils.equals(changeType, ChangeTypeEnum.NOTDETAILLISTING.getValue())) {
			// First pass: the codes on the other rows of this template, ignoring blanks. A match
			// reverts the row to its old code and shows a tip naming both the rejected code and
			// the old one.
			for (int i = 0; i < entryEntity.size(); i++) {
				if (i != rowIndex) {
					DynamicObject entryEntityObj = entryEntity.get(i);
					String sysNumber = entryEntityObj.getString("sysnum");
					if (StringUtils.isNotEmpty(sysNumber)) {
						sysNumSet.add(sysNumber);
					}
				}
			}
			if (propValue != null && sysNumSet.contains(propValue.toString())) {
				this.getView().getPageCache().put("jumpPropertyChangeEvent", "true");
				this.getModel().setValue("sysnum", oldValue, rowIndex, parentModelRow);
				this.getView().showTipNotification(
						String.format(
								ResManager.loadKDString("\u7cfb\u7edf\u7f16\u7801\u201c%1$s\u201d\u5df2\u5b58\u5728\uff0c\u81ea\u52a8\u6539\u56de\u539f\u7f16\u7801\u201c%2$s\u201d\u3002",
										"ContractRevisionBillEditPlugin_14",
										"pmgt-pmct-formplugin", new Object[0]),
						propValue, oldValue));
				return;
			}
			// Second pass: the codes already saved for this template's listings, narrowed to the
			// contract when one is set. Rows of other templates are not consulted, and a cleared
			// code (null) never counts as a duplicate.
			List<QFilter> qFilters = new ArrayList<>();
			Object listModelId = this.getModel().getValue("listmodelid", parentModelRow);
			QFilter listModelFilter = new QFilter("listingmodel", "=", listModelId);
			qFilters.add(listModelFilter);
			DynamicObject contract = (DynamicObject) this.getModel().getValue("contract");
			if (contract != null) {
				QFilter contractIdFilter = new QFilter(
						"contractid", "=", contract.getString("id"));
				qFilters.add(contractIdFilter);
			}
			// 获取数据库中的所有系统编码，并放入集合中
			DynamicObject[] listings = BusinessDataServiceHelper.load(
					"pmct_contractlist", "sysnumber",
					qFilters.toArray(new QFilter[qFilters.size()]));
			for (DynamicObject listing : listings) {
				String listSysNum = listing.getString("sysnumber");
				if (StringUtils.isNotEmpty(listSysNum)) {
					sysNumSet.add(listSysNum);
				}
			}
			if (propValue != null && sysNumSet.contains(propValue.toString())) {
				this.getView().getPageCache().put("jumpPropertyChangeEvent", "true");
				this.getModel().setValue("sysnum", oldValue, rowIndex, parentModelRow);
				this.getView().showTipNotification(
						String.format(
								ResManager.loadKDString("\u7cfb\u7edf\u7f16\u7801\u201c%1$s\u201d\u5df2\u5b58\u5728\uff0c\u81ea\u52a8\u6539\u56de\u539f\u7f16\u7801\u201c%2$s\u201d\u3002",
										"ContractRevisionBillEditPlugin_14",
										"pmgt-pmct-formplugin", new Object[0]),
						propValue, oldValue));
			}
		}

	}

	// 初始化分录税率为合同税率
	private void initEntryTaxRate(int rowIndex) {
		// Applies only to single-rate contracts that have a header tax rate, and only for row
		// types other than NOTDETAILLISTING. The rate object is reloaded from bd_taxrate to read
		// its numeric rate, and both the object and the value are written to the row in the
		// current template. Other rows keep their rate.
		int parentRow = this.getModel().getEntryCurrentRowIndex("kapianentry");
		boolean isMultiRate = (boolean) this.getModel().getValue("ismultirate");
		DynamicObject taxRateObj = (DynamicObject) this.getModel().getValue("taxrate");
		String changeType = (String) this.getModel().getValue("subchangetype", rowIndex);
		if (!isMultiRate && taxRateObj != null && !StringUtils.equals(changeType, ChangeTypeEnum.NOTDETAILLISTING.getValue())) {
			taxRateObj = BusinessDataServiceHelper.loadSingle(taxRateObj.getPkValue(),
					"bd_taxrate");
			BigDecimal rate = taxRateObj.getBigDecimal("taxrate");
			getModel().setValue("rateobj", taxRateObj.getPkValue(), rowIndex, parentRow);
			getModel().setValue("taxrate1", rate, rowIndex, parentRow);
		}
	}

	//上级清单变更处理方法
	private void superListingIdChanged(int index,ChangeData changeData) {
		// Scans the current template's rows for those whose newlistingid equals the old parent id
		// and the new parent id, ignoring zero ids. Both ids arrive as objects and are parsed
		// through toString.
		int rowCount = this.getModel().getEntryRowCount("entryentity");
		// 变更后的上级清单id
		Object newValue = changeData.getNewValue();
		// 变更前的上级清单id
		Object oldValue = changeData.getOldValue();
		// 父级清单行索引
		int parentRowIndex = -1;
		// 原父级清单行索引
		int oldParentRowIndex = -1;
		for (int i = 0; i < rowCount; i++) {
			// 新增清单id
			long newListingId = (Long) this.getModel().getValue("newlistingid", i);
			if (oldValue != null) {
				// 找出原来对应的父级清单
				long oldLong = Long.parseLong(oldValue.toString());
				if (oldLong != 0 && newListingId == oldLong) {
					oldParentRowIndex = i;
				} else if (newValue != null) {
					// 新父级清单id
					long newLong = Long.parseLong(newValue.toString());
					if (newLong != 0 && newListingId == newLong) {
						parentRowIndex = i;
					}
				}
			} else {
				// 新父级清单id
				if (newValue != null) {
					long newLong = Long.parseLong(newValue.toString());
					if (newLong != 0 && newListingId == newLong) {
						parentRowIndex = i;
					}
				}
			}
		}
		// The new parent is summed with this row included. The old parent is then summed by its
		// own id, and since this row no longer carries that id it drops out; for example children
		// of 50 and 30, with the 30 moving away, leave the old parent at 50.
		if (parentRowIndex != -1) {
			// 汇总子级金额到新父清单中
			summaryAmountToSuperListing(index, parentRowIndex);
		}
		if (oldParentRowIndex != -1) {
			// 重新汇总原父清单的子级金额
			summaryAmountToSuperListing(index, oldParentRowIndex);
		}
	}
	//  清单变更处理方法
	private void materialChanged(PropertyChangedArgs e, int index) {
		// index is the row that changed, while currentIndex is the grid's focused row, whose
		// change type is copied onto the changed row.
		DynamicObject material = (DynamicObject) e.getChangeSet()[0].getNewValue();
		Object oldValue = e.getChangeSet()[0].getOldValue();
		IDataModel model = this.getModel();
		// 获取当前所在的变更行索引
		int currentIndex = model.getEntryCurrentRowIndex("entryentity");
		// 取当前行的变更类型
		String subChangeType = (String) model.getValue("subchangetype", currentIndex);
		// If the row still reads an empty materiel, only that field is set and the method returns.
		// The remaining fields are left to the handler run raised by that setValue.
		if (null != material) {
			//  为变更行赋值当前行的变更类型
			model.setValue("subchangetype", subChangeType, index);
			// 变更行的清单为空，赋值当前清单
			if (model.getValue("materiel", index) == null) {
				model.setValue("materiel", material.getPkValue(), index);
				return;
			}
			// Name, number and base unit come from the chosen material. Quantity, prices and total
			// are cleared so they are entered again for the new item.
			String name = material.getLocaleString("name").getLocaleValue();
			String number = material.getString("number");
			model.setValue("listname", name, index);
			model.setValue("listnumber", number, index);
			DynamicObject measureunit = material.getDynamicObject("baseunit");
			if (measureunit != null) {
				model.setValue("measureunit", measureunit.getPkValue(), index);
			}
			model.setValue("qty", null, index);
			model.setValue("price", null, index);
			model.setValue("hanshuidanj", null, index);
			model.setValue("oftax", null, index);
			// The parent link is cleared only when a previous material was replaced, not on the
			// first selection.
			if (oldValue != null) {
				model.setValue("superlistingname", null, index);
				model.setValue("superlistingid", null, index);
			}
			model.setValue("remark", null, index);
		} else {
			// 当前清单为空，则当前分录行的相关属性默认为空
			model.setValue("listname", null, index);
			model.setValue("listnumber", null, index);
			model.setValue("measureunit", null, index);
			model.setValue("qty", null, index);
			model.setValue("price", null, index);
			model.setValue("hanshuidanj", null, index);
			model.setValue("oftax", null, index);
			model.setValue("remark", null, index);
		}
	}

	//  合同更改处理方法
	private void contractChanged(PropertyChangedArgs e) {
		// Every header amount is zeroed first, so values left from a previous contract never mix
		// with the new one.
		IDataModel model = this.getModel();
		DynamicObject dataEntity = model.getDataEntity(true);
		DynamicObject newContract = (DynamicObject) e.getChangeSet()[0].getNewValue();
		// 清空金额字段
		model.setValue("revisionoftaxamount", 0);
		model.setValue("revisionamount", 0);
		model.setValue("taxamount", 0);
		model.setValue("srcamountoftax", 0);
		model.setValue("srctaxamount", 0);
		model.setValue("srcamount", 0);
		model.setValue("latestamountoftax", 0);
		model.setValue("latesttaxamount", 0);
		model.setValue("latestamount", 0);
		boolean taxRateChange = (boolean) this.getModel().getValue("taxratechange");
		// A cleared contract also clears the rates, the list flag, all templates, the plan entry
		// for this form type, the contract attribute and the change standard. Rate-field
		// visibility is then set from the current flags.
		if (newContract == null) {
			model.setValue("taxrate", null);
			model.setValue("avgtaxrate", 0);
			model.setValue("changedtaxrate", null);
			model.setValue("changedavgtaxrate", 0);
			model.setValue("isbasedonlist", Boolean.FALSE);
			// 删除变更清单
			model.deleteEntryData("kapianentry");
			// 删除对应的变更计划
			if (StringUtils.equals("pmct_outcontractrevision", this.getFormId())) {
				model.deleteEntryData("changepayplanentry");
			} else if (StringUtils.equals("pmct_incontractrevision", this.getFormId())) {
				model.deleteEntryData("incomeplanentry");
			}
			model.setValue("contattr", null);
			this.getModel().setValue("changestandard", null);
			boolean isMultiRate = (boolean) this.getModel().getValue("ismultirate");
			if (taxRateChange) {
				if (isMultiRate) {
					this.getView().setVisible(Boolean.TRUE, "changedavgtaxrate");
					this.getView().setVisible(Boolean.FALSE, "changedtaxrate");
				} else {
					this.getView().setVisible(Boolean.FALSE, "changedavgtaxrate");
					this.getView().setVisible(Boolean.TRUE, "changedtaxrate");
				}
			} else {
				this.getView().setVisible(Boolean.FALSE, "changedavgtaxrate","changedtaxrate");
			}
			return;
		}

		// The reference from the change set is reloaded from pmct_contracttpl to read the full
		// contract data used below.
		newContract = BusinessDataServiceHelper.loadSingle(newContract.getPkValue(),
				"pmct_contracttpl");
		// 互斥校验不通过时清空变更计划
		if (checkContractMutex(model, dataEntity, newContract)) {
			// A blocking bill makes checkContractMutex set contract to null, which runs this
			// handler again through the null branch. Here the plan entry is cleared once more and
			// the panel spacing is set before returning.
			if (StringUtils.equals("pmct_outcontractrevision", this.getFormId())) {
				model.deleteEntryData("changepayplanentry");
			} else if (StringUtils.equals("pmct_incontractrevision", this.getFormId())) {
				model.deleteEntryData("incomeplanentry");
			}
			this.setCurrencyFlexSpace(newContract);
			return;
		} else {
			this.setCurrencyFlexSpace(newContract);
		}
		// 变更标准
		this.getModel().setValue("changestandard",
				newContract.get("changestandard"));
		// 项目
		DynamicObject project = newContract.getDynamicObject("project");
		if (project != null) {
			model.setValue("project", project.getPkValue(), 0);
		} else {
			model.setValue("project", null);
		}
		// For multi-rate contracts the single rate is cleared again after being set above, and the
		// average rate is taken from the contract instead.
		boolean isMultiRate = newContract.getBoolean("ismultirate");
		model.setValue("ismultirate", isMultiRate);
		DynamicObject taxRate = newContract.getDynamicObject("lsttaxrate");
		if (taxRate != null) {
			model.setValue("taxrate", taxRate.getPkValue(), 0);
		}
		if (isMultiRate) {
			model.setValue("taxrate", null);
			model.setValue("avgtaxrate", newContract.get("lstavgtaxrate"));
		}
		// 变更前税额=价税合计-不含税金额
		BigDecimal totalOfTaxAmount = newContract.getBigDecimal("totaloftaxamount");
		BigDecimal totalAmount = newContract.getBigDecimal("totalamount");
		BigDecimal srcTaxAmount = NumberHelper.subtract(totalOfTaxAmount, totalAmount);
		// 为合同相关字段赋值
		model.setValue("srcamountoftax", totalOfTaxAmount);
		model.setValue("srctaxamount", srcTaxAmount);
		model.setValue("srcamount", totalAmount);
		model.setValue("latestamountoftax", totalOfTaxAmount);
		model.setValue("latesttaxamount", srcTaxAmount);
		model.setValue("latestamount", totalAmount);
		DynamicObject contractType = newContract.getDynamicObject("contracttype");
		// The list flag drives the templates through isBaseList and decides which header fields
		// are editable below.
		boolean isOnList = newContract.getBoolean("isonlist");
		model.setValue("isbasedonlist", isOnList);
		this.isBaseList(model, contractType, isOnList);
		// Plans are loaded only after the templates, and only for a contract that passed the mutex
		// check.
		this.loadChangePlanEntry(model, newContract);
		// 收入合同不基于清单时累计变更价税合计必录
		if (StringUtils.equals("pmct_incontractrevision", this.getFormId())) {
			// For income changes the tax-inclusive total is required only when the contract is not
			// list-based.
			FieldEdit control = (FieldEdit) this.getControl("revisionoftaxamount");
			control.setMustInput(!isOnList);
		}
		// Without a list the user types the cumulative amounts. Multi-rate contracts open both
		// fields, except that the tax-exclusive one is locked in rate-change mode. Single-rate
		// contracts lock the amount, and in rate-change mode lock the total instead. List-based
		// contracts lock both, because the rows drive them.
		if (!isOnList) {
			if (taxRateChange) {
				if (isMultiRate){
					this.getView().setEnable(Boolean.TRUE, "revisionoftaxamount");
					this.getView().setEnable(Boolean.FALSE, "revisionamount");
				} else {
					this.getView().setEnable(Boolean.FALSE, "revisionoftaxamount");
				}
			} else {
				if (isMultiRate) {
					this.getView().setEnable(Boolean.TRUE, "revisionoftaxamount",
							"revisionamount");
				} else {
					this.getView().setEnable(Boolean.TRUE, "revisionoftaxamount");
					this.getView().setEnable(Boolean.FALSE, "revisionamount");
				}
			}
		} else {
			this.getView().setEnable(Boolean.FALSE, "revisionoftaxamount",
					"revisionamount");
		}

		// 税率变更时，单税率合同将合同下所有清单生成到变更分录中
		if (taxRateChange) {
			// Multi-rate contracts take the target average from the contract. Single-rate
			// contracts load every leaf listing as a rate-change row first and then set the target
			// rate, which runs changedTaxRateChanged over those rows.
			if (isMultiRate) {
				model.setValue("changedavgtaxrate", newContract.get("lstavgtaxrate"));
				getView().setVisible(Boolean.TRUE, "changedavgtaxrate");
				getView().setVisible(Boolean.FALSE, "changedtaxrate");
			} else {
				// 加载合同下所有清单
				this.doloadAllConEntry();
				// 目标税率默认等于合同税率
				model.setValue("changedtaxrate", taxRate != null ? taxRate.getPkValue() : null);
				getView().setVisible(Boolean.FALSE, "changedavgtaxrate");
				getView().setVisible(Boolean.TRUE, "changedtaxrate");
			}
		} else {
			getView().setVisible(Boolean.FALSE, "changedavgtaxrate", "changedtaxrate");
		}
	}
	/**
	 * 根据是否多币别调整金额信息面板的间距
	 */
	private void setCurrencyFlexSpace(DynamicObject newContract) {
		// The bill's own flag is used only when no contract is given. Multi-currency gives the
		// amount panel a 5px right margin and the standard-currency panel a 5px left margin.
		// Otherwise the amount panel's right margin becomes 0px and the other panel is left
		// unchanged.
		boolean isMultiCurrency = this.getModel().getDataEntity().getBoolean("ismulticurrency");
		if(newContract != null) {
			isMultiCurrency = newContract.getBoolean("ismulticurrency");
		}
		if (isMultiCurrency) {
			Map<String, Object> ctrl = new HashMap<>();
			Map<String, Object> marginMap = new HashMap<>();
			Map<String, Object> styleMap = new HashMap<>();
			marginMap.put("r", "5px");
			styleMap.put("m", marginMap);
			ctrl.put("s", styleMap);
			this.getView().updateControlMetadata("amountinfo", ctrl);
			
			ctrl = new HashMap<>();
			marginMap = new HashMap<>();
			styleMap = new HashMap<>();
			marginMap.put("l", "5px");
			styleMap.put("m", marginMap);
			ctrl.put("s", styleMap);
			this.getView().updateControlMetadata("stdcurrencyinfo", ctrl);
		} else {
			Map<String, Object> ctrl = new HashMap<>();
			Map<String, Object> marginMap = new HashMap<>();
			Map<String, Object> styleMap = new HashMap<>();
			marginMap.put("r", "0px");
			styleMap.put("m", marginMap);
			ctrl.put("s", styleMap);
			this.getView().updateControlMetadata("amountinfo", ctrl);
		}
	}
	// 根据合同带出对应的变更计划
	private void loadChangePlanEntry(IDataModel model, DynamicObject newContract) {
		// The direction comes from the bill's paydirection field.
		if (this.isOutContract()) {
			this.loadOutChangePlanEntry(model, newContract);
		} else {
			this.loadIncomeChangePlanEntry(model, newContract);
		}

	}

	// 变更计划[收款] -- 根据合同带出非自动生成的收款计划
	private void loadIncomeChangePlanEntry(IDataModel model, DynamicObject newContract) {
		// Collection items of the contract that were not generated automatically and whose
		// sourcebilltype differs from PayPlanSourceEnum.PERFORM are loaded, oldest first.
		QFilter contractFilter = new QFilter("contract", "=", newContract.getPkValue());
		contractFilter = contractFilter
				.and(new QFilter("autogenerated", "=", Boolean.FALSE))
				.and(new QFilter("sourcebilltype", "!=", PayPlanSourceEnum.PERFORM.getValue()));
		// 获取合同的收款计划
		String selectProperties = String.join(",", "customer", "collecttype", "collectfeq",
				"collectway", "collectpercent", "collectamount", "plancollecttime", "remarks",
				"sourcebill", "nodesetting", "ctrlstrategy", "nodesettingsource", "name");
		DynamicObject[] collectItems = BusinessDataServiceHelper.load(
				"pmbs_contractcollectitem", selectProperties,
				new QFilter[] { contractFilter }, "createtime asc");
		// 赋值给变更计划
		DynamicObjectCollection changeIncomePlanEntity = model
				.getEntryEntity("incomeplanentry");
		// The entry is cleared and refilled on the entity objects directly, not through
		// model.setValue, so no property-changed handling runs for these fields. updateView at the
		// end pushes them to the grid.
		changeIncomePlanEntity.clear();
		for (DynamicObject collectItem : collectItems) {
			DynamicObject changeIncomePlanObj = changeIncomePlanEntity.addNew();
			changeIncomePlanObj.set("customer", collectItem.getDynamicObject("customer"));
			changeIncomePlanObj.set("incometype", collectItem.getString("collecttype"));
			changeIncomePlanObj.set("incomefeq", collectItem.getString("collectfeq"));
			changeIncomePlanObj.set("incomeway", collectItem.getDynamicObject("collectway"));
			changeIncomePlanObj.set("incomepercent", collectItem.getBigDecimal("collectpercent"));
			changeIncomePlanObj.set("incomeamountoftax", collectItem.getBigDecimal("collectamount"));
			changeIncomePlanObj.set("planincometime", collectItem.getDate("plancollecttime"));
			changeIncomePlanObj.set("remarks", collectItem.getString("remarks"));
			// 收款计划id
			changeIncomePlanObj.set("conplanitemid", collectItem.getString("id"));
			changeIncomePlanObj.set("incomeplansourceid", collectItem.getString("sourcebill"));
			DynamicObject nodeSetting = collectItem.getDynamicObject("nodesetting");
			// When the node setting's key exists as a task record, the task is loaded and its
			// completion status is mapped: on-time or overdue completion becomes complete,
			// anything else incomplete. Node settings of other kinds leave the state unset.
			changeIncomePlanObj.set("nodesetting", nodeSetting);
			// 节点为任务时，根据任务完成状态带出完成状态
			if (null != nodeSetting && QueryServiceHelper.exists(
					NodeSettingSourceEnum.PMBS_TASK.getValue(), nodeSetting.getPkValue())) {
				nodeSetting = BusinessDataServiceHelper.loadSingle(nodeSetting.getPkValue(),
						NodeSettingSourceEnum.PMBS_TASK.getValue());
				String completionStatus = nodeSetting.getString("completionstatus");
				String status;
				if (CompletionStatusEnum.ONTIMECOMPLETE.getValue().equals(completionStatus)
						|| CompletionStatusEnum.OVERDUECOMPLETE.getValue()
								.equals(completionStatus)) {
					status = TaskCompleteStateEnum.COMPLETE.getValue();
				} else {
					status = TaskCompleteStateEnum.INCOMPLETE.getValue();
				}
				changeIncomePlanObj.set("taskcompletestate", status);
			}
			changeIncomePlanObj.set("nodesettingsource",
					collectItem.getString("nodesettingsource"));
			changeIncomePlanObj.set("ctrlstrategy", collectItem.getString("ctrlstrategy"));
			changeIncomePlanObj.set("incomeitemname", collectItem.getString("name"));
		}
		// 客户不可编辑，无节点设置时控制策略不可编辑
		for (int i = 0; i < changeIncomePlanEntity.size(); i++) {
			// Rows are locked by index after the filling loop: the customer always, and the
			// control strategy when the row has no node setting.
			this.getView().setEnable(false, i, "customer");
			DynamicObject entryEntity = (DynamicObject) changeIncomePlanEntity.get(i);
			if (null == entryEntity.get("nodesetting")) {
				this.getView().setEnable(false, i, "ctrlstrategy");
			}
		}
		// 更新视图
		this.getView().updateView("incomeplanentry");
	}

	// 变更计划[付款] -- 根据合同带出对应的变更计划
	private void loadOutChangePlanEntry(IDataModel model, DynamicObject newContract) {
		QFilter contractFilter = new QFilter("contract", "=", newContract.getPkValue());
		// 过滤
		QFilter autogenFilter = new QFilter("autogenerated", "=", Boolean.FALSE);
		QFilter sourceFilter = new QFilter("source", "=",
				ContractPayItemSourceEnum.PAYPLAN.getValue());
		// 获取合同的付款计划
		String selectProperties = String.join(",", "supplier", "paytype", "payfeq", "payway",
				"paypercent", "payamount", "planpaytime", "remarks", "payplanentryid", "nodesetting",
				"ctrlstrategy", "nodesettingsource", "name");
		DynamicObject[] payItems = BusinessDataServiceHelper.load("pmbs_contractpayitem",
				selectProperties,
				new QFilter[] { contractFilter, autogenFilter, sourceFilter }, "createtime asc");
		// 赋值给变更计划
		if (payItems.length <= 0) {
			// With no items the entry is emptied and the method returns, skipping the row locks
			// and the view refresh.
			model.deleteEntryData("changepayplanentry");
			return;
		}
		DynamicObjectCollection changePayPlanEntryEntity = model.getEntryEntity("changepayplanentry");
		// The entry is filled the same way as the income plan, directly on the entity objects, and
		// refreshed once at the end.
		changePayPlanEntryEntity.clear();
		for (DynamicObject payItem : payItems) {
			DynamicObject changePayPlanObj = changePayPlanEntryEntity.addNew();
			changePayPlanObj.set("supplier", payItem.get("supplier"));
			changePayPlanObj.set("paytype", payItem.getString("paytype"));
			changePayPlanObj.set("payfeq", payItem.getString("payfeq"));
			changePayPlanObj.set("payway", payItem.getDynamicObject("payway"));
			changePayPlanObj.set("paypercent", payItem.getBigDecimal("paypercent"));
			changePayPlanObj.set("payamountoftax",payItem.getBigDecimal("payamount"));
			changePayPlanObj.set("planpaytime", payItem.getDate("planpaytime"));
			changePayPlanObj.set("remarks", payItem.getString("remarks"));
			// 付款计划id
			changePayPlanObj.set("conplanitemid", payItem.getString("id"));
			changePayPlanObj.set("payplansourceid",payItem.getString("payplanentryid"));
			DynamicObject nodeSetting = payItem.getDynamicObject("nodesetting");
			changePayPlanObj.set("nodesetting", nodeSetting);
			// 节点为任务时，根据任务完成状态带出完成状态
			if (null != nodeSetting && QueryServiceHelper.exists(
					NodeSettingSourceEnum.PMBS_TASK.getValue(), nodeSetting.getPkValue())) {
				nodeSetting = BusinessDataServiceHelper.loadSingle(nodeSetting.getPkValue(),
						NodeSettingSourceEnum.PMBS_TASK.getValue());
				String completionStatus = nodeSetting.getString("completionstatus");
				String status;
				if (CompletionStatusEnum.ONTIMECOMPLETE.getValue().equals(completionStatus)
						|| CompletionStatusEnum.OVERDUECOMPLETE.getValue()
								.equals(completionStatus)) {
					status = TaskCompleteStateEnum.COMPLETE.getValue();
				} else {
					status = TaskCompleteStateEnum.INCOMPLETE.getValue();
				}
				changePayPlanObj.set("taskcompletestate", status);
			}
			changePayPlanObj.set("nodesettingsource",payItem.getString("nodesettingsource"));
			changePayPlanObj.set("ctrlstrategy",payItem.getString("ctrlstrategy"));
			changePayPlanObj.set("conplanitemid", payItem.getPkValue().toString());
			// The localized name is preferred. A blank value falls back to the plain string value
			// of name.
			String payItemName = payItem.getLocaleString("name").getLocaleValue();
			if (StringUtils.isBlank(payItemName)) {
				payItemName = payItem.getString("name");
			}
			changePayPlanObj.set("payitemname", payItemName);
		}
		// 非多方合同时供应商不可编辑，无节点设置时控制策略不可编辑
		boolean isMultiContract = newContract.getBoolean("ismulticontract");
		for (int i = 0; i < changePayPlanEntryEntity.size(); i++) {
			if (!isMultiContract) {
				this.getView().setEnable(false, i, "supplier");
			}
			DynamicObject entryEntity = (DynamicObject) changePayPlanEntryEntity.get(i);
			if (null == entryEntity.get("nodesetting")) {
				this.getView().setEnable(false, i, "ctrlstrategy");
			}
		}
		this.getView().updateView("changepayplanentry");
	}

	// 根据合同是否基于清单显示清单模板,并带出模板数据
	private void isBaseList(IDataModel model, DynamicObject contractType, boolean isonlist) {
		// Without a list, all templates are removed. With a list but no contract type, nothing
		// changes. With no list configurations, a message is shown and the existing templates are
		// kept.
		if (isonlist) {
			if (contractType != null) {
				DynamicObjectCollection listConfigs = ContractTypeUtils.getListConfigs(contractType);
				if (listConfigs == null || listConfigs.size() <= 0) {
					this.getView().showMessage(
							ResManager.loadKDStringExt("\u8bf7\u914d\u7f6e\u5f53\u524d\u5408\u540c\u7c7b\u578b\u7684\u6e05\u5355\u3002",
									"ContractRevisionBillEditPlugin_18",
									"pmgt-pmct-formplugin", new Object[0]));
					return;
				}
				// Templates are rebuilt from the contract type's list configurations, in their
				// order. The computerule values "00", "01" and "02" map to the (+), (-) and (0)
				// marks that summaryAmountToHeadInfo uses as a sign; any other rule leaves the
				// mark empty, which that method treats like (0).
				model.deleteEntryData("kapianentry");
				for (DynamicObject listConfig : listConfigs) {
					// 清单模板名称
					String tabname = listConfig.getString("tabname");
					String cmpRule = listConfig.getString("computerule");
					int rowIndex = model.createNewEntryRow("kapianentry");
					model.setValue("modelname", tabname, rowIndex);
					model.setValue("listmodelid", listConfig.getPkValue(), rowIndex);
					// 根据计算规则设置'(+)(-)(0)'列
					if (StringUtils.equals("00", cmpRule)) {
						model.setValue("cmptype", "(+)", rowIndex);
					} else if (StringUtils.equals("01", cmpRule)) {
						model.setValue("cmptype", "(-)", rowIndex);
					} else if (StringUtils.equals("02", cmpRule)) {
						model.setValue("cmptype", "(0)", rowIndex);
					}
				}
				// 选中第一个模板。
				CardEntry cardEntry = getControl("kapianentry");
				// selectRows does not fire the row click, so CUR_MODEL_ROW is cached here for the
				// first template.
				cardEntry.selectRows(0);
				this.getPageCache().put(CUR_MODEL_ROW, "0");
				// 如果清单模板只有一个，隐藏模板。
				if (listConfigs.size() == 1) {
					// A single template is hidden, matching afterBindData.
					this.getView().setVisible(Boolean.FALSE, "kapianentry");
				} else {
					this.getView().setVisible(Boolean.TRUE, "kapianentry");
				}
			}
		} else {
			model.deleteEntryData("kapianentry");
		}
	}

	// 互斥校验：合同存在未审核的变更单、修订单、索赔单或补充协议时，不允许新增变更单
	private boolean checkContractMutex(IDataModel model, DynamicObject dataEntity, DynamicObject newContract) {
		// Checks run in a fixed order and the first hit wins: unaudited change bills of this same
		// form (this bill excluded by id), unaudited revision bills, unaudited claims that need
		// settlement, then unaudited supplementary agreements. Each hit clears the contract and
		// informs the user; only the first offers a jump.
		QFilter contractFilter = new QFilter("contract", "=", newContract.getPkValue());
		QFilter billStatusFilter = new QFilter("billstatus", "not in",
				StatusEnum.CHECKED.getValue());
		QFilter idFilter = new QFilter("id", "not in", dataEntity.getPkValue());
		// 变更单
		DynamicObject[] notAuditChanges = BusinessDataServiceHelper.load(this.getFormId(),
				"id,billno,billname",
				new QFilter[] { contractFilter, billStatusFilter, idFilter });
		if (notAuditChanges != null && notAuditChanges.length > 0) {
			model.setValue("contract", null);
			// Only the first unaudited change bill's id is cached. confirmCallBack opens it if the
			// user answers Yes.
			this.getPageCache().put(CHANGEID, notAuditChanges[0].get("id").toString());
			ConfirmCallBackListener jumpToUnAuditChangeId = new ConfirmCallBackListener(
					JUMPTOUNAUDITCHANGE_CALLBACKID, this);
			this.getView().showConfirm(ResManager.loadKDString(
					"\u8be5\u5408\u540c\u5b58\u5728\u672a\u5ba1\u6838\u7684\u53d8\u66f4\u5355\uff0c\u65e0\u6cd5\u65b0\u589e\u53d8\u66f4\u5355\u3002\u662f\u5426\u8df3\u8f6c\u5230\u672a\u5ba1\u6838\u7684\u53d8\u66f4\u5355\u8fdb\u884c\u5904\u7406\uff1f",
					"ContractRevisionBillEditPlugin_19", "pmgt-pmct-formplugin",
					new Object[0]), MessageBoxOptions.OKCancel, ConfirmTypes.Default,
					jumpToUnAuditChangeId);
			return true;
		}
		// 修订单
		DynamicObject[] notAuditRevision = BusinessDataServiceHelper.load(
				"pmct_contractrevision", "billno",
				new QFilter[] { contractFilter, billStatusFilter });
		if (notAuditRevision != null && notAuditRevision.length > 0) {
			model.setValue("contract", null);
			this.getView().showTipNotification(ResManager.loadKDString(
					"\u8be5\u5408\u540c\u65e0\u6cd5\u65b0\u589e\u53d8\u66f4\u5355\uff0c\u56e0\u4e3a\u8be5\u5408\u540c\u5b58\u5728\u672a\u5ba1\u6838\u7684\u4fee\u8ba2\u5355\uff0c\u8bf7\u5f85\u4fee\u8ba2\u5355\u5b8c\u6210\u4e4b\u540e\u518d\u8fdb\u884c\u53d8\u66f4\u3002",
					"ContractRevisionBillEditPlugin_8", "pmgt-pmct-formplugin",
					new Object[0]));
			return true;
		}
		// 需结算的索赔单
		QFilter isNeedSettleFilter = new QFilter("isneedsettle", "=", true);
		// Claim and agreement entities follow the form id: income forms use the income variants,
		// and payment forms use the payment ones.
		String formId = this.getView().getFormShowParameter().getFormId();
		String claimFormBillId = null;
		String contAddAgreementFormId = null;
		if (StringUtils.equals(formId, "pmct_incontractrevision")) {
			claimFormBillId = "pmct_inclaimbill";
			contAddAgreementFormId = "pmct_inaddagreement";
		} else if (StringUtils.equals(formId, "pmct_outcontractrevision")) {
			claimFormBillId = "pmct_outclaimbill";
			contAddAgreementFormId = "pmct_outaddagreement";
		}
		DynamicObject[] inClaims = BusinessDataServiceHelper.load(claimFormBillId, "id",
				new QFilter[] { billStatusFilter, isNeedSettleFilter, contractFilter });
		if (inClaims.length > 0) {
			model.setValue("contract", null);
			this.getView().showTipNotification(ResManager.loadKDString(
					"\u8be5\u5408\u540c\u65e0\u6cd5\u65b0\u589e\u53d8\u66f4\u5355\uff0c\u56e0\u4e3a\u8be5\u5408\u540c\u5b58\u5728\u672a\u5ba1\u6838\u7684\u7d22\u8d54\u5355\uff0c\u8bf7\u5f85\u7d22\u8d54\u5b8c\u6210\u4e4b\u540e\u518d\u8fdb\u884c\u5904\u7406\u3002",
					"ContractRevisionBillEditPlugin_9", "pmgt-pmct-formplugin",
					new Object[0]));
			return true;
		}

		// 补充协议
		DynamicObject[] contAddAgreement = BusinessDataServiceHelper.load(contAddAgreementFormId,
				"id", new QFilter[] { billStatusFilter, contractFilter });
		if (contAddAgreement.length > 0) {
			model.setValue("contract", null);
			this.getView()
					.showTipNotification(
							ResManager.loadKDString("\u8be5\u5408\u540c\u65e0\u6cd5\u65b0\u589e\u53d8\u66f4\u5355\uff0c\u56e0\u4e3a\u8be5\u5408\u540c\u5b58\u5728\u672a\u5ba1\u6838\u7684\u8865\u5145\u534f\u8bae\uff0c\u8bf7\u5f85\u8865\u5145\u534f\u8bae\u5b8c\u6210\u4e4b\u540e\u518d\u8fdb\u884c\u5904\u7406\u3002",
									"ContractRevisionBillEditPlugin_12",
									"pmgt-pmct-formplugin", new Object[0]));
			return true;
		}
		return false;
	}

	// 修改累计变更价税合计，同步修改累计变更金额和累计变更税额
	private void revisionOfTaxAmountChanged() {
		IDataModel model = this.getModel();
		// 累计变更价税合计
		BigDecimal revisionOfTaxAmount = (BigDecimal) model.getValue("revisionoftaxamount");
		// 是否多税率
		boolean isMultirate = (boolean) model.getValue("ismultirate");
		DynamicObject taxRateObject = (DynamicObject) model.getValue("taxrate");
		// Single-rate: the tax-exclusive part is split off at the contract rate, so 113 at 13
		// gives an amount of 100 and a tax of 13. In rate-change mode the amount is held at zero
		// and the whole change counts as tax. The after-change values are the before-change values
		// plus these changes.
		if (!isMultirate && taxRateObject != null) { // 单税率
			// 合同税率
			BigDecimal taxRate = taxRateObject.getBigDecimal("taxrate");
			boolean taxRateChange = (boolean) this.getModel().getValue("taxratechange");
			// 税率变更时累计变更金额为零
			BigDecimal revisionAmount = BigDecimal.ZERO;
			if (!taxRateChange) {
				// 累计变更金额
				revisionAmount = this.getWithoutTaxValue(taxRate, revisionOfTaxAmount);
			}
			// 累计变更税额
			BigDecimal taxAmount = revisionOfTaxAmount.subtract(revisionAmount);
			model.setValue("revisionamount", revisionAmount);
			model.setValue("taxamount", taxAmount);
			// 变更前价税合计
			BigDecimal srcAmountoftax = (BigDecimal) model.getValue("srcamountoftax");
			// 变更前税额
			BigDecimal srcTaxAmount = (BigDecimal) model.getValue("srctaxamount");
			// 变更前金额
			BigDecimal srcAmount = (BigDecimal) model.getValue("srcamount");
			// 变更后价税合计=变更前价税合计+累计变更价税合计
			model.setValue("latestamountoftax",
					NumberHelper.add(srcAmountoftax, revisionOfTaxAmount));
			// 变更后税额=变更前税额+累计变更税额
			model.setValue("latesttaxamount",
					NumberHelper.add(srcTaxAmount, taxAmount));
			// 变更后金额=变更前金额+累计变更金额
			model.setValue("latestamount", NumberHelper.add(srcAmount, revisionAmount));
		} else if (isMultirate) {
			// 累计变更金额
			BigDecimal revisionAmount = (BigDecimal) model.getValue("revisionamount");
			// 累计变更税额=累计变更价税合计-累计变更金额
			BigDecimal taxAmount = revisionOfTaxAmount.subtract(revisionAmount);
			// Multi-rate: the typed tax-exclusive amount is kept and the tax is the remainder, so
			// a total of 113 with an amount of 100 gives a tax of 13.
			model.setValue("taxamount", taxAmount);
			// 变更前价税合计
			BigDecimal srcAmountoftax = (BigDecimal) model.getValue("srcamountoftax");
			// 变更前税额
			BigDecimal srcTaxAmount = (BigDecimal) model.getValue("srctaxamount");
			// 变更前金额
			BigDecimal srcAmount = (BigDecimal) model.getValue("srcamount");
			// 变更后价税合计=变更前价税合计+累计变更价税合计
			model.setValue("latestamountoftax",
					NumberHelper.add(srcAmountoftax, revisionOfTaxAmount));
			// 变更后税额=变更前税额+累计变更税额
			model.setValue("latesttaxamount",
					NumberHelper.add(srcTaxAmount, taxAmount));
			// 变更后金额=变更前金额+累计变更金额
			model.setValue("latestamount", NumberHelper.add(srcAmount, revisionAmount));

			// The average rate after the change goes to the target average in rate-change mode and
			// to the current average otherwise. For example, before-change 1000 and 130 plus
			// changes of 100 and 13 give 143 over 1100, which is 13.
			boolean taxRateChange = (boolean) this.getModel().getValue("taxratechange");
			if (taxRateChange) {
				// 当税率变更时,修改变更后平均税率
				if(taxAmount != null && revisionAmount != null) {
					model.setValue("changedavgtaxrate",
							getTaxRateByAmount(NumberHelper.add(srcAmount, revisionAmount),
									NumberHelper.add(srcTaxAmount, taxAmount)));
				}
			} else {
				if (taxAmount != null && revisionAmount != null) {
					// 设置平均税率为变更后的平均税率
					model.setValue("avgtaxrate",
							getTaxRateByAmount(NumberHelper.add(srcAmount, revisionAmount),
									NumberHelper.add(srcTaxAmount, taxAmount)));
				}
			}
		}
	}

	// 修改累计变更金额，同步修改累计变更税额（仅多税率）
	private void revisionAmountChanged() {
		IDataModel model = this.getModel();
		// Only multi-rate contracts recompute here. The tax is re-derived as total minus amount,
		// and the target average rate is always updated, whether or not rate-change mode is on.
		boolean isMultiRate = (boolean) this.getModel().getValue("ismultirate");
		if (isMultiRate) {
			// 累计变更价税合计
			BigDecimal revisionOfTaxAmount = (BigDecimal) this.getModel().getValue("revisionoftaxamount");
			// 累计变更金额
			BigDecimal revisionAmount = (BigDecimal) this.getModel().getValue("revisionamount");
			// 累计变更税额=累计变更价税合计-累计变更金额
			BigDecimal taxAmount = revisionOfTaxAmount.subtract(revisionAmount);
			this.getModel().setValue("taxamount", taxAmount);
			// 变更前价税合计
			BigDecimal srcAmountoftax = (BigDecimal) model.getValue("srcamountoftax");
			// 变更前税额
			BigDecimal srcTaxAmount = (BigDecimal) model.getValue("srctaxamount");
			// 变更前金额
			BigDecimal srcAmount = (BigDecimal) model.getValue("srcamount");
			// 变更后价税合计=变更前价税合计+累计变更价税合计
			model.setValue("latestamountoftax",
					NumberHelper.add(srcAmountoftax, revisionOfTaxAmount));
			// 变更后税额=变更前税额+累计变更税额
			model.setValue("latesttaxamount",
					NumberHelper.add(srcTaxAmount, taxAmount));
			// 变更后金额=变更前金额+累计变更金额
			model.setValue("latestamount", NumberHelper.add(srcAmount, revisionAmount));
			// 设置变更后平均税率
			this.getModel().setValue("changedavgtaxrate",
					getTaxRateByAmount(NumberHelper.add(srcAmount, revisionAmount),
							NumberHelper.add(srcTaxAmount, taxAmount)));
		}
	}

	// 修改合同税率时，按累计变更价税合计重算累计变更金额和累计变更税额
	private void taxRateChanged() {
		// Runs only when a header rate is set. The cumulative total is split again at the new rate
		// when the contract is list-based or rate-change mode is off. A non-list contract in
		// rate-change mode keeps its figures, which changedTaxRateChanged sets.
		DynamicObject taxRateObject = (DynamicObject) this.getModel().getValue("taxrate");
		if (taxRateObject != null) {
			boolean taxRateChange = (boolean) this.getModel().getValue("taxratechange");
			boolean isBasedOnList = (boolean) this.getModel().getValue("isbasedonlist");
			if (isBasedOnList || (!isBasedOnList && !taxRateChange)) {
				// 累计变更价税合计
				BigDecimal revisionOfTaxAmount = (BigDecimal) this.getModel().getValue("revisionoftaxamount");
				// 合同税率
				BigDecimal taxRate = taxRateObject.getBigDecimal("taxrate");
				// 累计变更金额
				BigDecimal revisionAmount = this.getWithoutTaxValue(taxRate, revisionOfTaxAmount);
				// 累计变更税额：累计变更价税合计 - 累计变更金额
				BigDecimal taxAmount = revisionOfTaxAmount.subtract(revisionAmount);
				this.getModel().setValue("revisionamount", revisionAmount);
				this.getModel().setValue("taxamount", taxAmount);
			}
		}
	}

	// 修改累计变更税额，同步修改累计变更金额或累计变更价税合计
	private void taxAmountChanged() {
		// 是否含税
		Boolean isOfTaxContract = (Boolean) this.getModel().getValue("isoftaxcontract");
		// Tax-inclusive contracts keep the total fixed and move the difference into the amount;
		// tax-exclusive ones keep the amount and change the total. The after-change field of the
		// value that stays fixed is not touched. Inclusive example: a total of 113 with a tax of
		// 20 gives an amount of 93.
		if (Boolean.TRUE.equals(isOfTaxContract)) {
			// 累计变更价税合计
			BigDecimal revisionOfTaxAmount = (BigDecimal) this.getModel().getValue("revisionoftaxamount");
			// 累计变更税额
			BigDecimal taxAmount = (BigDecimal) this.getModel().getValue("taxamount");
			// 变更前金额
			BigDecimal srcamount = (BigDecimal) this.getModel().getValue("srcamount");
			// 变更前税额
			BigDecimal srctaxamount = (BigDecimal) this.getModel().getValue("srctaxamount");
			// 累计变更金额 = 累计变更价税合计 - 累计变更税额
			this.getModel().setValue("revisionamount",
					revisionOfTaxAmount.subtract(taxAmount));
			// 变更后金额 = 变更前金额 + 累计变更金额
			this.getModel().setValue("latestamount",
					srcamount.add(revisionOfTaxAmount.subtract(taxAmount)));
			// 变更后税额 = 变更前税额 + 累计变更税额
			this.getModel().setValue("latesttaxamount", srctaxamount.add(taxAmount));
		} else {
			// 累计变更金额
			BigDecimal revisionAmount = (BigDecimal) this.getModel().getValue("revisionamount");
			// 累计变更税额
			BigDecimal taxAmount = (BigDecimal) this.getModel().getValue("taxamount");
			// 变更前价税合计
			BigDecimal srcamountoftax = (BigDecimal) this.getModel().getValue("srcamountoftax");
			// 累计变更价税合计 = 累计变更金额 + 累计变更税额
			this.getModel().setValue("revisionoftaxamount", revisionAmount.add(taxAmount));
			// 变更前税额
			BigDecimal srctaxamount = (BigDecimal) this.getModel().getValue("srctaxamount");
			// 变更后价税合计 = 变更前价税合计 + 累计变更价税合计
			this.getModel().setValue("latestamountoftax",
					srcamountoftax.add(revisionAmount.add(taxAmount)));
			// 变更后税额 = 变更前税额 + 累计变更税额
			this.getModel().setValue("latesttaxamount", srctaxamount.add(taxAmount));
		}
	}

	// 分录变更税额修改时，同步变更不含税金额或变更价税合计
	private void entryEntityCurbgseChanged(int index) {
		// 是否含税
		Boolean isOfTaxContract = (Boolean) this.getModel().getValue("isoftaxcontract");
		// 变更税额
		BigDecimal curbgse = (BigDecimal) this.getModel().getValue("curbgse", index);
		// Inclusive rows derive the tax-exclusive change as hsbgje minus the tax change. Exclusive
		// rows derive hsbgje and the after-change total from oftax plus both changes; for example
		// a zero amount change and a tax change of 4 on oftax 113 give 117.
		if (Boolean.TRUE.equals(isOfTaxContract)) {
			// 变更不含税金额 = 变更价税合计 - 变更税额
			BigDecimal hsbgje = (BigDecimal) this.getModel().getValue("hsbgje", index);
			this.getModel().setValue("curbgbhsje", hsbgje.subtract(curbgse), index);
		} else {
			// 变更价税合计 = 变更不含税金额 + 变更税额
			BigDecimal curbgbhsje = (BigDecimal) this.getModel().getValue("curbgbhsje", index);
			// This writes hsbgje on the edited row.
			this.getModel().setValue("hsbgje", curbgbhsje.add(curbgse), index);
			// 变更后价税合计 = 价税合计 + 变更价税合计
			BigDecimal ofTax = (BigDecimal) this.getModel().getValue("oftax", index);
			this.getModel().setValue("bghhszje", ofTax.add(curbgbhsje.add(curbgse)), index);
		}
	}

	// 修改变更后税率时，重算累计变更金额和税额，并同步到各清单分录
	protected void changedTaxRateChanged() {
		// A cleared target rate counts as zero.
		DynamicObject changedTaxRateObj = (DynamicObject) this.getModel().getValue("changedtaxrate");
		boolean taxRateChange = (boolean) this.getModel().getValue("taxratechange");
		BigDecimal curTaxrate = BigDecimal.ZERO;
		if (changedTaxRateObj != null) {
			// 获取选择的变更后税率值
			curTaxrate = changedTaxRateObj.getBigDecimal("taxrate");
		}
		// Rate-change mode needs a contract. The reloaded contract supplies the currency whose
		// amount precision (4 when there is no currency) sets the scale of every rate division
		// below.
		if (taxRateChange) {
			DynamicObject contract = (DynamicObject) this.getModel().getValue("contract");
			if (null == contract) {
				return;
			}
			contract = BusinessDataServiceHelper.loadSingle(contract.getPkValue(), "pmct_contracttpl");	
			DynamicObject currency = contract.getDynamicObject("currency");
			int amtPrecision = currency == null ? 4 : currency.getInt("amtprecision");
			boolean isBasedOnList = (boolean) this.getModel().getValue("isbasedonlist");
			Boolean isOfTaxContract = (Boolean) this.getModel().getValue("isoftaxcontract");
			// 不基于清单时，按变更标准扣除已确认金额后的剩余金额计算税率差额
			if (!isBasedOnList) {
				// Non-list contracts compute the header difference only on the portion not yet
				// settled, applied or invoiced, as returned by getTaxAmountByStandard. Equal old
				// and target rates zero all three cumulative fields.
				DynamicObject taxRateObj = (DynamicObject) this.getModel().getValue("taxrate");
				BigDecimal oriTaxRate = BigDecimal.ZERO;
				if (taxRateObj != null) {
					// 合同税率值
					oriTaxRate = taxRateObj.getBigDecimal("taxrate");
				}
				if (oriTaxRate.compareTo(curTaxrate) != 0) {
					// 变更前税额
					BigDecimal srcTaxAmount = (BigDecimal) this.getModel().getValue("srctaxamount");
					// 变更前金额
					BigDecimal srcAmount = (BigDecimal) this.getModel().getValue("srcamount");
					// Inclusive: the total stays fixed, so the change is the difference of the
					// tax-exclusive remainders. With precision 2, a before total of 1130, 130
					// already counted and a rate going from 13 to 9: 1000 / 1.09 = 917.43 and 1000
					// / 1.13 = 884.96, so the amount change is 32.47 and the tax change is -32.47.
					if (Boolean.TRUE.equals(isOfTaxContract)) {
						// 含税：价税合计不变，金额和税额变化
						// 变更前价税合计
						BigDecimal srcAmountOfTax = (BigDecimal) this.getModel().getValue("srcamountoftax");
						BigDecimal taxAmountByStandard = this.getTaxAmountByStandard(contract, isOfTaxContract);
						BigDecimal currRate = BigDecimal.ONE.add(
								curTaxrate.divide(new BigDecimal("100"), amtPrecision, RoundingMode.HALF_UP));
						BigDecimal currAmt = srcAmountOfTax.subtract(taxAmountByStandard).divide(currRate, amtPrecision,
								RoundingMode.HALF_UP);

						BigDecimal preRate = BigDecimal.ONE.add(
								oriTaxRate.divide(new BigDecimal("100"), amtPrecision, RoundingMode.HALF_UP));
						BigDecimal preAmt = srcAmountOfTax.subtract(taxAmountByStandard).divide(preRate, amtPrecision,
								RoundingMode.HALF_UP);
						BigDecimal revisionAmount = currAmt.subtract(preAmt);
						this.getModel().setValue("revisionoftaxamount", 0);
						this.getModel().setValue("revisionamount", revisionAmount);
						// beginInit keeps this write from running taxAmountChanged, which would
						// derive the amount again from it. updateView then shows the value written
						// during init.
						this.getModel().beginInit();
						this.getModel().setValue("taxamount",
								BigDecimal.ZERO.subtract(revisionAmount));
						this.getModel().endInit();
						this.getView().updateView("taxamount");
						this.getModel().setValue(
								"latesttaxamount",
								srcTaxAmount.add(BigDecimal.ZERO.subtract(revisionAmount)));
						this.getModel().setValue("latestamount",
								srcAmount.add(revisionAmount));

					} else {
						// 不含税：金额不变，税额和价税合计变化
						BigDecimal taxAmountByStandard = this.getTaxAmountByStandard(contract, isOfTaxContract);
						// Exclusive: the amount stays fixed and the tax change is the remainder
						// times the rate difference. For example a remainder of 1000 going from 13
						// to 9 gives 90 - 130 = -40, written as both the total change and the tax
						// change.
						BigDecimal currRate = curTaxrate.divide(new BigDecimal("100"), amtPrecision,
								RoundingMode.HALF_UP);
						BigDecimal currAmt = srcAmount.subtract(taxAmountByStandard).multiply(currRate);
						BigDecimal preRate = oriTaxRate.divide(new BigDecimal("100"), amtPrecision,
								RoundingMode.HALF_UP);
						BigDecimal preAmt = srcAmount.subtract(taxAmountByStandard).multiply(preRate);

						BigDecimal revisionTaxAmount = currAmt.subtract(preAmt);
						this.getModel().setValue("revisionamount", 0);
						this.getModel().setValue("revisionoftaxamount",
								revisionTaxAmount);
						this.getModel().beginInit();
						this.getModel().setValue("taxamount",
								revisionTaxAmount.subtract(BigDecimal.ZERO));
						this.getModel().endInit();
						this.getView().updateView("taxamount");
						this.getModel().setValue("latesttaxamount",
								srcTaxAmount.add(revisionTaxAmount.subtract(BigDecimal.ZERO)));
						this.getModel().setValue("latestamount", srcAmount);

					}
				} else {
					this.getModel().setValue("revisionoftaxamount", 0);
					this.getModel().setValue("revisionamount", 0);
					this.getModel().setValue("taxamount", 0);
				}
			}

			// 将变更后税率同步到所有清单模板下的分录
			int rowCount = this.getModel().getEntryRowCount("kapianentry");
			// The target rate is then pushed to every row of every template, last template first,
			// with CUR_MODEL_ROW following the loop. beginInit stops each write from running
			// rateObjChanged, and the row recomputation is called directly instead, on the
			// template selected by the grid.
			EntryGrid control = getControl("kapianentry");
			for (int j = rowCount - 1; j >= 0; j--) {
				control.selectRows(j);
				// 记录当前所在的变更清单行索引
				this.getPageCache().put(CUR_MODEL_ROW, String.valueOf(j));
				int size = this.getModel().getEntryRowCount("entryentity");
				for (int i = 0; i < size; i++) {
					IDataModel model = getModel();
					model.beginInit();
					// 分录目标税率
					model.setValue("changedrateobj", changedTaxRateObj, i);
					// 分录目标税率值
					model.setValue("changedtaxrate1", curTaxrate, i);
					model.endInit();
					this.getView().updateView("changedrateobj", i);
					this.getView().updateView("changedtaxrate1", i);
					this.updateEntryAmountByChangeRate(i);
				}
			}
		} else {
			// Outside rate-change mode, non-list contracts zero the cumulative fields and reset
			// the after-change tax and amount to their before-change values.
			boolean isBasedOnList = (boolean) this.getModel().getValue("isbasedonlist");
			if (!isBasedOnList) {
				// 不基于清单将累计变更金额、税额和价税合计都置零
				this.getModel().setValue("revisionoftaxamount", 0);
				this.getModel().setValue("revisionamount", 0);
				this.getModel().setValue("taxamount", 0);
				// 变更前税额
				BigDecimal srcTaxAmount = (BigDecimal) this.getModel().getValue("srctaxamount");
				BigDecimal taxAmount = (BigDecimal) this.getModel().getValue("taxamount");
				this.getModel().setValue("latesttaxamount", srcTaxAmount.add(taxAmount));
				BigDecimal srcAmount = (BigDecimal) this.getModel().getValue("srcamount");
				BigDecimal reVisionAmount = (BigDecimal) this.getModel().getValue("revisionamount");
				this.getModel().setValue("latestamount",
						srcAmount.add(reVisionAmount));

			}

		}
	}

	// 编辑 变更分录 - 受影响数量
	private void effectedQtyChanged(PropertyChangedArgs e) {
		// Only price-change rows are bounded: the affected quantity may not exceed the original
		// quantity. A larger value shows the limit and restores the previous value.
		int rowIndex = e.getChangeSet()[0].getRowIndex();
		// 变更类型
		String subchangetype = (String) getModel().getValue("subchangetype", rowIndex);
		if (StringUtils.equals(ChangeTypeEnum.PRICECHANGE.getValue(), subchangetype)) {
			// 受影响数量不能大于原数量
			BigDecimal shouyingxsl = (BigDecimal)getModel().getValue("shouyingxsl", rowIndex);
			BigDecimal qty = (BigDecimal)getModel().getValue("qty", rowIndex);
			if (NumberHelper.compareValue(shouyingxsl, qty) > 0) {
				getView().showMessage(String.format(ResManager.loadKDString(
						"\u53d7\u5f71\u54cd\u6570\u91cf\u4e0d\u80fd\u5927\u4e8e\u539f\u6570\u91cf\u201c%s\u201d\u3002",
						"ContractRevisionBillEditPlugin_20",
						"pmgt-pmct-formplugin", new Object[0]), qty.toString()));
				getModel().setValue("shouyingxsl", e.getChangeSet()[0].getOldValue(), rowIndex);
				return;
			}
		}
	}

	//  受影响数量或者变更后含税单价变更
	private void effQtyOrChangedOfTaxPriceChanged(int rowIndex) {
		// For price-change rows the total change is (new price - old price) x affected quantity:
		// 10 to 12 on 5 units gives 10, and on an original total of 50 an after-change total of
		// 60. A value out of range zeroes the affected quantity instead of being written.
		IDataModel model = this.getModel();
		// 获取当前所在的变更清单行索引
		String curModelRow = this.getPageCache().get(CUR_MODEL_ROW);
		int parentModelRow = Integer.parseInt(curModelRow);
		// 当前清单明细
		DynamicObject row = model.getEntryEntity("kapianentry")
				.get(parentModelRow).getDynamicObjectCollection("entryentity")
				.get(rowIndex);
		// 变更类型
		String subChangeType = row.getString("subchangetype");
		// 单价变更时
		if (StringUtils.equals(ChangeTypeEnum.PRICECHANGE.getValue(), subChangeType)) {
			// 变更后含税单价
			BigDecimal curChangePrice = row.getBigDecimal("biangenghouhsdj");
			// 受影响数量
			BigDecimal curChangeQty = row.getBigDecimal("shouyingxsl");
			// 变更前含税单价
			BigDecimal curTaxPrice = row.getBigDecimal("hanshuidanj");
			// 变更价税合计 = (变更后含税单价 - 含税单价) * 受影响数量
			BigDecimal changedTaxPrice = NumberHelper
					.multiply(curChangePrice.subtract(curTaxPrice), curChangeQty);
			if (checkIsOutOfRand(changedTaxPrice)) {
				this.getView().showTipNotification(
						ResManager.loadKDString("\u8f93\u5165\u6570\u503c\u8fc7\u5927\uff0c\u8bf7\u91cd\u65b0\u8f93\u5165\u3002",
								"ContractRevisionBillEditPlugin_4", "pmgt-pmct-formplugin",
								new Object[0]));
				model.setValue("shouyingxsl", BigDecimal.ZERO, rowIndex, parentModelRow);
				return;
			}
			model.setValue("hsbgje", changedTaxPrice, rowIndex, parentModelRow);
			// 变更前价税合计
			BigDecimal lastTotalTaxAmount = row.getBigDecimal("oftax");
			// 变更后价税合计 = 变更前价税合计 + 变更价税合计
			BigDecimal afterChangedTotalAmount = NumberHelper.add(lastTotalTaxAmount, changedTaxPrice);
			if (checkIsOutOfRand(afterChangedTotalAmount)) {
				this.getView().showTipNotification(
						ResManager.loadKDString("\u8f93\u5165\u6570\u503c\u8fc7\u5927\uff0c\u8bf7\u91cd\u65b0\u8f93\u5165\u3002",
								"ContractRevisionBillEditPlugin_4", "pmgt-pmct-formplugin",
								new Object[0]));
				model.setValue("shouyingxsl", BigDecimal.ZERO, rowIndex, parentModelRow);
				return;
			}
			model.setValue("bghhszje", afterChangedTotalAmount, rowIndex, parentModelRow);
		}
		// 汇总到清单模板和单据头
		if(!summaryAmountToCardEntry(null)) {
			// The roll-up runs for every change type. A template or header total out of range
			// zeroes the affected quantity, which re-enters this handler through propertyChanged.
			model.setValue("shouyingxsl", BigDecimal.ZERO, rowIndex, parentModelRow);
			return;
		} else if (!summaryAmountToHeadInfo()) {
			model.setValue("shouyingxsl", BigDecimal.ZERO, rowIndex, parentModelRow);
		}

	}

	// 变更类型修改时清空分录数据，新增清单类生成新清单id和系统编码
	private void subChangedTypeChanged(PropertyChangedArgs e, Object propValue) {
		// Every value-bearing field of the row is reset, so nothing computed under the old type
		// remains. Settled figures restart at zero and text fields at empty.
		IDataModel model = this.getModel();
		int rowIndex = e.getChangeSet()[0].getRowIndex();
		model.setValue("listid", null, rowIndex);
		model.setValue("parentlisting", null, rowIndex);
		model.setValue("listnumber", "", rowIndex);
		model.setValue("listname", "", rowIndex);
		model.setValue("measureunit", null, rowIndex);
		model.setValue("qty", null, rowIndex);
		model.setValue("price", null, rowIndex);
		model.setValue("amount", null, rowIndex);
		model.setValue("rateobj", null, rowIndex);
		model.setValue("tax", null, rowIndex);
		model.setValue("hanshuidanj", null, rowIndex);
		model.setValue("oftax", null, rowIndex);
		model.setValue("yijiesuansl", 0, rowIndex);
		model.setValue("yijiesuanhsje", 0, rowIndex);
		model.setValue("biangengsl", 0, rowIndex);
		model.setValue("shouyingxsl", null, rowIndex);
		model.setValue("biangenghouhsdj", null, rowIndex);
		model.setValue("hsbgje", null, rowIndex);
		model.setValue("bghhszje", null, rowIndex);
		model.setValue("remark", "", rowIndex);
		model.setValue("materiel", null, rowIndex);
		model.setValue("taxrate1", 0, rowIndex);
		// 上级清单,上级清单名称
		model.setValue("superlistingid", null, rowIndex);
		model.setValue("superlistingname", null, rowIndex);
		if (StringUtils.equals(propValue.toString(), ChangeTypeEnum.DETAILLISTING.getValue())
				|| StringUtils.equals(propValue.toString(),
						ChangeTypeEnum.NOTDETAILLISTING.getValue())) {
			// 生成新增清单id
			ORM orm = ORM.create();
			// For the two new-listing types a fresh id is drawn from the ORM id generator for
			// pmct_contractlist, which gives later child rows an id to reference through
			// superlistingid.
			MainEntityType dt = EntityMetadataCache
					.getDataEntityType("pmct_contractlist");
			long genLongId = orm.genLongId(dt);
			model.setValue("newlistingid", genLongId, rowIndex);
			// 生成新增清单系统编码
			model.setValue("sysnum", null, rowIndex);
			// sysnum is nulled first so genSysNumber does not count the row's previous code among
			// the codes to avoid.
			String sysNum = this.genSysNumber(propValue.toString());
			model.setValue("sysnum", sysNum, rowIndex);
		} else {
			// 删除新增清单id
			model.setValue("newlistingid", 0, rowIndex);
			// 删除系统编码
			model.setValue("sysnum", null, rowIndex);
		}
		// 初始化分录税率为合同税率
		this.initEntryTaxRate(rowIndex);
		// 付款合同新增清单类变更默认合同的预算科目
		if ((StringUtils.equals(propValue.toString(), ChangeTypeEnum.DETAILLISTING.getValue())
				|| StringUtils.equals(propValue.toString(), ChangeTypeEnum.NOTDETAILLISTING.getValue()))
				&& this.isOutContract()) {
			// Only payment contracts give new-listing rows the contract's budget item.
			this.setDefaultBudget(rowIndex);
		}
	}

	/**
	 * 生成系统编号
	 * 
	 * @param type 变更类型
	 * @return 系统编号，非新增清单类变更返回null
	 */
	private String genSysNumber(String type) {
		// Codes on the current template's new-listing rows are excluded. The top-level listings
		// (parent 0) of the contract under this template's model are passed along with them to
		// ContractListHelper.genSysNumberRule, which produces the code. Other types return null.
		String sysNum = null;
		if (StringUtils.equals(type, ChangeTypeEnum.DETAILLISTING.getValue())
				|| StringUtils.equals(type, ChangeTypeEnum.NOTDETAILLISTING.getValue())) {
			DynamicObjectCollection subEntryEntity = this.getModel()
					.getEntryEntity("entryentity");
			// 本分录已有的系统编码集合
			List<String> excludeSysNum = new ArrayList<>();
			for (DynamicObject listEntryObj : subEntryEntity) {
				// 变更类型
				String subChangeType = listEntryObj.getString("subchangetype");
				if (StringUtils.equals(subChangeType, ChangeTypeEnum.DETAILLISTING.getValue())
						|| StringUtils.equals(subChangeType,
								ChangeTypeEnum.NOTDETAILLISTING.getValue())) {
					String entrySysNum = listEntryObj.getString("sysnum");
					excludeSysNum.add(entrySysNum);
				}
			}
			// 获取合同在当前清单模板下的顶级清单
			List<QFilter> qFilters = new ArrayList<>();
			// The template comes from the grid's current row, not from CUR_MODEL_ROW.
			int parentRowIndex = this.getModel().getEntryCurrentRowIndex("kapianentry");
			Object listModelId = this.getModel().getValue("listmodelid", parentRowIndex);
			QFilter listModelFilter = new QFilter("listingmodel", "=", listModelId);
			qFilters.add(listModelFilter);
			DynamicObject contract = (DynamicObject) this.getModel().getValue("contract");
			if (contract != null) {
				QFilter contractIdFilter = new QFilter("contractid", "=",
						contract.getString("id"));
				qFilters.add(contractIdFilter);
			}
			QFilter parentFilter = new QFilter("parent", "=", 0);
			qFilters.add(parentFilter);
			DynamicObject[] listings = BusinessDataServiceHelper.load(
					"pmct_contractlist", "sysnumber",
					qFilters.toArray(new QFilter[qFilters.size()]));
			//  生成系统编码
			sysNum = ContractListHelper.genSysNumberRule(listings, excludeSysNum);
		}
		return sysNum;
	}

	// 分录预算科目默认为合同的预算科目
	protected void setDefaultBudget(int rowIndex) {
		// Uses the contract reference on the bill. Without a contract or budget item the row is
		// left as it is.
		DynamicObject contract = this.getModel().getDataEntity().getDynamicObject("contract");
		if (contract != null && contract.getDynamicObject("budgetitem") != null) {
			this.getModel().setValue("listingbudgetitem", contract.getDynamicObject("budgetitem").getPkValue(), rowIndex);
		}
	}

	//  变更（新增）数量
	private void changedQtyChanged(PropertyChangedArgs e) {
		int rowIndex = e.getChangeSet()[0].getRowIndex();
		// 获取当前所在的变更清单行索引
		String curModelRow = this.getPageCache().get(CUR_MODEL_ROW);
		int parentModelRow = Integer.parseInt(curModelRow);
		// 当前清单明细
		DynamicObject row = this.getModel().getEntryEntity("kapianentry")
				.get(parentModelRow).getDynamicObjectCollection("entryentity")
				.get(rowIndex);
		// 变更类型
		String subChangeType = row.getString("subchangetype");
		// Only change type "0" rows are recomputed. The new quantity may not bring the total below
		// zero: an original 10 with a change of -12 gives -2 and is reverted. Otherwise the total
		// change is tax-inclusive price times change quantity, e.g. 113 x 2 = 226, added to oftax.
		if (StringUtils.equals(subChangeType, "0")) {
			// 变更（新增）数量
			BigDecimal curChangeQty = row.getBigDecimal("biangengsl");
			// 原数量
			BigDecimal qty = row.getBigDecimal("qty");
			// 变更数量不能小于原数量的负值
			if (NumberHelper.compareValue(curChangeQty.add(qty), BigDecimal.ZERO) < 0) {
				this.getView().showMessage(
						String.format(
								ResManager.loadKDString("\u53d8\u66f4\u6570\u91cf\u4e0d\u80fd\u5c0f\u4e8e\u539f\u6570\u91cf\u7684\u8d1f\u503c\uff08-%s\uff09\u3002",
										"ContractRevisionBillEditPlugin_5",
										"pmgt-pmct-formplugin", new Object[0]),
						qty.toString()));
				this.getModel().setValue("biangengsl", e.getChangeSet()[0].getOldValue(), rowIndex, parentModelRow);
				return;
			}
			// 含税单价
			BigDecimal curTaxPrice = row.getBigDecimal("hanshuidanj");
			// 变更价税合计 = 含税单价 * 变更数量
			BigDecimal changedTaxPrice = NumberHelper.multiply(curTaxPrice, curChangeQty);
			// A result out of range here resets the change quantity without a tip, unlike the
			// after-total check below.
			if (checkIsOutOfRand(changedTaxPrice)) {
				this.getModel().setValue("biangengsl", BigDecimal.ZERO, rowIndex, parentModelRow);
				return;
			}
			this.getModel().setValue("hsbgje", changedTaxPrice, rowIndex, parentModelRow);
			// 变更前价税合计
			BigDecimal lastTotalTaxAmount = row.getBigDecimal("oftax");
			// 变更后价税合计
			BigDecimal afterChangedTotalAmount = lastTotalTaxAmount.add(changedTaxPrice);
			if (checkIsOutOfRand(afterChangedTotalAmount)) {
				this.getView().showTipNotification(
						ResManager.loadKDString("\u8f93\u5165\u6570\u503c\u8fc7\u5927\uff0c\u8bf7\u91cd\u65b0\u8f93\u5165\u3002",
								"ContractRevisionBillEditPlugin_4", "pmgt-pmct-formplugin",
								new Object[0]));
				this.getModel().setValue("biangengsl", BigDecimal.ZERO, rowIndex,
						parentModelRow);
				return;
			}
			this.getModel().setValue("bghhszje", afterChangedTotalAmount, rowIndex,
					parentModelRow);
		}
		// 汇总到清单模板
		if(!summaryAmountToCardEntry(null)) {
			// The two roll-up checks are separate, so the header is summed even after the template
			// sum failed.
			this.getModel().setValue("biangengsl", BigDecimal.ZERO, rowIndex,
					parentModelRow);
		}
		// 汇总到单据头
		if (!summaryAmountToHeadInfo()) {
			this.getModel().setValue("biangengsl", BigDecimal.ZERO, rowIndex,
					parentModelRow);
		}
	}

	//   数量、单价或税率变更
	private void qtyOrPriceOrTaxrateChanged(int rowIndex) {
		IDataModel model = this.getModel();
		// 获取当前所在的变更清单行索引
		String curModelRow = this.getPageCache().get(CUR_MODEL_ROW);
		int parentModelRow = Integer.parseInt(curModelRow);
		// 当前清单明细
		DynamicObject row = this.getModel().getEntryEntity("kapianentry")
				.get(parentModelRow).getDynamicObjectCollection("entryentity")
				.get(rowIndex);
		// 变更类型
		String subChangeType = row.getString("subchangetype");
		// Only rows with change type "2" are recomputed from quantity, price and rate: 2 x 100 at
		// 13 gives amount 200, tax-inclusive price 113, total 226 and tax 26. Any of the four
		// values out of range zeroes the quantity instead.
		if (StringUtils.equals(subChangeType, "2")) {
			BigDecimal qty = row.getBigDecimal("qty");
			BigDecimal price = row.getBigDecimal("price");
			BigDecimal taxrate1 = row.getBigDecimal("taxrate1");
			// 金额=数量×单价
			BigDecimal amount = NumberHelper.multiply(qty, price);
			// 含税单价=单价×（1+税率）
			BigDecimal hanshuidanj = getOfTaxValue(taxrate1, price);
			// 价税合计=数量×含税单价
			BigDecimal oftax = NumberHelper.multiply(hanshuidanj, qty);
			if (checkIsOutOfRand(amount, hanshuidanj, oftax, NumberHelper.subtract(oftax, amount))) {
				this.getView().showTipNotification(
						ResManager.loadKDString("\u8f93\u5165\u6570\u503c\u8fc7\u5927\uff0c\u8bf7\u91cd\u65b0\u8f93\u5165\u3002",
								"ContractRevisionBillEditPlugin_4", "pmgt-pmct-formplugin",
								new Object[0]));
				model.setValue("qty", BigDecimal.ZERO, rowIndex, parentModelRow);
				return;
			}
			model.setValue("amount", amount, rowIndex, parentModelRow);
			model.setValue("hanshuidanj", hanshuidanj, rowIndex, parentModelRow);
			model.setValue("oftax", oftax, rowIndex, parentModelRow);
			// 税额=价税合计-金额
			model.setValue("tax", NumberHelper.subtract(oftax, amount),
					rowIndex, parentModelRow);
		}
		// 汇总到清单模板和单据头
		if (!summaryAmountToCardEntry(null)) {
			model.setValue("qty", BigDecimal.ZERO, rowIndex, parentModelRow);
			return;
		} else if (!summaryAmountToHeadInfo()) {
			model.setValue("qty", BigDecimal.ZERO, rowIndex, parentModelRow);
		}
	}

	//  价税合计改变
	private void ofTaxChanged(Object propNewValue, int rowIndex) {
		// 获取当前所在的变更清单行索引
		String curModelRow = this.getPageCache().get(CUR_MODEL_ROW);
		int parentModelRow = Integer.parseInt(curModelRow);
		// 当前清单明细
		DynamicObject row = this.getModel().getEntryEntity("kapianentry")
				.get(parentModelRow).getDynamicObjectCollection("entryentity")
				.get(rowIndex);
		// 变更类型
		String subChangeType = row.getString("subchangetype");
		// Only DETAILLISTING rows derive other fields from the total. Rows of every type still
		// roll up below.
		if (StringUtils.equals(subChangeType, ChangeTypeEnum.DETAILLISTING.getValue())) {
			// 价税合计
			BigDecimal oftax = (BigDecimal) propNewValue;
			// 调整金额是否勾选
			boolean isAdjustAmount = (boolean) this.getModel().getValue("isadjustamount");
			// With adjustment on, only the tax moves: a total of 230 over an amount of 200 gives a
			// tax of 30.
			if (isAdjustAmount) {// 勾选后只影响税额
				BigDecimal amount = row.getBigDecimal("amount");
				// 税额=价税合计-金额
				this.getModel().setValue("tax", oftax.subtract(amount), rowIndex,
						parentModelRow);
			} else {
				// 重算含税单价、单价、金额和税额
				this.getModel().beginInit();
				// Inside beginInit these writes do not raise the amount or price handlers, which
				// would otherwise recompute the total being edited. With a zero quantity the old
				// prices are kept. Example: 226 over 2 units at 13 gives a tax-inclusive price of
				// 113, a price of 100, an amount of 200 and a tax of 26.
				BigDecimal qty = row.getBigDecimal("qty");
				BigDecimal taxrate1 = row.getBigDecimal("taxrate1");
				BigDecimal priceOfTax = row.getBigDecimal("hanshuidanj");
				BigDecimal price = row.getBigDecimal("price");
				if (qty.compareTo(BigDecimal.ZERO) != 0) {
					// 含税单价=价税合计/数量
					priceOfTax = NumberHelper.divide(oftax, qty, 10, RoundingMode.HALF_UP);
					// 单价=含税单价/（1+税率）
					price = getWithoutTaxValue(taxrate1, priceOfTax);
				}
				// 金额=数量×单价
				BigDecimal amount = NumberHelper.multiply(qty, price);
				if (checkIsOutOfRand(amount, price, priceOfTax, NumberHelper.subtract(oftax, amount))) {
					// endInit is called before returning so the model is not left in init mode,
					// and the total is then zeroed through a normal write.
					this.getModel().endInit();
					this.getView().showTipNotification(
							ResManager.loadKDString("\u8f93\u5165\u6570\u503c\u8fc7\u5927\uff0c\u8bf7\u91cd\u65b0\u8f93\u5165\u3002",
									"ContractRevisionBillEditPlugin_4",
									"pmgt-pmct-formplugin", new Object[0]));
					this.getModel().setValue("oftax", BigDecimal.ZERO, rowIndex,
							parentModelRow);
					return;
				}
				this.getModel().setValue("amount", amount, rowIndex, parentModelRow);
				this.getModel().setValue("hanshuidanj", priceOfTax, rowIndex,
						parentModelRow);
				this.getModel().setValue("price", price, rowIndex, parentModelRow);
				// 税额=价税合计-金额
				this.getModel().setValue("tax", NumberHelper.subtract(oftax, amount),
						rowIndex, parentModelRow);

				this.getModel().endInit();
				// The grid is refreshed because writes made inside init are not pushed to it.
				this.getView().updateView("entryentity");
			}
			// 金额，税额汇总到上级清单
			this.summaryAmountToSuperListing(rowIndex, -1);
		}
		// 汇总到清单模板和单据头
		if(!summaryAmountToCardEntry(null)) {
			// The parent new-listing row has already been re-summed. An out-of-range template or
			// header total zeroes this row's total, which re-enters the oftax case.
			this.getModel().setValue("oftax", BigDecimal.ZERO, rowIndex, parentModelRow);
			return;
		} else if (!summaryAmountToHeadInfo()) {
			this.getModel().setValue("oftax", BigDecimal.ZERO, rowIndex, parentModelRow);
		}
	}
	//  金额变更
	protected void amountChanged(Object propNewValue, int rowIndex) {
		// Reads the row through the two-level index (row, template) instead of the collection. The
		// rounding mode 4 passed to divide below is half-up.
		int curListRow = Integer.parseInt(this.getPageCache().get(CUR_MODEL_ROW));
		// 变更类型
		String subChangeType = (String) this.getModel().getValue("subchangetype", rowIndex, curListRow);
		if (StringUtils.equals(subChangeType, ChangeTypeEnum.DETAILLISTING.getValue())) {
			// 金额
			BigDecimal amount = (BigDecimal) propNewValue;
			// 调整金额是否勾选
			boolean isAdjustAmount = (boolean) this.getModel().getValue("isadjustamount");
			// With adjustment on, only the tax follows: a total of 226 and an amount of 200 give a
			// tax of 26.
			if (isAdjustAmount) {// 勾选后只影响税额
				BigDecimal ofTax = (BigDecimal) this.getModel().getValue("oftax", rowIndex, curListRow);
				// 税额=价税合计-金额
				this.getModel().setValue("tax",ofTax.subtract(amount), rowIndex, curListRow);
			} else {
				// 重算价税合计、税额、单价和含税单价
				this.getModel().beginInit();
				// Price precision comes from the header currency through CurrencyHelper, and the
				// rate is taken to 10 places. An amount of 200 at 13 on 2 units gives total 226,
				// tax 26, price 100 and tax-inclusive price 113. An empty or zero quantity leaves
				// the prices unchanged.
				DynamicObject currency = (DynamicObject)this.getModel().getValue("currency");
				int pricePrecision = CurrencyHelper.getPriceAccuracy(currency);
				BigDecimal subTaxRate = ((BigDecimal) this.getModel().getValue("taxrate1", rowIndex, curListRow))
						.divide(BigDecimal.valueOf(100), 10, 4);
				// 价税合计=金额*(1+税率)
				BigDecimal ofTax = amount.multiply(BigDecimal.ONE.add(subTaxRate));
				this.getModel().setValue("oftax", ofTax, rowIndex, curListRow);
				// 税额=价税合计-金额
				this.getModel().setValue("tax", ofTax.subtract(amount), rowIndex, curListRow);
				BigDecimal qty = (BigDecimal) this.getModel().getValue("qty", rowIndex, curListRow);
				if(qty != null && qty.compareTo(BigDecimal.ZERO) != 0) {
					// 单价=金额/数量
					BigDecimal price = amount.divide(qty, pricePrecision, 4);
					this.getModel().setValue("price", price, rowIndex, curListRow);
					// 含税单价=单价*(1+税率)
					this.getModel().setValue("hanshuidanj", price.multiply(BigDecimal.ONE.add(subTaxRate)), rowIndex, curListRow);
				}
				this.getModel().endInit();
				this.getView().updateView("entryentity");
			}
			// 金额，税额汇总到上级清单
			this.summaryAmountToSuperListing(rowIndex, -1);
		}
		// 汇总到清单模板和单据头
		if (!summaryAmountToCardEntry(null)) {
			// When a roll-up fails this handler zeroes oftax, not the amount that was edited.
			this.getModel().setValue("oftax", BigDecimal.ZERO, rowIndex, curListRow);
		} else if (!summaryAmountToHeadInfo()) {
			this.getModel().setValue("oftax", BigDecimal.ZERO, rowIndex, curListRow);
		}
	}
	// 编辑  含税单价
	private void ofTaxPriceChanged(int rowIndex) {
		IDataModel model = this.getModel();
		// 获取当前所在的变更清单行索引
		String curModelRow = this.getPageCache().get(CUR_MODEL_ROW);
		int parentModelRow = Integer.parseInt(curModelRow);
		// 当前清单明细
		DynamicObject row = this.getModel().getEntryEntity("kapianentry")
				.get(parentModelRow).getDynamicObjectCollection("entryentity")
				.get(rowIndex);
		// 变更类型
		String subChangeType = row.getString("subchangetype");
		// For change type "2" the tax-inclusive price drives the rest: 113 on 2 units at 13 gives
		// total 226, price 100, amount 200 and tax 26.
		if (StringUtils.equals(subChangeType, "2")) {
			BigDecimal qty = row.getBigDecimal("qty");
			BigDecimal taxrate1 = row.getBigDecimal("taxrate1");
			BigDecimal priceOfTax = row.getBigDecimal("hanshuidanj");
			// 价税合计=数量*含税单价
			BigDecimal oftax = NumberHelper.multiply(priceOfTax, qty);
			// 单价=含税单价/（1+税率）
			BigDecimal price = getWithoutTaxValue(taxrate1, priceOfTax);
			// 金额=数量×单价
			BigDecimal amount = NumberHelper.multiply(qty, price);
			if (checkIsOutOfRand(amount, price, oftax, NumberHelper.subtract(oftax, amount))) {
				this.getView().showTipNotification(
						ResManager.loadKDString("\u8f93\u5165\u6570\u503c\u8fc7\u5927\uff0c\u8bf7\u91cd\u65b0\u8f93\u5165\u3002",
								"ContractRevisionBillEditPlugin_4", "pmgt-pmct-formplugin",
								new Object[0]));
				model.setValue("hanshuidanj", BigDecimal.ZERO, rowIndex, parentModelRow);
				return;
			}
			model.setValue("amount", amount, rowIndex, parentModelRow);
			model.setValue("price", price, rowIndex, parentModelRow);
			model.setValue("oftax", oftax, rowIndex, parentModelRow);
			// 税额
			model.setValue("tax", NumberHelper.subtract(oftax, amount),
					rowIndex, parentModelRow);

		}
		// 汇总到清单模板和单据头
		if(!summaryAmountToCardEntry(null)) {
			model.setValue("hanshuidanj", BigDecimal.ZERO, rowIndex,
					parentModelRow);
			return;
		} else if (!summaryAmountToHeadInfo()) {
			model.setValue("hanshuidanj", BigDecimal.ZERO, rowIndex,
					parentModelRow);
		}
	}

	private String getFormId() {
		// The form id tells the payment change form from the income one throughout this class.
		return this.getView().getFormShowParameter().getFormId();

	}

	// 已有子级的新增清单，其变更类型不可修改
	private void setSubChangeTypeEnable() {
		// Works on the current template's rows. Rows of type "2" with no original parent listing
		// and a non-zero superlistingid mark that id as having children. Type "3" rows whose
		// newlistingid is marked are locked, other type "3" rows are unlocked, and rows of other
		// types are left as they are.
		DynamicObjectCollection entryEntity = this.getModel()
				.getEntryEntity("entryentity");
		// 作为上级清单被引用的新增清单id
		Set<Long> hasSubIdSet = new HashSet<>();
		for (DynamicObject entry : entryEntity) {
			if (StringUtils.equals("2", entry.getString("subchangetype"))
					&& entry.getDynamicObject("parentlisting") == null
					&& entry.getLong("superlistingid") != 0) {
				hasSubIdSet.add(entry.getLong("superlistingid"));
			}
		}
		int rowCount = entryEntity.size();
		for (int i = 0; i < rowCount; i++) {
			DynamicObject entry = entryEntity.get(i);
			if (StringUtils.equals("3", entry.getString("subchangetype"))
					&& hasSubIdSet.contains(entry.getLong("newlistingid"))) {
				this.getView().setEnable(Boolean.FALSE, i, "subchangetype");
			} else if (StringUtils.equals("3",
					entry.getString("subchangetype"))) {
				this.getView().setEnable(Boolean.TRUE, i, "subchangetype");
			}

		}
	}

	// 汇总子级新增清单的金额、税额和价税合计到上级清单
	private void summaryAmountToSuperListing(int rowIndex, int parentIndex) {
		// parentIndex -1 takes the parent from this row's superlistingid and returns when it is
		// unset; otherwise the row at parentIndex is the parent. Rows whose superlistingid equals
		// the parent id are summed and written to the parent row, so children of 200 and 300 give
		// 500. Nothing is written when no row carries that newlistingid.
		IDataModel model = this.getModel();
		// 获取当前所在的变更清单行索引
		String curModelRow = this.getPageCache().get(CUR_MODEL_ROW);
		int parentModelRow = Integer.parseInt(curModelRow);
		// 父级清单id
		long superId = 0;
		DynamicObject cardEntry = this.getModel().getEntryRowEntity("kapianentry",
				parentModelRow);
		DynamicObjectCollection subEntrys = cardEntry.getDynamicObjectCollection("entryentity");
		if (parentIndex != -1) {// 指定了父级行
			DynamicObject row = subEntrys.get(parentIndex);
			superId = row.getLong("newlistingid");
		} else {// 取当前行的上级清单
			// A superlistingid of zero passes this check, reaches the superId test below, and does
			// nothing.
			if (subEntrys.get(rowIndex).get("superlistingid") == null) {
				return;
			} else {
				superId = subEntrys.get(rowIndex).getLong("superlistingid");
			}
		}
		if (superId != 0) {
			// 获取分录行数
			int rowCount = subEntrys.getRowCount();
			// 父级所在行
			int parentRowIndex = -1;
			// 总金额
			BigDecimal totalAmount = BigDecimal.ZERO;
			// 总税额
			BigDecimal totalTaxAmount = BigDecimal.ZERO;
			// 总价税合计
			BigDecimal totalOfTaxAmount = BigDecimal.ZERO;
			for (int i = 0; i < rowCount; i++) {
				DynamicObject subEntryRow = subEntrys.get(i);
				// 新增清单id
				long newListingId = subEntryRow.getLong("newlistingid");
				// 父级id
				long superListingId = subEntryRow.getLong("superlistingid");
				// The parent row is never counted as its own child.
				if (newListingId == superId) {
					parentRowIndex = i;
				} else if (superListingId == superId) {
					totalAmount = NumberHelper.add(subEntryRow.getBigDecimal("amount"), totalAmount);
					totalTaxAmount = NumberHelper.add(subEntryRow.getBigDecimal("tax"),totalTaxAmount);
					totalOfTaxAmount = NumberHelper.add(subEntryRow.getBigDecimal("oftax"), totalOfTaxAmount);
				}
			}
			if (parentRowIndex != -1) {
				model.setValue("amount", totalAmount, parentRowIndex, parentModelRow);
				model.setValue("tax", totalTaxAmount, parentRowIndex, parentModelRow);
				model.setValue("oftax", totalOfTaxAmount, parentRowIndex, parentModelRow);
			}
		}
	}

	// 汇总变更分录金额到清单模板行，超出范围时返回false
	protected boolean summaryAmountToCardEntry(String curRow) {
		// 是否含税
		Boolean isOfTaxContract = (Boolean) this.getModel().getValue("isoftaxcontract");
		// 清单模板行索引，未指定时取当前行
		String curModelRow;
		// A given curRow overrides CUR_MODEL_ROW, which lets the loops sum templates that the
		// cache does not point at.
		if (StringUtils.isEmpty(curRow)) {
			curModelRow = this.getPageCache().get(CUR_MODEL_ROW);
		} else {
			curModelRow = curRow;
		}
		int cardRowIndex = Integer.parseInt(curModelRow);
		DynamicObject cardEntry = this.getModel().getEntryRowEntity("kapianentry",
				cardRowIndex);
		// 子分录
		DynamicObjectCollection subEntrys = cardEntry.getDynamicObjectCollection("entryentity");
		// 累计变更价税合计
		BigDecimal revisionOfTaxAmount = BigDecimal.ZERO;
		// 累计变更税额
		BigDecimal taxAmount = BigDecimal.ZERO;
		// 需扣减原金额的末级原清单，以主键为key
		HashMap<Object, DynamicObject> parentMap = new HashMap<>();
		// Per type: quantity and price changes add hsbgje and the tax split off it at the row
		// rate; new-listing rows add oftax and tax; rate-change rows add curbgse and, for
		// tax-exclusive contracts, hsbgje. Example: hsbgje 113 at 13 adds 113 to the total and 13
		// to the tax.
		for (int j = 0; j < subEntrys.size(); j++) {
			DynamicObject changeEntry = subEntrys.get(j);
			// 变更类型
			String subchangetype = changeEntry.getString("subchangetype");
			// 数量变更、单价变更
			if (StringUtils.equals(ChangeTypeEnum.NUMBERCHANGE.getValue(), subchangetype)
					|| StringUtils.equals(ChangeTypeEnum.PRICECHANGE.getValue(), subchangetype)) {
				// 变更价税合计
				BigDecimal ofTaxAmount = (BigDecimal)changeEntry.get("hsbgje");
				// 按税率拆出金额
				BigDecimal amount = getWithoutTaxValue(changeEntry.getBigDecimal("taxrate1"),	ofTaxAmount);
				// 税额 = 变更价税合计 - 金额
				BigDecimal tax = NumberHelper.subtract(ofTaxAmount, amount);
				taxAmount = NumberHelper.add(taxAmount, tax);
				revisionOfTaxAmount = NumberHelper.add(revisionOfTaxAmount, ofTaxAmount);
			}
			// 新增清单
			else if (StringUtils.equals(ChangeTypeEnum.DETAILLISTING.getValue(), subchangetype)) {
				// 价税合计
				BigDecimal oftax = (BigDecimal) changeEntry.get("oftax");
				// 税额
				BigDecimal tax = (BigDecimal) changeEntry.get("tax");
				taxAmount = NumberHelper.add(taxAmount, tax);
				revisionOfTaxAmount = NumberHelper.add(revisionOfTaxAmount, oftax);
				// 原清单为末级时，收集起来以扣减其原金额
				DynamicObject parent = this.getOriginalParent(changeEntry, subEntrys);
				// A new listing under an original leaf listing replaces that leaf, so the leaf is
				// collected once per primary key and its last total is subtracted below.
				if (parent != null && parent.getBoolean("isleaf")) {
					parentMap.put(parent.getPkValue(),
							BusinessDataServiceHelper.loadSingle(parent.getPkValue(),
									"pmct_contractlist"));
				}
			}
			// 税率变更
			else if (StringUtils.equals(ChangeTypeEnum.TAXRATECHGANGE.getValue(), subchangetype)) {
				// 含税时累计变更价税合计为零，不含税时累加变更价税合计
				if (Boolean.TRUE.equals(isOfTaxContract)) {
					// For tax-inclusive contracts each rate-change row sets the running total to
					// zero, including amounts added by earlier rows of the template.
					revisionOfTaxAmount = BigDecimal.ZERO;
				} else {
					BigDecimal changeAmount = (BigDecimal) changeEntry.get("hsbgje");
					revisionOfTaxAmount = NumberHelper.add(revisionOfTaxAmount, changeAmount);
				}
				// 变更税额
				taxAmount = NumberHelper.add(taxAmount, changeEntry.get("curbgse"));
			}
		}
		// 扣减被细分的原清单的价税合计和税额
		Set<Map.Entry<Object, DynamicObject>> entries = parentMap.entrySet();
		// A replaced leaf with a last total of 113 at 13 removes 113 from the total and 13 from
		// the tax.
		for (Map.Entry<Object, DynamicObject> entry : entries) {
			DynamicObject parent = entry.getValue();
			BigDecimal lastOfTaxAmount = parent.getBigDecimal("lstoftaxamount");
			BigDecimal taxrate = parent.getBigDecimal("taxrate");
			BigDecimal amount = getWithoutTaxValue(taxrate, lastOfTaxAmount);
			BigDecimal tax = NumberHelper.subtract(lastOfTaxAmount, amount);
			revisionOfTaxAmount = NumberHelper.subtract(revisionOfTaxAmount, lastOfTaxAmount);
			taxAmount = NumberHelper.subtract(taxAmount, tax);
		}
		// 是否超出范围
		boolean isOutOfRand = checkIsOutOfRand(revisionOfTaxAmount, taxAmount,
				NumberHelper.subtract(revisionOfTaxAmount, taxAmount));
		// Out of range returns false before anything is written, so the previous template totals
		// stay and callers zero the edited field.
		if (isOutOfRand) {
			return false;
		}
		// 将汇总金额写入清单模板行
		this.getModel().setValue("totaloftaxamount", revisionOfTaxAmount, cardRowIndex);
		this.getModel().setValue("totaltax", taxAmount, cardRowIndex);
		this.getModel().setValue("totalamount", NumberHelper.subtract(revisionOfTaxAmount, taxAmount), cardRowIndex);
		return true;
	}

	//  按清单模板的计算规则汇总金额到单据头，超出范围时返回false
	private boolean summaryAmountToHeadInfo() {
		// Sums over all templates, not only the current one. (+) adds, (-) subtracts, and (0) or
		// an empty mark skips the template entirely.
		IDataModel model = this.getModel();
		DynamicObjectCollection cardEntrys = model.getEntryEntity("kapianentry");
		// 累计变更价税合计
		BigDecimal revisionoftaxamount = BigDecimal.ZERO;
		// 累计变更税额
		BigDecimal taxAmount = BigDecimal.ZERO;
		// 需扣减或加回原金额的末级原清单，以主键为key
		HashMap<Object, DynamicObject> addParentMap = new HashMap<>();
		HashMap<Object, DynamicObject> subtractParentMap = new HashMap<>();
		// 遍历所有模板
		for (int i = 0; i < cardEntrys.size(); i++) {
			DynamicObject cardEntry = cardEntrys.get(i);
			// 模板的计算规则
			String cmpType = cardEntry.getString("cmptype");
			// 计入合同的正负值
			int flag = 0;
			if (StringUtils.equals(cmpType, "(+)")) {
				flag = 1;
			} else if (StringUtils.equals(cmpType, "(-)")) {
				flag = -1;
			}
			// (0)类型的不计金额与税额
			if (flag != 0) {
				DynamicObjectCollection subEntrys = cardEntry.getDynamicObjectCollection("entryentity");
				for (int j = 0; j < subEntrys.size(); j++) {
					DynamicObject changeEntry = subEntrys.get(j);
					// 变更类型
					String subChangeType = changeEntry.getString("subchangetype");
					// 数量变更、单价变更
					if (StringUtils.equals(ChangeTypeEnum.NUMBERCHANGE.getValue(), subChangeType)
							|| StringUtils.equals(ChangeTypeEnum.PRICECHANGE.getValue(),
									subChangeType)) {
						// 变更价税合计
						BigDecimal ofTaxAmount = (BigDecimal)changeEntry.get("hsbgje");
						// 按税率拆出金额
						BigDecimal amount = getWithoutTaxValue(changeEntry.getBigDecimal("taxrate1"),ofTaxAmount);
						// 税额 = 变更价税合计 - 金额
						BigDecimal tax = NumberHelper.subtract(ofTaxAmount, amount);
						// Example: hsbgje 113 at 13 adds 113 and 13 in a (+) template and removes
						// them in a (-) template.
						if (flag == 1) {
							revisionoftaxamount = NumberHelper.add(revisionoftaxamount, ofTaxAmount);
							taxAmount = NumberHelper.add(taxAmount, tax);
						} else if (flag == -1) {
							revisionoftaxamount = NumberHelper.subtract(revisionoftaxamount,ofTaxAmount);
							taxAmount = NumberHelper.subtract(taxAmount, tax);
						}
					}
					// 新增清单
					else if (StringUtils.equals(ChangeTypeEnum.DETAILLISTING.getValue(),subChangeType)) {
						// 价税合计
						BigDecimal oftax = (BigDecimal) changeEntry.get("oftax");
						// 税额
						BigDecimal tax = (BigDecimal) changeEntry.get("tax");
						if (flag == 1) {
							revisionoftaxamount = NumberHelper.add(revisionoftaxamount, oftax);
							taxAmount = NumberHelper.add(taxAmount, tax);
						} else if (flag == -1) {
							revisionoftaxamount = NumberHelper.subtract(revisionoftaxamount,oftax);
							taxAmount = NumberHelper.subtract(taxAmount, tax);
						}

						// 原清单为末级时，收集起来以调整其原金额
						DynamicObject parent = this.getOriginalParent(changeEntry, subEntrys);
						// Replaced leaves are collected by sign, so that (+) templates remove
						// their old totals and (-) templates add them back below.
						if (parent != null && parent.getBoolean("isleaf")) {
							if (flag == 1) {
								addParentMap.put(parent.getPkValue(),
										BusinessDataServiceHelper.loadSingle(parent.getPkValue(),
												"pmct_contractlist"));
							} else if (flag == -1) {
								subtractParentMap.put(parent.getPkValue(),
										BusinessDataServiceHelper.loadSingle(parent.getPkValue(),
												"pmct_contractlist"));
							}
						}
					}
					// 税率变更
					else if (StringUtils.equals(ChangeTypeEnum.TAXRATECHGANGE.getValue(),
							subChangeType)) {
						// 是否含税
						Boolean isOfTaxContract = (Boolean) this.getModel().getValue("isoftaxcontract");
						// 变更不含税金额
						BigDecimal curbgbhsje = (BigDecimal) changeEntry.get("curbgbhsje");
						// 变更价税合计
						BigDecimal ofTaxAmount = (BigDecimal) changeEntry.get("hsbgje");
						// Rate-change rows: tax-inclusive contracts zero the running total and
						// subtract curbgbhsje from the tax; tax-exclusive ones apply hsbgje to
						// both the total and the tax, with the template's sign.
						if (flag == 1) {
							// 含税时累计变更价税合计为零
							if (Boolean.TRUE.equals(isOfTaxContract)) {
								revisionoftaxamount = BigDecimal.ZERO;
								taxAmount = NumberHelper.subtract(taxAmount, curbgbhsje);
							} else {
								revisionoftaxamount = NumberHelper.add(revisionoftaxamount, ofTaxAmount);
								taxAmount = NumberHelper.add(taxAmount, ofTaxAmount);
							}
						} else if (flag == -1) {
							// 含税时累计变更价税合计为零
							if (Boolean.TRUE.equals(isOfTaxContract)) {
								revisionoftaxamount = BigDecimal.ZERO;
								taxAmount = NumberHelper.subtract(taxAmount, curbgbhsje);
							} else {
								revisionoftaxamount = NumberHelper.subtract(revisionoftaxamount, ofTaxAmount);
								taxAmount = NumberHelper.subtract(taxAmount, ofTaxAmount);
							}
						}

					}
				}
			}
		}

		// (+)模板中被细分的原清单，扣减其原价税合计和税额
		Set<Map.Entry<Object, DynamicObject>> entries = addParentMap.entrySet();
		// A leaf replaced in a (+) template with a last total of 113 at 13 removes 113 and 13.
		for (Map.Entry<Object, DynamicObject> entry : entries) {
			DynamicObject parent = entry.getValue();
			BigDecimal lastOfTaxAmount = parent.getBigDecimal("lstoftaxamount");
			BigDecimal taxrate = parent.getBigDecimal("taxrate");
			BigDecimal amount = getWithoutTaxValue(taxrate, lastOfTaxAmount);
			BigDecimal tax = NumberHelper.subtract(lastOfTaxAmount, amount);
			revisionoftaxamount = NumberHelper.subtract(revisionoftaxamount, lastOfTaxAmount);
			taxAmount = NumberHelper.subtract(taxAmount, tax);
		}

		// (-)模板中被细分的原清单，加回其原价税合计和税额
		Set<Map.Entry<Object, DynamicObject>> entries1 = subtractParentMap.entrySet();
		// A leaf replaced in a (-) template gets its last total and tax added back, mirroring the
		// loop above.
		for (Map.Entry<Object, DynamicObject> entry : entries1) {
			DynamicObject parent = entry.getValue();
			BigDecimal lastOfTaxAmount = parent.getBigDecimal("lstoftaxamount");
			BigDecimal taxrate = parent.getBigDecimal("taxrate");
			BigDecimal amount = getWithoutTaxValue(taxrate, lastOfTaxAmount);
			BigDecimal tax = NumberHelper.subtract(lastOfTaxAmount, amount);
			revisionoftaxamount = NumberHelper.add(revisionoftaxamount, lastOfTaxAmount);
			taxAmount = NumberHelper.add(taxAmount, tax);
		}
		// 累计变更金额
		BigDecimal revisionAmount = NumberHelper.subtract(revisionoftaxamount, taxAmount);
		// 是否超出范围
		boolean isOutOfRand = checkIsOutOfRand(revisionoftaxamount, taxAmount, revisionAmount);
		// Out of range returns false and leaves the header untouched. Otherwise the cumulative
		// fields and the after-change values are written; for example a before total of 1130 plus
		// a change of 226 gives 1356.
		if (isOutOfRand) {
			return false;
		}
		model.setValue("revisionoftaxamount", revisionoftaxamount);
		model.setValue("taxamount", taxAmount);
		model.setValue("revisionamount", revisionAmount);
		// 变更前价税合计
		BigDecimal srcAmountoftax = (BigDecimal) model.getValue("srcamountoftax");
		// 变更前税额
		BigDecimal srcTaxAmount = (BigDecimal) model.getValue("srctaxamount");
		// 变更前金额
		BigDecimal srcAmount = (BigDecimal) model.getValue("srcamount");
		//  变更后价税合计=变更前价税合计+累计变更价税合计
		model.setValue("latestamountoftax", NumberHelper.add(srcAmountoftax, revisionoftaxamount));
		//  变更后税额=变更前税额+累计变更税额
		model.setValue("latesttaxamount", NumberHelper.add(srcTaxAmount, taxAmount));
		//  变更后金额=变更前金额+累计变更金额
		model.setValue("latestamount", NumberHelper.add(srcAmount, revisionAmount));
		return true;
	}

	// 查找变更分录对应的原清单：有原上级清单直接返回，否则沿上级新增清单递归查找
	private DynamicObject getOriginalParent(DynamicObject changeEntry,
			DynamicObjectCollection subEntrys) {
		// Follows superlistingid links through the new-listing rows of the same template until a
		// row with an original parentlisting is found. A missing row in the chain, or a row with
		// neither link, yields null.
		if (changeEntry != null) {
			DynamicObject parentListing = changeEntry.getDynamicObject("parentlisting");
			long superListingId = changeEntry.getLong("superlistingid");
			if (parentListing != null) {
				return parentListing;
			}
			else if (parentListing == null && superListingId != 0) {
				return getOriginalParent(findParentIndex(superListingId, subEntrys), subEntrys);
			}
		}
		return null;
	}

	private DynamicObject findParentIndex(long superListingId,
			DynamicObjectCollection subEntrys) {
		// Returns the matching row itself, not an index, matching on newlistingid; the first match
		// wins, and no match gives null.
		for (DynamicObject entry : subEntrys) {
			if (entry.getLong("newlistingid") == superListingId) {
				return entry;
			}
		}
		return null;
	}

	private BigDecimal getWithoutTaxValue(BigDecimal taxRate, BigDecimal value) {
		// The rate is a percentage: 113 at 13 gives 113 / 1.13 = 100, to 10 places half-up
		// (rounding mode 4). Dividing the rate by 100 is always exact.
		BigDecimal rate = taxRate.divide(BigDecimal.valueOf(100));
		return value.divide(BigDecimal.ONE.add(rate), 10, 4);
	}

	private BigDecimal getTaxRateByAmount(BigDecimal amount, BigDecimal taxAmount) {
		// Returns a percentage: a tax of 130 on an amount of 1000 gives 13. A zero amount returns
		// zero instead of dividing.
		if (amount.compareTo(BigDecimal.ZERO) == 0) {
			return BigDecimal.ZERO;
		}
		BigDecimal taxRate = taxAmount.divide(amount, 10, 4);
		return taxRate.multiply(BigDecimal.valueOf(100));
	}

	// 含税值 = 不含税值 *（1+税率）
	private BigDecimal getOfTaxValue(BigDecimal rate, BigDecimal value) {
		// 100 at 13 gives 113. The rate fraction is kept to 10 places, rounded half-up.
		BigDecimal taxrate = rate.divide(new BigDecimal("100"), 10, RoundingMode.HALF_UP);
		return value.multiply(taxrate.add(BigDecimal.ONE));
	}

	// 是否超出金额控制范围，遇到空值停止校验
	private boolean checkIsOutOfRand(BigDecimal... bigDecimals) {
		// Checks the values in order and stops at the first null, so values after a null are not
		// checked. Returns true as soon as one value is above MAX_CONTROL_DECIMAL or below
		// MIN_CONTROL_DECIMAL.
		for (BigDecimal bigDecimal : bigDecimals) {
			if (bigDecimal == null) {
				break;
			}
			if (bigDecimal.compareTo(MAX_CONTROL_DECIMAL) > 0
					|| bigDecimal.compareTo(MIN_CONTROL_DECIMAL) < 0) {
				return true;
			}
		}
		return false;
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
		// Only the contract field is filtered, by ContractHelper according to the form's entity id
		// and pay direction. Forms other than the two change forms leave the list unfiltered.
		String propertyName = beforeF7SelectEvent.getProperty().getName();
		ListShowParameter parameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
		if (propertyName.equals("contract")) {
			String formId = this.getView().getEntityId();
			if (StringUtils.equals(formId, "pmct_incontractrevision")) {
				// 按状态过滤收款合同
				ContractHelper.getContractByStatus(formId, parameter,
						PayDirectionEnum.IN.getValue());
			} else if (StringUtils.equals(formId, "pmct_outcontractrevision")) {
				// 按状态过滤付款合同
				ContractHelper.getContractByStatus(formId, parameter,
						PayDirectionEnum.OUT.getValue());
			}
		}
	}

	/**
	 * 是否是付款合同
	 * 
	 * @return
	 */
	private boolean isOutContract() {
		// Based on the bill's paydirection field; any other or empty value counts as income.
		String payDirection = this.getModel().getDataEntity().getString("paydirection");
		return StringUtils.equals(payDirection, PayDirectionEnum.OUT.getValue());
	}

	/**
	 * 按变更标准获取合同已结算、已申请或已开票的金额
	 * 
	 * @param contract 合同
	 * @param isOfTaxContract 是否含税
	 * @return
	 */
	private BigDecimal getTaxAmountByStandard(DynamicObject contract, Boolean isOfTaxContract) {
		// The contract is reloaded as pmct_outcontract to read its totals. The change standard
		// picks the settled, applied or invoiced total, tax-inclusive or not, and a standard
		// matching none of these returns zero.
		contract = BusinessDataServiceHelper.loadSingle(contract.getPkValue(),
				"pmct_outcontract");
		String changeStandard = (String) this.getModel().getValue("changestandard");
		// 含税
		if (Boolean.TRUE.equals(isOfTaxContract)) {
			// 按结算
			if (ContractChangeStandardEnum.CONTRACTSETTLE.getValue().equals(changeStandard)) {
				return contract.getBigDecimal("totalsettleoftaxamount");
			}
			// 按申请
			if (ContractChangeStandardEnum.CONTRACTAPPLY.getValue().equals(changeStandard)) {
				return contract.getBigDecimal("totalapplyoftaxamount");
			}
			// 按发票
			if (ContractChangeStandardEnum.CONTRACTINVOICE.getValue().equals(changeStandard)) {
				return contract.getBigDecimal("totalinvoiceoftaxamount");
			}

		} else {
			// 按结算
			if (ContractChangeStandardEnum.CONTRACTSETTLE.getValue().equals(changeStandard)) {
				return contract.getBigDecimal("totalsettleamount");
			}
			// 按申请
			if (ContractChangeStandardEnum.CONTRACTAPPLY.getValue().equals(changeStandard)) {
				return contract.getBigDecimal("totalapplyamount");
			}
			// 按发票
			if (ContractChangeStandardEnum.CONTRACTINVOICE.getValue().equals(changeStandard)) {
				return contract.getBigDecimal("totalinvoiceamount");
			}
		}
		return BigDecimal.ZERO;
	}

	/**
	 * 按变更标准获取指定分录行已结算、已申请或已开票的金额
	 * 
	 * @param index 分录行索引
	 * @return
	 */
	private BigDecimal getEntryTaxAmountByStandard(int index) {
		// Same choice per row, reading the row's settled, applied or invoiced fields.
		// updateEntryAmountByChangeRate uses it to exclude the portion already counted.
		IDataModel model = this.getModel();
		Boolean isOfTaxContract = (Boolean) model.getValue("isoftaxcontract");
		String changeStandard = (String) model.getValue("changestandard");
		// 含税
		if (Boolean.TRUE.equals(isOfTaxContract)) {
			// 按结算
			if (ContractChangeStandardEnum.CONTRACTSETTLE.getValue().equals(changeStandard)) {
				return (BigDecimal) model.getValue("yijiesuanhsje",index);
			}
			// 按申请
			if (ContractChangeStandardEnum.CONTRACTAPPLY.getValue().equals(changeStandard)) {
				return (BigDecimal) model.getValue("applytaxamount", index);
			}
			// 按发票
			if (ContractChangeStandardEnum.CONTRACTINVOICE.getValue().equals(changeStandard)) {
				return (BigDecimal) model.getValue("invoicetaxamount", index);
			}

		} else {
			// 按结算
			if (ContractChangeStandardEnum.CONTRACTSETTLE.getValue().equals(changeStandard)) {
				return (BigDecimal) model.getValue("settledamt",index);
			}
			// 按申请
			if (ContractChangeStandardEnum.CONTRACTAPPLY.getValue().equals(changeStandard)) {
				return (BigDecimal) model.getValue("applyamount", index);
			}
			// 按发票
			if (ContractChangeStandardEnum.CONTRACTINVOICE.getValue().equals(changeStandard)) {
				return (BigDecimal) model.getValue("invoiceamount", index);
			}
		}
		return BigDecimal.ZERO;
	}

	// 按分录目标税率重算税率变更金额
	private void updateEntryAmountByChangeRate(int index) {
		// Needs a contract. The row index refers to the template selected in the grid. When the
		// old and target rates are equal, all differences are zeroed and the tax-inclusive price
		// is kept.
		DynamicObject contract = (DynamicObject) this.getModel().getValue("contract");
		if (null != contract) {
			contract = BusinessDataServiceHelper.loadSingle(contract.getPkValue(),
					"pmct_contracttpl");
			DynamicObject currency = contract.getDynamicObject("currency");
			// 金额精度
			int amtPrecision = currency == null ? 4 : currency.getInt("amtprecision");
			IDataModel model = this.getModel();
			// 分录目标税率
			BigDecimal curTaxrate = (BigDecimal) model.getValue("changedtaxrate1", index);
			// 含税
			Boolean isOfTaxContract = (Boolean) this.getModel().getValue("isoftaxcontract");
			BigDecimal taxRate1 = (BigDecimal) model.getValue("taxrate1", index);
			if (taxRate1.compareTo(curTaxrate) == 0) {
				BigDecimal priceOfTax = (BigDecimal) model.getValue("hanshuidanj", index);
				model.setValue("biangenghouhsdj", priceOfTax, index);
				model.setValue("curbgse", BigDecimal.ZERO, index);
				model.setValue("curbgbhsje", BigDecimal.ZERO, index);
				model.setValue("hsbgje", BigDecimal.ZERO, index);
			} else {
				// Inclusive: the total stays fixed and the amount moves. With precision 2, oftax
				// 113, nothing counted and a rate going from 13 to 9: 113 / 1.09 = 103.67 and 113
				// / 1.13 = 100.00, so curbgbhsje is 3.67, curbgse is -3.67, hsbgje is 0 and the
				// after-change total stays 113.
				if (Boolean.TRUE.equals(isOfTaxContract)) {
					// 含税：价税合计不变，按剩余价税合计重算金额差
					BigDecimal yijiesuanhsje = this.getEntryTaxAmountByStandard(index);
					BigDecimal ofTax = (BigDecimal) model.getValue("oftax", index);
					BigDecimal currRate = BigDecimal.ONE
							.add(curTaxrate
									.divide(new BigDecimal("100"), amtPrecision, RoundingMode.HALF_UP));
					BigDecimal preRate = BigDecimal.ONE
							.add(taxRate1
									.divide(new BigDecimal("100"), amtPrecision, RoundingMode.HALF_UP));
					BigDecimal currAmt = ofTax.subtract(yijiesuanhsje).divide(currRate, amtPrecision, RoundingMode.HALF_UP);
					BigDecimal preAmt = ofTax.subtract(yijiesuanhsje).divide(preRate, amtPrecision, RoundingMode.HALF_UP);
					BigDecimal changeAmt = currAmt.subtract(preAmt);

					// Writing curbgse inside init skips entryEntityCurbgseChanged, which would
					// derive curbgbhsje from hsbgje; curbgbhsje is written here directly instead.
					model.beginInit();
					model.setValue("curbgse", BigDecimal.ZERO.subtract(changeAmt), index);
					model.endInit();
					model.setValue("curbgbhsje", changeAmt, index);
					this.getView().updateView("curbgse", index);
					// 含税单价不变
					BigDecimal hanshuidanj = (BigDecimal) model.getValue("hanshuidanj", index);
					model.setValue("biangenghouhsdj", hanshuidanj, index);
					model.setValue("hsbgje", BigDecimal.ZERO, index);
					this.getModel().setValue("bghhszje", ofTax, index);
				} else {
					// 不含税：金额不变，按剩余金额重算税额差
					BigDecimal amount = (BigDecimal) model.getValue("amount", index);
					BigDecimal settledAmt = this.getEntryTaxAmountByStandard(index);
					BigDecimal currRate = curTaxrate
							.divide(new BigDecimal("100"), amtPrecision, RoundingMode.HALF_UP);
					BigDecimal preRate = taxRate1
							.divide(new BigDecimal("100"), amtPrecision, RoundingMode.HALF_UP);
					BigDecimal currAmt = amount.subtract(settledAmt).multiply(currRate);
					BigDecimal preAmt = amount.subtract(settledAmt).multiply(preRate);
					// 变更前后税额差
					BigDecimal changeAmt = currAmt.subtract(preAmt);
					model.beginInit();
					model.setValue("curbgse",changeAmt.subtract(BigDecimal.ZERO), index);
					model.endInit();
					// 变更价税合计
					model.setValue("hsbgje", changeAmt, index);
					this.getView().updateView("curbgse", index);
					// 变更后含税单价 = 单价 *（1+目标税率）
					BigDecimal price = (BigDecimal) model.getValue("price", index);
					// The after-change price is the unit price grossed up at the target rate: 100
					// at 9 gives 109.
					model.setValue("biangenghouhsdj",	price.multiply(BigDecimal.ONE.add(
							curTaxrate.divide(new BigDecimal("100"),
									amtPrecision, RoundingMode.HALF_UP))),
							index);
					// 变更不含税金额
					model.setValue("curbgbhsje", BigDecimal.ZERO, index);
					// 变更后价税合计
					BigDecimal ofTax = (BigDecimal) model.getValue("oftax", index);
					model.setValue("bghhszje", ofTax.add(changeAmt),	index);
				}
			}
		}
	}
}
