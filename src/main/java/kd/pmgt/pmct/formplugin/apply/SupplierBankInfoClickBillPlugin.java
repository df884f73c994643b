/*
 * Lets the user pick a payee bank account for the bill's supplier from a popup list of that
 * supplier's bank entries, then copies the chosen bank name and account number back onto the bill.
 * A button click on the account field leads to showBankInfoF7. That method checks that the
 * supplier has bank entries, builds a list form over the supplier entity's bank entry rows limited
 * to that supplier's entry ids, and opens it with the callback action "payeeaccountbank".
 * closedCallBack then reloads the chosen entry row by its id and writes the fields. The
 * list-building helpers share one FormConfig stored on the show parameter.
 */
package kd.pmgt.pmct.formplugin.apply;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.context.RequestContext;
import kd.bos.data.ParameterHelper;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.list.option.ListUserOption;
import kd.bos.entity.plugin.Plugin;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.TextEdit;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**   
* 选择银行信息控件事件
*/

public class SupplierBankInfoClickBillPlugin extends AbstractBillPlugIn {

	/**
	 * 注册事件监听，主要是绑定银行账号选择按钮
	 * 
	 * @param e 事件
	 */
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// The listener is bound here so clicks on the account field's button reach click below;
		// the key fetched here must match the one tested there.
		TextEdit account = this.getView().getControl("account");
		account.addButtonClickListener(this);
	}

	/**
	 * 按钮点击事件
	 */
	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control c = (Control) evt.getSource();
		// The key is lower-cased so the comparison with "account" holds whatever case the control
		// key uses.
		String key = c.getKey().toLowerCase();
		if (key.equals("account")) {
			showBankInfoF7(); // 弹出银行账号F7
		}
	}

	/**
	 * 弹出框回调，选择银行信息确认后，设置银行名称和账号
	 * 
	 * @param closedCallBackEvent 回调事件
	 */
	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		String actionId = closedCallBackEvent.getActionId();
		// Only the popup opened by showBankInfoF7 carries this action id; other callbacks fall
		// through untouched.
		if ("payeeaccountbank".equals(actionId)) {
			Object returnData = closedCallBackEvent.getReturnData();
			if (returnData != null) {
				ListSelectedRowCollection rowInfo = (ListSelectedRowCollection) returnData;
				// 取选中行分录Id，查询银行详情
				Object entryKey = rowInfo.getEntryPrimaryKeyValues()[0];
				// Only the first selected entry key is used, so a multi-row selection takes just
				// its first row.
				DynamicObject bankRowObject = loadBankInfo((Long) entryKey);
				getPageCache().put("bankaccountcache", bankRowObject.getString("bankaccount"));
				DynamicObject bank = bankRowObject.getDynamicObject("bank");
				// The bank field receives the bank's name as text, or null when the entry has no
				// bank set.
				this.getModel().setValue("bank", bank == null ? null : bank.getString("name"));
				this.getModel().setValue("account", bankRowObject.getString("bankaccount"));
			}
		}
	}

	/**
	 * 选择银行信息，弹出银行信息F7
	 */
	private void showBankInfoF7() {
		// 取单据上的供应商
		DynamicObject suppier = (DynamicObject) this.getModel().getValue("supplier");
		// Without a supplier there is nothing to list, so the click does nothing and shows no
		// message.
		if (suppier == null) {
			return;
		}
		// 校验银行信息
		boolean hasDefaultBankInfo = hasDefaultBankInfo(suppier);
		// hasDefaultBankInfo is true whenever the supplier has at least one bank entry, so this
		// tip appears only for suppliers with none.
		if (!hasDefaultBankInfo) {
			this.getView()
					.showTipNotification(ResManager.loadKDString("请维护对应供应商的银行信息。", "SupplierBankInfoClickBillPlugin_0",
							"pmgt-pmct-formplugin", new Object[] {}));
			return;
		}
		// 构造筛选界面，选择银行账号
		ListShowParameter lsp = getSupplierBankInfoShowParameter(suppier.getPkValue());
		// This action id must equal the one closedCallBack checks, or the chosen row is ignored.
		CloseCallBack closeCallBack = new CloseCallBack(this, "payeeaccountbank");
		lsp.setCloseCallBack(closeCallBack);
		this.getView().showForm(lsp);
	}

	/**
	 * 供应商银行信息F7
	 * 
	 * @param pk 供应商id
	 * @return 弹出表单参数对象
	 */
	private ListShowParameter getSupplierBankInfoShowParameter(Object pk) {

		// 构造筛选界面，选择银行账号
		Set<Long> entryIds = new HashSet<>(16);
		// 按供应商id加载供应商，收集其银行分录id
		DynamicObject supplier = BusinessDataServiceHelper.loadSingle(pk, "bd_supplier");
		// The supplier is loaded again by primary key to read its bank entry collection; if it is
		// not found, entryIds stays empty.
		if (supplier != null) {
			DynamicObjectCollection entryBank = supplier.getDynamicObjectCollection("entry_bank");
			if (!entryBank.isEmpty()) {
				// Entry primary keys are converted through their string form to Long, so the set
				// holds Long ids for the filter below; e.g. entries 101 and 102 give {101, 102}.
				entryIds = entryBank.stream().map(it -> Long.parseLong(it.getPkValue().toString()))
						.collect(Collectors.toSet());
			}
		}
		// 自定义展示列表中字段
		List<String> showFields = new ArrayList<>();
		// These are field paths on the bank entry rows that become the list columns; a dotted path
		// reads a property of a referenced record, such as the bank's name.
		showFields.add("bank.name");
		showFields.add("bankaccount");
		showFields.add("accountname");
		showFields.add("currency.name");
		showFields.add("isdefault_bank");
		ListShowParameter lsp = createDynamicListShowParameter("bd_supplier", "entry_bank", showFields);
		// 筛选供应商的银行信息行
		ListFilterParameter lfp = new ListFilterParameter();
		// An empty in-list is avoided by filtering on entry id 0 instead.
		if (!entryIds.isEmpty()) {
			lfp.setFilter(new QFilter("entry_bank.id", "in", entryIds));
		} else { // 如果没有分录行，界面查不到分录行
			lfp.setFilter(new QFilter("entry_bank.id", "=", 0L));
		}
		lsp.setListFilterParameter(lfp);
		lsp.setCaption(ResManager.loadKDString("供应商-银行信息", "SupplierBankInfoClickBillPlugin_1",
				"pmgt-pmct-formplugin", new Object[] {}));
		return lsp;
	}

	/**
	 * 创建动态展示列表
	 * 
	 * @param entity     实体名称
	 * @param entry      分录名称
	 * @param showFields 展示字段
	 * @return 展示表单参数对象
	 */
	private ListShowParameter createDynamicListShowParameter(String entity, String entry, List<String> showFields) {
		ListShowParameter lsp = ShowFormHelper.createShowListForm(entity, false, 2);
		lsp.setCustomParam("entity", entity);
		lsp.setCustomParam("entry", entry);
		lsp.setCustomParam("isEntryMain", Boolean.TRUE);
		lsp.setCustomParam("showFields", showFields);
		// clearPlugins runs before registerScript so the script ends up as the only plugin in the
		// list form's config; both, and setMergeRow, reach the same FormConfig through
		// getOrCreateFormConfig.
		clearPlugins(lsp);
		registerScript("kingdee.pmgt.pmct.mainpage.pmctdynamiclistscriptplugin", lsp);
		setMergeRow(false, lsp);
		lsp.setAppId("pmct");
		return lsp;
	}

	/**
	 * 注册动态加载脚本
	 * 
	 * @param script 脚本名称
	 * @param lsp    展示表单参数
	 */
	private void registerScript(String script, ListShowParameter lsp) {
		// The plugin list is changed in place, so the new plugin lands in the FormConfig held by
		// lsp.
		List<Plugin> plugins = getOrCreateFormConfig(lsp).getPlugins();
		Plugin plugin = new Plugin();
		plugin.setClassName(script);
		plugin.setType(1);
		plugins.add(plugin);
	}

	/**
	 * 清空脚本插件
	 * 
	 * @param lsp 展示表单参数对象
	 */
	private void clearPlugins(ListShowParameter lsp) {
		List<Plugin> plugins = getOrCreateFormConfig(lsp).getPlugins();
		plugins.clear();
	}

	/**
	 * 设置合并行属性
	 * 
	 * @param mergeRow 是否合并行
	 * @param lsp      表单参数对象
	 */
	private void setMergeRow(boolean mergeRow, ListShowParameter lsp) {
		// Starts from the list options stored for the current user and the list's bill form id,
		// then overrides only the merge-row flag, so the other saved options are kept.
		Map<String, Object> listUserOptions = ParameterHelper.getListOptions(
				Long.parseLong(RequestContext.get().getUserId()), lsp.getBillFormId(),
				getOrCreateFormConfig(lsp).getListUserOption(), null);

		ListUserOption listUserOption = new ListUserOption(listUserOptions);
		listUserOption.setMergeRow(mergeRow);
		lsp.setListUserOption(listUserOption);
	}

	/**
	 * 获取表单配置
	 * 
	 * @param lsp 表单参数对象
	 * @return 表单配置对象
	 */
	private FormConfig getOrCreateFormConfig(ListShowParameter lsp) {
		FormConfig formConfig = lsp.getFormConfig();
		// The config is fetched from the metadata cache on first use and stored on lsp, so later
		// calls see and modify that same object.
		if (formConfig == null) {
			formConfig = FormMetadataCache.getFormConfig(lsp.getFormId());
			lsp.setFormConfig(formConfig);
		}
		return formConfig;
	}

	/**
	 * 校验供应商是否填写银行信息，存在默认 或者 一个银行信息则合法
	 * 
	 * @param supplier 供应商
	 * @return 是否存在银行信息
	 */
	private boolean hasDefaultBankInfo(DynamicObject supplier) {
		if (supplier == null) {
			return false;
		}
		String entity = supplier.getDataEntityType().getName();
		// Reloads the supplier from cache by its primary key and entity name, so the check uses
		// the stored bank entries rather than the bill's reference.
		supplier = BusinessDataServiceHelper.loadSingleFromCache(supplier.getPkValue(), entity);
		DynamicObjectCollection bankColls = supplier.getDynamicObjectCollection("entry_bank");
		DynamicObject defaultBankAccountInfo = null;
		// Row 0 is always taken and any later default row replaces it, so the result is non-null
		// exactly when there is at least one entry; e.g. rows A, B(default) give B, and A alone
		// gives A.
		for (int i = 0; i < bankColls.size(); i++) {
			if (i == 0 || bankColls.get(i).getBoolean("isdefault_bank")) {
				defaultBankAccountInfo = bankColls.get(i);
			}
		}
		return defaultBankAccountInfo != null;
	}

	/**
	 * 根据分录id，查询银行详情
	 * 
	 * @param entryPk 分录id
	 * @return 银行信息对象
	 */
	public DynamicObject loadBankInfo(Long entryPk) {
		// Only the listed bank entry fields are selected, and the filter finds the supplier that
		// owns the entry; that supplier's entry rows come back, so the matching row is picked by
		// its primary key below.
		DynamicObject customerOrSupplier = BusinessDataServiceHelper.loadSingle("bd_supplier",
				"entry_bank.bankaccount, entry_bank.accountname, entry_bank.bank, entry_bank.isdefault_bank",
				new QFilter[] { new QFilter("entry_bank.id", "=", entryPk) });
		if (customerOrSupplier != null) {
			DynamicObjectCollection entryBanks = customerOrSupplier.getDynamicObjectCollection("entry_bank");
			for (DynamicObject row : entryBanks) {
				if (row.getPkValue().equals(entryPk)) {
					return row;
				}
			}
		}
		// Returns null when no supplier owns the entry or no row's key equals entryPk.
		return null;
	}
}
