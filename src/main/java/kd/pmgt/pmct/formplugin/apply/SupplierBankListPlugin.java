/*
 * Handles the bank account field on rows of a bill whose contracted party is a supplier, whether
 * the account is picked from a popup of the supplier's bank entries or typed in. A button click
 * opens the popup with callback action "payeeaccountbank", and closedCallBack writes the chosen
 * bank name and account. A typed account goes through propertyChanged, which checks it against the
 * supplier's bank entries. On a match it fills bank, account name and bank name; otherwise it
 * warns and writes back the previous value. Bank lookup, the popup parameter and the bank-info
 * check come from ShowBankUtils.
 */
package kd.pmgt.pmct.formplugin.apply;

import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.TextEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.pmgt.pmct.common.utils.ShowBankUtils;

import org.apache.commons.lang3.StringUtils;

/**   
 *       供应商的银行账号界面插件
 */

public class SupplierBankListPlugin extends AbstractBillPlugIn {

	/**
	 * Set only while the old account is being written back, so that if the write re-enters
	 * propertyChanged with a value that is also not found, it does not restore again and loop.
	 */
	private boolean restoringAccount = false;

	/**
	 * 注册事件监听，主要是绑定银行账号选择按钮
	 * 
	 * @param e 事件
	 */
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		TextEdit account = this.getView().getControl("bankaccount");
		account.addButtonClickListener(this);
	}

	/**
	 * 按钮点击事件
	 * 
	 * @param evt 事件
	 */
	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control c = (Control) evt.getSource();
		String key = c.getKey().toLowerCase();
		if (key.equals("bankaccount")) {
			showBankInfoF7(); // 弹出银行账号F7
		}
	}

	/**
	 * 银行账号填写事件
	 * 
	 * @param e 事件
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		String propertyName = e.getProperty().getName();
		// Only the first change in the set is read; its row index addresses the entry row whose
		// contpartb, bebank, accountname and bankname are used.
		Object oldValue = e.getChangeSet()[0].getOldValue();
		int currentRowIndex = e.getChangeSet()[0].getRowIndex();
		String formId = getView().getEntityId();
		if (StringUtils.equals(propertyName, "bankaccount")) {
			// 校验输入的银行账号是否在供应商的银行信息中
			String newValue = (String) e.getChangeSet()[0].getNewValue();
			// A non-empty value is validated; an empty one clears the dependent fields in the else
			// branch.
			if (StringUtils.isNotEmpty(newValue)) {
				DynamicObject supplier = (DynamicObject) this.getModel().getValue("contpartb", currentRowIndex);

				// 校验银行信息
				boolean hasDefaultBankInfo = ShowBankUtils.hasDefaultBankInfo(supplier);
				if (!hasDefaultBankInfo) {
					// The typed account is discarded when ShowBankUtils reports no bank info for
					// the supplier.
					this.getModel().setValue("bankaccount", null, currentRowIndex);// 清空账号
					this.getView()
							.showTipNotification(ResManager.loadKDString("请维护对应供应商的银行信息。",
									"SupplierBankListPlugin_0", "pmgt-pmct-formplugin", new Object[] {}));
					return;
				}
				// The supplier is reloaded in full by primary key so that all its bank entries are
				// compared.
				supplier = BusinessDataServiceHelper.loadSingle(supplier.getPkValue(),
						EntityMetadataCache.getDataEntityType("bd_supplier"));
				DynamicObjectCollection bankCollection = supplier.getDynamicObjectCollection("entry_bank");
				boolean exist = false;
				for (DynamicObject bank : bankCollection) {
					// Matching is exact string equality, so an account typed with extra spaces or
					// other formatting is not found.
					if (!bank.getString("bankaccount").equals(newValue)) {
						continue;
					}
					exist = true;
					// 自动填回银行
					if (!StringUtils.equals("pmct_paymentregister", formId)) {
						this.getModel().setValue("bebank", bank.getDynamicObject("bank"), currentRowIndex);
						if (bank.getLocaleString("accountname") != null) {
							this.getModel().setValue("accountname", bank.getLocaleString("accountname").getLocaleValue(),
									currentRowIndex);
						}
					}

					if (bank.getDynamicObject("bank") != null) {
						this.getModel().setValue("bankname", bank.getDynamicObject("bank").getString("name"),
								currentRowIndex);
					}
					break;
				}
				if (!exist) {
					this.getView()
							.showTipNotification(ResManager.loadKDString("请输入正确的银行账号。",
									"SupplierBankListPlugin_2", "pmgt-pmct-formplugin", new Object[] {}));
					// Example: a row holding 6222 is changed to 9999, which no entry has; the tip
					// shows and 6222 is written back with the flag set, so a nested event for that
					// write does not restore again.
					if (!restoringAccount) {
						restoringAccount = true;
						try {
							this.getModel().setValue("bankaccount", oldValue, currentRowIndex);
						} finally {
							restoringAccount = false;
						}
					}
				}
			} else {
				// Clearing the account clears the same fields a match would have filled, with the
				// same payment-register exception.
				if (!StringUtils.equals("pmct_paymentregister", formId)) {
					this.getModel().setValue("bebank", null, currentRowIndex);
					this.getModel().setValue("accountname", null, currentRowIndex);
				}
				this.getModel().setValue("bankname", null, currentRowIndex);
			}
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
		if ("payeeaccountbank".equals(actionId)) {
			Object returnData = closedCallBackEvent.getReturnData();
			if (returnData != null) {
				ListSelectedRowCollection rowInfo = (ListSelectedRowCollection) returnData;
				// 取选中行分录Id，查询银行详情
				Object entryKey = rowInfo.getEntryPrimaryKeyValues()[0];
				DynamicObject bankRowObject = loadBankInfo((Long) entryKey);
				if (bankRowObject.getDynamicObject("bank") != null) {
					this.getModel().setValue("bankname", bankRowObject.getDynamicObject("bank").getString("name"));
				}
				// bankname is left unchanged when the entry has no bank, and these writes pass no
				// row index, unlike those in propertyChanged.
				this.getModel().setValue("bankaccount", bankRowObject.getString("bankaccount"));
			}
		}
	}

	/**
	 * 选择银行信息，弹出银行信息F7
	 */
	private void showBankInfoF7() {
		// 取合同乙方单据上的合同乙方
		DynamicObject supplier = (DynamicObject) this.getModel().getValue("contpartb");
		// No contracted party means no popup and no message.
		if (supplier == null) {
			return;
		}
		// 校验银行信息
		boolean hasDefaultBankInfo = ShowBankUtils.hasDefaultBankInfo(supplier);
		if (!hasDefaultBankInfo) {
			this.getView()
					.showTipNotification(ResManager.loadKDString("请维护对应供应商的银行信息。", "SupplierBankListPlugin_0",
							"pmgt-pmct-formplugin", new Object[] {}));
			return;
		}
		// 构造筛选界面，选择银行账号
		ListShowParameter lsp = ShowBankUtils.getBankInfoShowParameter(supplier.getPkValue(), "bd_supplier");
		// This action id must match the one closedCallBack checks.
		CloseCallBack closeCallBack = new CloseCallBack(this, "payeeaccountbank");
		lsp.setCloseCallBack(closeCallBack);
		this.getView().showForm(lsp);
	}

	/**
	 * 根据分录id，查询银行详情
	 * 
	 * @param entryPk 分录id
	 * @return 银行信息对象
	 */
	public DynamicObject loadBankInfo(Long entryPk) {
		// Looks up the bank entry by id within the supplier entity through ShowBankUtils.
		return ShowBankUtils.loadBankInfo(entryPk, "bd_supplier");
	}
}
