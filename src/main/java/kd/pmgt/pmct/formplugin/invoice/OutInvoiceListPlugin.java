/*
 * Handles the outgoing-invoice list's claim-against-contract, claim-against-project and
 * download-from-invoice-cloud actions. Both claim actions run in two passes. On the first pass
 * beforeDoOperation validates the selection, opens a single-select picker and cancels.
 * closedCallBack then re-invokes the same operation with the picked id in its option, so the
 * second pass skips the picker and proceeds. Download opens a date-range dialog; its callback
 * resolves the cloud config and URL, fetches a token, queries invoices, and processInvoice updates
 * or inserts them by invoice code and number.
 */
package kd.pmgt.pmct.formplugin.invoice;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.pmgt.pmbs.common.enums.ContractStatusEnum;
import kd.pmgt.pmbs.common.enums.OutInvoiceStatusEnum;
import kd.pmgt.pmbs.common.utils.ProjectPermissionHelper;
import kd.pmgt.pmbs.common.utils.TextHelper;
import kd.pmgt.pmct.common.utils.InvoiceUtils;

/**
 * 客户开票，票据箱。
 *
 */
public class OutInvoiceListPlugin extends AbstractListPlugin {

	/**
	 * Only the "claim", "download" and "noncontclaim" keys are intercepted; any other key passes
	 * through unchanged.
	 */
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		// The operation key read from the FormOperate decides which branch runs.
		FormOperate operate = (FormOperate) args.getSource();
		String operateKey = operate.getOperateKey();
		switch (operateKey) {
		case "claim":// 认领发票
			// verifyClaim loads each selected invoice and cancels the operation if any row is
			// already claimed or voided, showing the offending row numbers.
			ListSelectedRowCollection selCols = ((ListView) this.getView()).getSelectedRows()
					.getBillListSelectedRowCollection();
			boolean flag = verifyClaim(selCols);
			DynamicObject selectProject = null;
			// list holds the org ids handed to the contract permission filter; objects is filled
			// by verifyOrg with every distinct org among the selected invoices.
			List<Long> list = new ArrayList<>();
			HashSet<Long> objects = new HashSet<>();

			if (!flag) {
				args.setCancel(true);
				break;
			}
			int size = selCols.size();
			// With several rows, all must share one org; if they also share one project, that
			// project narrows the contract picker, otherwise selectProject stays null.
			if (size > 1) {
				// 批量选择
				Object[] primaryKeyValues = selCols.getPrimaryKeyValues();
				DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(primaryKeyValues,
						EntityMetadataCache.getDataEntityType("pmct_outinvoice"));
				// 判断组织是否唯一
				boolean verifyOrg = verifyOrg(dynamicObjects, objects);
				// 判断项目是否唯一
				boolean sameProjectFlag = this.verifyProjectOnly(dynamicObjects);
				// 属于同一项目时，以该项目作为选择项目
				if (sameProjectFlag) {
					selectProject = dynamicObjects[0].getDynamicObject("project");
				}
				// list is filled from objects before the org check, but the break below stops the
				// branch before list is used when orgs differ.
				list = new ArrayList<Long>(objects);
				if (!verifyOrg) {
					args.setCancel(true);
					break;
				}
			}
			// A single row contributes its own org and leaves selectProject null, since no project
			// check is made for one invoice.
			if (size == 1) {
				DynamicObject dynamicObject = BusinessDataServiceHelper
						.loadSingle(selCols.get(0).getPrimaryKeyValue(), "pmct_outinvoice");
				Object orgpk = dynamicObject.getDynamicObject("org").getPkValue();
				list.add(Long.valueOf(orgpk.toString()));
			}

			RefObject<String> contractId = new RefObject<String>();
			// The first pass has no contract_id option, so the picker opens and the claim is
			// cancelled. The callback re-invokes "claim" with contract_id set, this block is
			// skipped and the operation runs.
			if (!operate.getOption().tryGetVariableValue("contract_id", contractId)) {
				ListShowParameter parameter = ShowFormHelper.createShowListForm("pmct_contractf7", true, 2);
				parameter.setShowUsed(true);
				parameter.setShowApproved(true);
				parameter.setMultiSelect(false);
				// Contracts offered are limited by project permissions for the collected org ids
				// and, when all invoices share one, by that project.
				QFilter contractFilter = ProjectPermissionHelper.getPermContractFilter(list, false, selectProject,
						"pmct_outinvoice", operateKey);
				parameter.getListFilterParameter().getQFilters().add(contractFilter);
				// Only contracts with paydirection "in" whose status number is running or closed
				// are listed.
				QFilter paydirection = new QFilter("paydirection", "=", "in");
				parameter.getListFilterParameter().getQFilters().add(paydirection);
				QFilter contractStatusQfilter = new QFilter("contractstatus.number", "=", ContractStatusEnum.RUNNING.getValue())
						.or(new QFilter("contractstatus.number", "=", ContractStatusEnum.CLOSED.getValue()));
				parameter.getListFilterParameter().getQFilters().add(contractStatusQfilter);
				// The action id "pmct_incontract" is what closedCallBack matches to resume the
				// claim.
				CloseCallBack callBack = new CloseCallBack(this, "pmct_incontract");
				parameter.setCloseCallBack(callBack);
				this.getView().showForm(parameter);
				args.setCancel(true);
			}
			break;
		case "download":
			List<Long> orgIds = ((ListView) this.getView()).getSelectedMainOrgIds();
			// At least one selected main org is required; closedCallBack later uses only the first
			// of them.
			if (orgIds == null || orgIds.size() == 0) {
				this.getView().showTipNotification(ResManager.loadKDString("请选择组织。", "OutInvoiceListPlugin_24", "pmgt-pmct-formplugin"));
				break;
			}
			Map<String, Object> map = new HashMap<>();
			map.put("formId", "pmct_daterange");
			// Opens the date-range form modally with direction "out"; its return map supplies
			// beginDate, endDate and an optional selectType.
			FormShowParameter parameter = FormShowParameter.createFormShowParameter(map);
			parameter.getOpenStyle().setShowType(ShowType.Modal);
			CloseCallBack callBack = new CloseCallBack(this, "pmct_daterange");
			Map<String, Object> customParams = new HashMap<>(16);
			customParams.put("direction", "out");
			parameter.setCustomParams(customParams);
			parameter.setCloseCallBack(callBack);
			this.getView().showForm(parameter);
			break;
		case "noncontclaim":
			// Non-contract claim repeats the claimed/voided check but does not require the
			// invoices to share an org or project.
			selCols = ((ListView) this.getView()).getSelectedRows().getBillListSelectedRowCollection();
			flag = verifyClaim(selCols);
			if (!flag) {
				args.setCancel(true);
				break;
			}
			RefObject<String> projectId = new RefObject<String>();
			// Same two-pass pattern as "claim", keyed on the project_id option and the
			// "bd_project" callback.
			if (!operate.getOption().tryGetVariableValue("project_id", projectId)) {
				ListShowParameter param = ShowFormHelper.createShowListForm("bd_project", true, 2);
				param.setShowUsed(true);
				param.setShowApproved(true);
				param.setMultiSelect(false);
				long orgId = RequestContext.get().getOrgId();
				// Projects offered are limited to orgs returned by getAllSubordinateOrgs for the
				// current login org.
				List<Long> orgIdlist = OrgServiceHelper.getAllSubordinateOrgs(orgId, true);
				QFilter filter = new QFilter("org", "in", orgIdlist);
				param.getListFilterParameter().getQFilters().add(filter);
				CloseCallBack callBack2 = new CloseCallBack(this, "bd_project");
				param.setCloseCallBack(callBack2);
				this.getView().showForm(param);
				args.setCancel(true);
			}
			break;
		default:
		}

	}

	// 判断项目是否唯一
	private boolean verifyProjectOnly(DynamicObject[] outInvoices) {
		// Null, empty and single-invoice arrays all give false, and any invoice without a project
		// also gives false. Projects 5, 5, 5 give the set {5} and true; 5, 5, 7 give false.
		if (outInvoices == null || outInvoices.length <= 1) {
			return false;
		}
		Set<Long> projectIds = new HashSet<Long>();
		for (DynamicObject outInvoice : outInvoices) {
			DynamicObject project = outInvoice.getDynamicObject("project");
			if (project == null) {
				return false;
			}
			projectIds.add(project.getLong("id"));
		}
		return projectIds.size() == 1;

	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		FormOperate operate = (FormOperate) args.getSource();
		String operateKey = operate.getOperateKey();
		// Refreshing after the claim operations lets the list show each invoice's new claim state.
		if ("claim".equals(operateKey) || "unclaim".equals(operateKey) || "noncontclaim".equals(operateKey)) {
			this.getView().invokeOperation("refresh");
		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent event) {
		super.closedCallBack(event);
		// The three callbacks are told apart by action id, and each does nothing when the dialog
		// returns no data.
		if (event.getActionId().equals("pmct_daterange") && event.getReturnData() != null) {
			// Org ids are read again from the current selection, and only the first is used, both
			// for the cloud config and as the org of new invoices.
			List<Long> orgIds = ((ListView) this.getView()).getSelectedMainOrgIds();

			Map<String, Object> map = (Map<String, Object>) event.getReturnData();
			Date beginDate = (Date) map.get("beginDate");
			Date endDate = (Date) map.get("endDate");
			String selectType = null;
			if (map.get("selectType") != null) {
				selectType = map.get("selectType").toString();
			}

			// 参数设置
			String appId = null;// 发票云Appid
			String appSecret = null;// 发票云AppSecret
			String encryptKey = null;// 发票云加密key
			String taxNo = null;// 发票云授权税号
			// 获取发票云配置
			QFilter filter = new QFilter("org", "=", orgIds.get(0));
			QFilter enableFilter = new QFilter("enable", "=", "1");
			DynamicObject config = BusinessDataServiceHelper.loadSingle("pmct_invoiceconfig",
					"appid,appsecret,encryptkey,taxno", new QFilter[]{filter, enableFilter});
			if (config != null) {
				appId = config.getString("appid");
				appSecret = config.getString("appsecret");
				encryptKey = config.getString("encryptkey");
				taxNo = config.getString("taxno");
			} else {
				config = BusinessDataServiceHelper.loadSingle("er_bd_kdinvoicecloudcfg",
						"client_id,client_secret,encrypt_key,taxregnum", new QFilter[]{filter, enableFilter});
				if (config != null) {
					appId = config.getString("client_id");
					appSecret = config.getString("client_secret");
					encryptKey = config.getString("encrypt_key");
					taxNo = config.getString("taxregnum");
				}
			}
			// config is null here only when neither entity had an enabled row for the org.
			if (config == null) {
				this.getView().showErrorNotification(ResManager.loadKDString("当前组织没有维护发票云配置，请联系管理员。",
						"OutInvoiceListPlugin_22", "pmgt-pmct-formplugin"));
				return;
			}
			// 获取授权路径
			String url = null;// 发票云授权路径
			// The authorization URL comes from the pmct_inoviceurl record with billno
			// "invoiceurlbillno", or else from the invsm_param_configuration entry with the given
			// config_key.
			DynamicObject invoiceUrl = BusinessDataServiceHelper.loadSingle("pmct_inoviceurl", "url",
					new QFilter[]{new QFilter("billno", "=", "invoiceurlbillno")});
			if (invoiceUrl != null) {
				url = (String) invoiceUrl.get("url");
			} else {
				filter = new QFilter("config_key", "=", "dim_imc_config_fpy_url");
				DynamicObject urlConfig = BusinessDataServiceHelper.loadSingle("invsm_param_configuration",
						"config_value", new QFilter[]{filter});
				if (urlConfig != null) {
					url = urlConfig.getString("config_value");
				}
			}
			if (StringUtils.isEmpty(url)) {
				this.getView().showTipNotification(ResManager.loadKDString("未维护发票云授权配置，请联系管理员。",
						"OutInvoiceListPlugin_23", "pmgt-pmct-formplugin"));
				return;
			}

			// 获取token
			String resultString = InvoiceUtils.getToken(appId, appSecret, url);
			// 执行结果返回错误码
			if (resultString == null || resultString.isEmpty()) {
				this.getView().showTipNotification(
						ResManager.loadKDString("连接发票云失败。", "OutInvoiceListPlugin_2", "pmgt-pmct-formplugin"));
				return;
			}
			JSONObject result = JSONObject.parseObject(resultString);
			if (result == null) {
				this.getView().showTipNotification(
						ResManager.loadKDString("连接发票云失败。", "OutInvoiceListPlugin_2", "pmgt-pmct-formplugin"));
				return;
			}
			String errCode = result.getString("errcode");
			// Only errcode "0000" counts as success for the token call; a missing errcode also
			// fails.
			if (StringUtils.isEmpty(errCode) || !"0000".equals(errCode)) {

				this.getView().showTipNotification(String
						.format(ResManager.loadKDString("获取发票云Token失败，请联系管理员。", "OutInvoiceListPlugin_20",
								"pmgt-pmct-formplugin"),
								result.getString("description")));
				return;
			}
			String token = result.getString("access_token");
			// 查询销项发票数据
			String responseString = InvoiceUtils.queryOutInvoiceInfo(token, encryptKey, beginDate, endDate, selectType,
					taxNo, url);
			if (StringUtils.isEmpty(responseString)) {
				this.getView().showTipNotification(
						ResManager.loadKDString("连接发票云失败。", "OutInvoiceListPlugin_2", "pmgt-pmct-formplugin"));
				return;
			}
			JSONObject response = JSONObject.parseObject(responseString);
			String responseErrCode = response.getString("errcode");
			// Unlike the token check, a missing errcode in the query response is taken as success
			// and the data is processed.
			if (!StringUtils.isEmpty(responseErrCode) && !"0000".equals(responseErrCode)) {

				String description = response.getString("description");
				this.getView().showTipNotification(
						String.format(ResManager.loadKDString("错误码：%1$s，错误信息：%2$s", "OutInvoiceListPlugin_19",
								"pmgt-pmct-formplugin"), responseErrCode, description));

			} else {
				// New invoices get the first selected org, and the list control is refreshed
				// afterwards so saved rows appear.
				this.processInvoice(JSONObject.parseObject(responseString), orgIds.get(0));
				BillList billList = (BillList) this.getView().getControl("billlistap");
				billList.refresh();
			}
		} else if ("pmct_incontract".equals(event.getActionId()) && event.getReturnData() != null) {
			// The first picked contract's key becomes contract_id. Re-invoking "claim" re-enters
			// beforeDoOperation, which re-validates the selection and then lets the claim run.
			ListSelectedRowCollection rows = (ListSelectedRowCollection) event.getReturnData();
			if (rows.size() > 0) {
				String contractId = rows.get(0).getPrimaryKeyValue().toString();
				OperateOption operateOption = OperateOption.create();
				operateOption.setVariableValue("contract_id", contractId);
				this.getView().invokeOperation("claim", operateOption);
			}
		} else if ("bd_project".equals(event.getActionId()) && event.getReturnData() != null) {
			ListSelectedRowCollection rows = (ListSelectedRowCollection) event.getReturnData();
			if (rows.size() > 0) {
				// Same resume step for non-contract claim, passing the picked project key as
				// project_id.
				OperateOption operateOption = OperateOption.create();
				operateOption.setVariableValue("project_id", rows.get(0).getPrimaryKeyValue().toString());
				this.getView().invokeOperation("noncontclaim", operateOption);
			}
		}
	}

	// 将发票云返回的发票，保存到发票单据中
	private void processInvoice(JSONObject object, Long org) {
		// Invoices already stored with the same code and number are updated; all others are
		// inserted. Both lists are saved at the end.
		List<DynamicObject> updateList = new ArrayList<DynamicObject>();
		List<DynamicObject> insertList = new ArrayList<DynamicObject>();
		// With a missing or empty data array, both saves get empty arrays and the message reports
		// 0 downloaded and 0 updated.
		JSONArray invoiceArray = object.getJSONArray("data");
		if (invoiceArray != null && invoiceArray.size() > 0) {
			for (int index = 0; index < invoiceArray.size(); index++) {
				JSONObject invoice = invoiceArray.getJSONObject(index);
				String invoiceCode = invoice.getString("invoiceCode");
				String invoiceNo = invoice.getString("invoiceNo");
				// 查询发票单据是否存在
				QFilter invoiceFilter = new QFilter("invoicecode", "=", invoiceCode)
						.and(new QFilter("invoiceno", "=", invoiceNo));
				// Each cloud invoice costs one lookup, and only invoicestatus is loaded because an
				// existing bill changes only that field.
				DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("pmct_outinvoice", "invoicestatus",
						new QFilter[]{invoiceFilter});
				if (dynamicObject != null) {
					// 若存在，则更新发票状态
					dynamicObject.set("invoicestatus", invoice.getString("invoiceStatus"));
					updateList.add(dynamicObject);
				} else {
					// 若不存在，则使用参数组装到这个对象里，并进行新增
					dynamicObject = new DynamicObject(EntityMetadataCache.getDataEntityType("pmct_outinvoice"));
					dynamicObject.set("invoicetype", invoice.getString("invoiceType"));
					dynamicObject.set("org", org);
					// 设置创建组织
					Long loginOrg = RequestContext.get().getOrgId();
					long userId = Long.parseLong(RequestContext.get().getUserId());
					List<Long> userDepartment = UserServiceHelper.getUserDepartment(userId, false);
					if (userDepartment.contains(loginOrg)) {
						dynamicObject.set("createorg", loginOrg);
					} else {
						long userMainOrgId = UserServiceHelper.getUserMainOrgId(userId);
						dynamicObject.set("createorg", userMainOrgId);
					}
					// 给单据编号赋值
					CodeRuleInfo codeRuleInfo = CodeRuleServiceHelper.getCodeRule("pmct_outinvoice", dynamicObject,
							String.valueOf(RequestContext.get().getOrgId()));
					if (null != codeRuleInfo) {
						dynamicObject.set("billno", CodeRuleServiceHelper.getNumber(codeRuleInfo, dynamicObject));
					} else {
						// 获取发票云返回的serialNo作为单据编号
						dynamicObject.set("billno", invoice.getString("serialNo"));
					}
					// Downloaded invoices always get source "01".
					dynamicObject.set("source", "01");
					dynamicObject.set("invoicecode", invoice.getString("invoiceCode"));
					dynamicObject.set("invoiceno", invoice.getString("invoiceNo"));
					dynamicObject.set("invoicedate", invoice.getDate("invoiceDate"));
					dynamicObject.set("invoicestatus", invoice.getString("invoiceStatus"));
					// Cloud invoiceAmount maps to totalamount, totalTaxAmount to totaltax and
					// totalAmount to totaloftaxamount; the similar names map to different fields.
					dynamicObject.set("totalamount", invoice.getBigDecimal("invoiceAmount"));// 合计金额
					dynamicObject.set("totaltax", invoice.getBigDecimal("totalTaxAmount"));// 合计税额
					dynamicObject.set("totaloftaxamount", invoice.getBigDecimal("totalAmount"));// 价税合计
					// 填充基础数据
					String buyerName = invoice.getString("buyerName");// 购方名称
					// The buyer is linked only when a bd_bizpartner matches the name exactly;
					// otherwise the field stays empty, while tax number, bank and address are
					// still copied.
					if (buyerName != null && !buyerName.isEmpty()) {
						QFilter buyerFilter = new QFilter("name", "=", buyerName);
						DynamicObject buyer = BusinessDataServiceHelper.loadSingle("bd_bizpartner", "name",
								new QFilter[]{buyerFilter});
						if (buyer != null) {
							dynamicObject.set("buyer", buyer);
						}
					}
					dynamicObject.set("buyertaxno", invoice.getString("buyerTaxNo"));
					String buyerBankAccount = invoice.getString("buyerAccount");
					// The cloud sends bank and account as one string and address and phone as
					// another; TextHelper splits each into its two fields.
					dynamicObject.set("buyerbank", TextHelper.getBankName(buyerBankAccount));// 开户行
					dynamicObject.set("buyeraccount", TextHelper.getBankNum(buyerBankAccount));// 开户账户
					String buyerAddressPhone = invoice.getString("buyerAddressPhone");
					dynamicObject.set("buyeraddress", TextHelper.getAddress(buyerAddressPhone));// 地址
					dynamicObject.set("buyerphone", TextHelper.getPhoneNum(buyerAddressPhone));// 电话
					String saleName = invoice.getString("salerName");// 销方名称
					if (saleName != null && !saleName.isEmpty()) {
						// The seller name is matched against bos_org, not against business
						// partners like the buyer.
						QFilter saleFilter = new QFilter("name", "=", saleName);
						DynamicObject saler = BusinessDataServiceHelper.loadSingle("bos_org", "name",
								new QFilter[]{saleFilter});
						if (saler != null) {
							dynamicObject.set("seller", saler);
						}
					}
					String salerBankAccount = invoice.getString("salerAccount");
					dynamicObject.set("sellerbank", TextHelper.getBankName(salerBankAccount));// 开户行
					dynamicObject.set("selleraccount", TextHelper.getBankNum(salerBankAccount));// 开户账户

					String salerAddressPhone = invoice.getString("salerAddressPhone");
					dynamicObject.set("selleraddress", TextHelper.getAddress(salerAddressPhone));// 地址
					dynamicObject.set("sellerphone", TextHelper.getPhoneNum(salerAddressPhone));// 电话
					// Every inserted bill starts with billstatus "C", isused false and the current
					// time as createtime.
					dynamicObject.set("billstatus", "C");
					dynamicObject.set("isused", false);
					dynamicObject.set("createtime", new Date());
					DynamicObjectCollection entryentitys = dynamicObject.getDynamicObjectCollection("entryentity");
					// A fresh collection parented to the new bill collects the detail lines and
					// replaces entryentity once all items are added.
					DynamicObjectCollection collection = new DynamicObjectCollection(
							entryentitys.getDynamicObjectType(), dynamicObject);
					// 获取发票明细数据
					JSONArray items = invoice.getJSONArray("items");
					if (items != null && items.size() > 0) {
						for (int i = 0; i < items.size(); i++) {
							JSONObject item = items.getJSONObject(i);
							DynamicObject entry = new DynamicObject(entryentitys.getDynamicObjectType());
							entry.set("name", item.getString("goodsName"));// 服务名称
							entry.set("model", item.getString("specModel"));// 规格型号
							// The unit is linked only when a bd_measureunits row matches the name;
							// otherwise it is left empty.
							String unitName = item.getString("unit");// 计量单位
							if (unitName != null && !unitName.isEmpty()) {
								QFilter unitFilter = new QFilter("name", "=", unitName);
								DynamicObject unit = BusinessDataServiceHelper.loadSingle("bd_measureunits", "name",
										new QFilter[]{unitFilter});
								if (unit != null) {
									entry.set("unit", unit);
								}
							}
							entry.set("qty", item.getBigDecimal("num"));// 数量
							BigDecimal price = item.getBigDecimal("unitPrice");// 单价
							entry.set("price", price);
							BigDecimal amount = item.getBigDecimal("detailAmount");// 金额
							entry.set("amount", amount);
							BigDecimal tax = item.getBigDecimal("taxRate");// 税率
							if (tax != null) {
								// The cloud rate is scaled by 100 to match bd_taxrate, so 0.13
								// becomes 13. The base-data link is set only when exactly one rate
								// matches, but taxvalue is always set.
								QFilter taxFilter = new QFilter("taxrate", "=",
										tax.multiply(new BigDecimal("100")));
								DynamicObject[] taxRate = BusinessDataServiceHelper.load("bd_taxrate", "name",
										new QFilter[]{taxFilter});
								if (taxRate != null && taxRate.length == 1) {
									entry.set("taxrate", taxRate[0]);
								}
								entry.set("taxvalue", tax.multiply(new BigDecimal("100")));// 税率
								if (price != null) {
									// Tax-inclusive unit price is price × (1 + rate), for example
									// 100 × 1.13 = 113.
									entry.set("oftaxprice", price.multiply(new BigDecimal("1").add(tax)));// 含税单价
								}

							}
							BigDecimal taxamount = item.getBigDecimal("taxAmount");// 税额
							entry.set("tax", taxamount);
							// The tax-inclusive amount is set only when both parts exist, for
							// example 100 + 13 = 113.
							if (amount != null && taxamount != null) {
								entry.set("oftaxamount", amount.add(taxamount));// 价税合计
							}
							collection.add(entry);
						}
					}
					dynamicObject.set("entryentity", collection);
					// 放到插入数据队列里
					insertList.add(dynamicObject);
				}
			}

		}
		// 数据保存
		SaveServiceHelper.save(updateList.toArray(new DynamicObject[updateList.size()]));
		SaveServiceHelper.save(insertList.toArray(new DynamicObject[insertList.size()]));
		this.getView().showTipNotification(
				String.format(ResManager.loadKDString("下载%1$s条数据，更新%2$s条数据。", "OutInvoiceListPlugin_15",
						"pmgt-pmct-formplugin"), insertList.size(), updateList.size()));
	}

	// 校验发票是否可以被认领
	private boolean verifyClaim(ListSelectedRowCollection selCols) {
		// rowIndexList collects row keys of claimed invoices and rowCancelIndexList those of
		// voided ones; each selected invoice is loaded on its own.
		List<Integer> rowIndexList = new ArrayList<>();
		List<Integer> rowCancelIndexList = new ArrayList<>();
		// 已认领不能再次认领。且无法合同认领也无法进行非合同认领
		for (ListSelectedRow selRow : selCols) {
			Object invPk = selRow.getPrimaryKeyValue();
			DynamicObject outv = BusinessDataServiceHelper.loadSingle(invPk, "pmct_outinvoice",
					"name,number,isclaimed,invoicestatus");
			boolean isClaimed = outv.getBoolean("isclaimed");
			String invoiceStatus = outv.getString("invoicestatus");
			// A row that is both claimed and voided lands in both lists, but only the claimed
			// message is shown because that check returns first.
			if (isClaimed)
				rowIndexList.add(selRow.getRowKey());

			if (OutInvoiceStatusEnum.CANCEL_6.getValue().equals(invoiceStatus))
				rowCancelIndexList.add(selRow.getRowKey());
		}

		// Row keys are zero-based and are sorted and shifted by one for display. Keys 2 and 0
		// become "1、3".
		Collections.sort(rowIndexList);
		if (rowIndexList.size() > 0) {
			StringBuffer rowIndexs = new StringBuffer();
			for (int i = 0; i < rowIndexList.size(); i++) {
				rowIndexs.append(rowIndexList.get(i) + 1);
				if (i != (rowIndexList.size() - 1)) {
					rowIndexs.append("、");
				}
			}
			this.getView().showErrorNotification(
					String.format(ResManager.loadKDString("第%s行发票已认领，无法再次认领。", "OutInvoiceListPlugin_27",
							"pmgt-pmct-formplugin"), rowIndexs));
			return false;
		}

		// Voided rows are reported only when no selected row is already claimed.
		Collections.sort(rowCancelIndexList);
		if (rowCancelIndexList.size() > 0) {
			StringBuffer rowIndexs = new StringBuffer();
			for (int i = 0; i < rowCancelIndexList.size(); i++) {
				rowIndexs.append(rowCancelIndexList.get(i) + 1);
				if (i != (rowCancelIndexList.size() - 1)) {
					rowIndexs.append("、");
				}
			}
			this.getView().showErrorNotification(
					String.format(ResManager.loadKDString("第%s行发票已作废，无法进行合同认领。", "OutInvoiceListPlugin_17",
							"pmgt-pmct-formplugin"), rowIndexs));
			return false;
		}
		return true;
	}

	/**
	 * Every invoice's org id goes into the caller's set, which the caller reuses as its filter
	 * list. The result is true only with exactly one distinct org, so orgs 1, 1, 2 give {1, 2} and
	 * an error.
	 */
	private boolean verifyOrg(DynamicObject[] dynamicObjects, HashSet<Long> objects) {
		for (DynamicObject dynamicObject : dynamicObjects) {
			DynamicObject org = dynamicObject.getDynamicObject("org");
			Object pkValue = org.getPkValue();
			objects.add(Long.valueOf(pkValue.toString()));
		}
		if (objects.size() != 1) {
			this.getView().showErrorNotification(ResManager.loadKDString("选中的发票不属于同一组织，不能批量认领。",
					"OutInvoiceListPlugin_21", "pmgt-pmct-formplugin"));
			return false;
		}
		return true;
	}
}
