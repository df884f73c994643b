/*
 * Runs the contract text (正文) workflow for contract, agreement and text template forms. It enables
 * or disables the text-finalize button based on bill status and on whether a linked
 * pmct_contdocbill exists. It routes the text and template operations either to the
 * pmct_contdocbill form or to a WebOffice design page, and copies the template document file when
 * saving a form opened with a "source" parameter. beforeTextEdit picks a text template from the
 * contract type, creates the linked text bill through initContDocBill when needed, and hands off
 * to openWebOfficeDesignView. As upload listener, remove and afterRemove delete linked text bills
 * or attachment rows and reset hasconttext on pmct_contracttpl.
 */
package kd.pmgt.pmct.formplugin.doc;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.form.helper.WebOfficeBrowserHelper;
import kd.bos.mvc.form.helper.WebOfficeBrowserParam;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.bos.url.UrlService;
import kd.pmgt.pmbs.business.utils.ContractTypeUtils;
import kd.pmgt.pmbs.common.enums.StatusEnum;
import kd.pmgt.pmct.common.enums.ContTemplateTypeEnum;
import kd.pmgt.pmct.common.utils.ContractOfficeUtil;
import kd.pmgt.pmct.formplugin.base.AbstractPmctFormPlugin;

/**
 * 放置 正文编辑  正文定稿 附件 相关逻辑
 */
public class ContractDocPlugin extends AbstractPmctFormPlugin implements UploadListener {

	/**
	 * Used only to log URL encoding and decoding failures.
	 */
	private static final Log log = LogFactory.getLog(ContractDocPlugin.class);

	/**
	 * Compared with the filesource column of a bos_attachment row in remove; only an attachment
	 * carrying this value causes the linked text bill to be deleted.
	 */
	private static final int WEBOFFICE_GEN = 100;
	/**
	 * Operation key that beforeDoOperation hands to beforeTextEdit.
	 */
	private static final String OPREATE_TEXT_EDIT = "textedit";
	private static final String VERSION = "version";

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Forms sharing this plugin may lack either panel, so each is null-checked; registering
		// this listener is what routes panel removals to remove and afterRemove.
		AttachmentPanel attachmentPanel = (AttachmentPanel) getView().getControl("attachmentpanel");
		if (attachmentPanel != null) {
			attachmentPanel.addUploadListener(this);
		}

		AttachmentPanel textAttachmentPanel = (AttachmentPanel) getView().getControl("textattachmentpanel");
		if (textAttachmentPanel != null) {
			textAttachmentPanel.addUploadListener(this);
		}
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// Only bills loaded from the database get the button state, since an unsaved bill has no
		// id to match a text bill against.
		boolean fromDatabase = this.getModel().getDataEntity().getDataEntityState().getFromDatabase();
		if (fromDatabase) {
			// 说明是已保存过数据的单据
			setAgreementDocEnable();
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
		super.afterDoOperation(afterDoOperationEventArgs);
		// Recomputed after every operation because an operation can change billstatus or create
		// the text bill, both of which decide the button state.
		setAgreementDocEnable();
	}

	private void setAgreementDocEnable() {
		// 根据编辑情况，设置定稿按钮是否可用
		List<String> needSetBtnEnable = Arrays.asList(
				"pmct_incontract",
				"pmct_outcontract",
				"pmct_strategicagreement",
				"pmct_inaddagreement",
				"pmct_outaddagreement"
		);
		// Forms outside this list keep whatever button state their layout gives them.
		String formId = this.getView().getFormShowParameter().getFormId();
		if (!needSetBtnEnable.contains(formId)) {
			// 不需要设置正文定稿按钮是否可用
			return;
		}

		// agreementdoc is the default and stays for the strategic agreement and both add-agreement
		// forms; only the two contract forms use bar_contdoc.
		String docBtn = "agreementdoc";
		if ("pmct_incontract".equals(formId) || "pmct_outcontract".equals(formId)) {
			docBtn = "bar_contdoc";
		} else if ("pmct_inaddagreement".equals(formId) || "pmct_outaddagreement".equals(formId)) {
			docBtn = "agreementdoc";
		}
		// 判断单据状态、以及单据有正文定稿单的情况时，可以定稿
		String billStatus = this.getModel().getDataEntity().getString("billstatus");
		Object billId = this.getModel().getValue("id");
		// A text bill belongs to a contract through its contract field holding the current bill
		// id.
		boolean hasContDocBill = QueryServiceHelper.exists("pmct_contdocbill", new QFilter[]{new QFilter("contract", QCP.equals, billId)});

		// The button is disabled only when the bill is not temp-saved and has no text bill. For
		// example, a submitted contract without a text bill is disabled, and an audited contract
		// with one is enabled.
		if (!StringUtils.equals(StatusEnum.TEMPSAVE.getValue(), billStatus) && !hasContDocBill) {
			this.getView().setEnable(Boolean.FALSE, new String[]{docBtn});
		} else {
			this.getView().setEnable(Boolean.TRUE, new String[]{docBtn});
		}
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		// Dispatches on the operation key; keys not handled here pass through unchanged.
		FormOperate formOperate = (FormOperate) args.getSource();
		String operateKey = formOperate.getOperateKey();

		if (StringUtils.equals("editcontdoc", operateKey) || StringUtils.equals("agreementdoc", operateKey)) {
			// 有正文定稿按钮 进入正文编辑
			// 判断数据是否已保存
			boolean fromDatabase = this.getModel().getDataEntity().getDataEntityState().getFromDatabase();
			// Cancels the operation for an unsaved bill, since every lookup below is keyed by its
			// id.
			if (!fromDatabase) {
				this.getView().showTipNotification(ResManager.loadKDString("请先保存单据信息。", "ContractDocPlugin_6", "pmgt-pmct-formplugin", new Object[0]));
				args.setCancel(true);
				return;
			}
			// 1、根据当前合同，看看有没有关联的正文， 如如果有，点击正文定稿进入加载正文，并且不可编辑。 状态暂存时，可以编辑
			// 2、如果没有，则须先判断是否有指定的模板，如果没有指定，则报错
			Object billId = this.getModel().getValue("id");
			String billStatus = this.getModel().getDataEntity().getString("billstatus");

			// 获取正文定稿单信息
			DynamicObject contDocBill = BusinessDataServiceHelper.loadSingle("pmct_contdocbill", "id,conttemp", new QFilter[]{new QFilter("contract", QCP.equals, billId)});

			// In status "A" the user works on the text bill form itself: the existing one opens in
			// a new main tab, otherwise a new one opens in add mode with contractid and basetype
			// passed as custom parameters.
			if (StringUtils.equals("A", billStatus)) {
				// 未确认的合同进入正文定稿，打开已有正文定稿单或新增正文定稿单单据
				if (contDocBill != null) {
					// 有正文定稿单，打开该正文定稿单
					Map<String, Object> map = new HashMap<>();
					map.put("formId", "pmct_contdocbill");
					map.put("pkId", contDocBill.getPkValue().toString());
					FormShowParameter parameter = FormShowParameter.createFormShowParameter(map);

					parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
					this.getView().showForm(parameter);
				} else {
					// 没有正文定稿单 弹出新增正文定稿单单据界面
					Map<String, Object> map = new HashMap<>();
					map.put("formId", "pmct_contdocbill");
					map.put("contractid", billId);
					DynamicObject dataEntity = this.getModel().getDataEntity(true);
					// The entity type name stands for the form id here; basetype is left empty for
					// any form not listed in the switch.
					String formId = dataEntity.getDynamicObjectType().getName();
					String basetype = "";
					switch (formId) {
						case "pmct_outcontract":
						case "pmct_incontract":
							basetype = "pmct_contractf7";
							break;
						case "pmct_strategicagreement":
							basetype = "pmct_strategicagreementf7";
							break;
						case "pmct_inaddagreement":
						case "pmct_outaddagreement":
							basetype = "pmct_addagreementf7";
							break;
						default:
							break;
					}
					map.put("basetype", basetype);
					FormShowParameter parameter = FormShowParameter.createFormShowParameter(map);
					parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
					parameter.setStatus(OperationStatus.ADDNEW);
					this.getView().showForm(parameter);
				}
			} else {
				// In any other status, an existing text bill is opened directly in the
				// pmct_contbilldesign WebOffice page with its template id, the contract id and the
				// text bill id.
				if (contDocBill != null) {
					WebOfficeBrowserParam param = new WebOfficeBrowserParam("pmct_contbilldesign");
					Map<String, Object> paramMap = new HashMap<>(16);

					paramMap.put("conttempid", contDocBill.get("conttemp_id"));
					paramMap.put("contract", billId.toString());
					paramMap.put("contdocbillid", contDocBill.get("id"));

					// Status "C" always opens read-only, and so does a bill in a workflow unless
					// the form was opened from the wftask app.
					if (StringUtils.equals("C", billStatus)) {
						paramMap.put("onlyView", "1");
					}
					boolean isInProcess = WorkflowServiceHelper.inProcess(ObjectUtils.nullSafeToString(billId.toString()));
					String appId = this.getView().getFormShowParameter().getAppId();
					if (isInProcess && !StringUtils.equals(appId, "wftask")) {
						// 流程中的打开正文设计，是锁定的
						paramMap.put("onlyView", "1");
					}
					param.setParams(paramMap);

					String url = WebOfficeBrowserHelper.buildUrl(param);
					this.getView().openUrl(url);
				} else {
					// Without a text bill there is nothing to open, so a tip is shown; unlike the
					// unsaved case, the operation is not cancelled.
					this.getView().showTipNotification(ResManager.loadKDString("\u5f53\u524d\u5355\u636e\u4e0d\u662f\u6682\u5b58\u72b6\u6001\uff0c\u4e5f\u6ca1\u6709\u76f8\u5e94\u7684\u6b63\u6587\u3002", "ContractDocPlugin_13", "pmgt-pmct-formplugin", new Object[0]));
				}
			}
		} else if (StringUtils.equals("edittemp", operateKey)) {
			//正文模板编辑
			boolean fromDatabase = this.getModel().getDataEntity().getDataEntityState().getFromDatabase();
			if (!fromDatabase) {
				// The template design page needs a saved template id, so the operation is
				// cancelled for an unsaved template.
				this.getView().showTipNotification(ResManager.loadKDString("请先保存当前模板数据。", "ContractDocPlugin_5", "pmgt-pmct-formplugin", new Object[0]));
				args.setCancel(true);
				return;
			}
			WebOfficeBrowserParam param = new WebOfficeBrowserParam("pmct_conttemplatedesign");
			Map<String, Object> paramMap = new HashMap<String, Object>(16);
			paramMap.put("conttempid", this.getModel().getValue("id"));
			// The effective flag reaches the design page only when true, as the string "true"; a
			// non-effective template sends no effective key at all.
			boolean effective = (Boolean) this.getModel().getValue("effective");
			if (effective) {
				paramMap.put("effective", "true");
			}
			param.setParams(paramMap);
			String url = WebOfficeBrowserHelper.buildUrl(param);
			this.getView().openUrl(url);
		} else if (StringUtils.equals("viewtemp", operateKey)) {
			// Template viewing always passes onlyView and, unlike edittemp, does not check whether
			// the record is saved.
			WebOfficeBrowserParam param = new WebOfficeBrowserParam("pmct_conttemplatedesign");
			Map<String, Object> paramMap = new HashMap<String, Object>(16);
			paramMap.put("conttempid", this.getModel().getValue("id"));
			paramMap.put("onlyView", "1");
			param.setParams(paramMap);
			String url = WebOfficeBrowserHelper.buildUrl(param);
			this.getView().openUrl(url);
		}else if(StringUtils.equals("save", operateKey)){
			FormShowParameter showParameter = this.getView().getFormShowParameter();
			// The template document is copied only when the form was opened with a "source" custom
			// parameter.
			Object source = showParameter.getCustomParam("source");
			if(source != null){
				String tempDocUrl = (String) this.getModel().getValue("tempdocurl");
				String tempDocName = (String) this.getModel().getValue("tempdocname");
				// An empty URL or file name leaves the save untouched, because there is no file to
				// copy.
				if(tempDocUrl.isEmpty() || tempDocName.isEmpty()){
					return;
				}
				// 获取原文件服务
				FileService service = FileServiceFactory.getAttachmentFileService();
				// 获取原文件的InputStream
				InputStream inputStream = service.getInputStream(tempDocUrl);
				// 新的文件路径
				String path = ContractOfficeUtil.generateTplPath(tempDocName);
				// 转码新的文件名
				try {
					// The file name is URL-encoded in UTF-8; if encoding fails the error is logged
					// and the raw name is used.
					tempDocName = URLEncoder.encode(tempDocName, StandardCharsets.UTF_8.toString());
				} catch (UnsupportedEncodingException e) {
					log.error(e.getMessage());
				}
				// The item is stored under a new path from ContractOfficeUtil.generateTplPath.
				// createNewFileWhenExists makes the upload write a new file instead of reusing an
				// existing one, and the returned URL then replaces tempdocurl before the save
				// runs.
				FileItem fileItem = new FileItem(tempDocName,path,inputStream);
				fileItem.setCreateNewFileWhenExists(true);
				// 进行拷贝
				String turl = service.upload(fileItem);
				// 对模板赋值新路径
				this.getModel().setValue("tempdocurl",turl);
			}
		} else if(StringUtils.equals(OPREATE_TEXT_EDIT, operateKey)) {
			// 文本编辑按钮 根据合同类型获取正文模板，用这个模板去正文定稿
			beforeTextEdit(args);
		}
	}

	/**
	 * Handles each removed entry that is a map with status "success"; other entries are skipped.
	 */
	public void afterRemove(UploadEvent evt) {
		Object[] urls = evt.getUrls();
		for (Object attachObj : urls) {
			if (!(attachObj instanceof LinkedHashMap)) {
				continue;
			}
			LinkedHashMap attachMap = (LinkedHashMap) attachObj;
			String status = (String) attachMap.get("status");
			if (!StringUtils.equalsIgnoreCase(status, "success")) {
				continue;
			}
			// 先查询，删除的附件，是否为当前单据产生的正文附件
			String billPkId = (String) attachMap.get("billPkId");
			// billPkId must be a numeric string, since Long.parseLong parses it; entries whose
			// bill has no text bill are skipped.
			DynamicObject contDocBill = BusinessDataServiceHelper.loadSingle(
					"pmct_contdocbill", "id", new QFilter[]{new QFilter("contract", QCP.equals, Long.parseLong(billPkId))});
			if (contDocBill == null) {
				continue;
			}
			String url = (String) attachMap.get("url");
			// The prefix is derived from the raw URL and then cut from the decoded URL, leaving
			// the file id stored in FFileId. For example, a prefix of length 20 keeps the decoded
			// text from index 20 onward. If decoding fails, decodeUrl stays null.
			String attachmentPrefixUrl = UrlService.getAttachmentPrefixUrl(url);
			String decodeUrl = null;
			try {
				decodeUrl = URLDecoder.decode(url, StandardCharsets.UTF_8.toString());
			} catch (UnsupportedEncodingException e) {
				log.error(e.getMessage());
			}
			if (decodeUrl != null) {
				decodeUrl = decodeUrl.substring(attachmentPrefixUrl.length());
			}
			// 删除正文定稿单上对应的附件
			QFilter fInterIdFilter = new QFilter("FInterID", "=", contDocBill.getString("id"));
			QFilter fUrlFilter = new QFilter("FFileId", "=", decodeUrl);
			// Removes the text bill's own bos_attachment row with the same file id, keeping the
			// text bill in step with the panel.
			DeleteServiceHelper.delete("bos_attachment", new QFilter[]{fInterIdFilter, fUrlFilter});

			// 获取单据上的正文类型附件，对比当前附件
			// 是否存在hasconttext
			boolean hasContText = false;
			// hasContText becomes true only if a file id still attached to the text bill is also
			// attached to the current bill; in that case the flag stays as it is.
			Object curBillId = this.getModel().getDataEntity().getPkValue();
			// 再查询，是否还有其他的正文附件。
			fInterIdFilter = new QFilter("FInterID", "=", contDocBill.getString("id"));
			DynamicObject[] attachments = BusinessDataServiceHelper.load("bos_attachment", "FFileId",
					new QFilter[]{fInterIdFilter});
			if (attachments.length > 0) {
				// 找正文附件是否在当前单据有，如果有，不用清除hasconttext标志
				List<String> fFileIds = Arrays.stream(attachments).map(o -> o.getString("FFileId")).collect(Collectors.toList());
				fInterIdFilter = new QFilter("FInterID", "=", curBillId.toString());
				DynamicObject[] conFields = BusinessDataServiceHelper.load("bos_attachment", "FFileId",
						new QFilter[]{fInterIdFilter});
				for (DynamicObject conField : conFields) {
					String fFileId = conField.getString("FFileId");
					if (fFileIds.contains(fFileId)) {
						hasContText = true;
						break;
					}
				}
			}

			// 更新合同主文档状态为“未拟定正文”
			if (!hasContText && QueryServiceHelper.exists("pmct_contracttpl", curBillId)) {
				DynamicObject billObj = BusinessDataServiceHelper.loadSingle(curBillId, "pmct_contracttpl");
				if (billObj != null) {
					billObj.set("hasconttext", "0");
					SaveServiceHelper.update(billObj);
				}
			}

		}
	}

	/**
	 * 监听附件删除功能，进行相关的正文单删除
	 */
	public void remove(UploadEvent evt) {
		String callBackKey = evt.getCallbackKey();
		Object[] urls = evt.getUrls();
		// Only the text attachment panel is handled, and only the first entry of the event's URLs
		// is examined.
		if (StringUtils.equals(callBackKey, "textattachmentpanel")) {
			Object attachmentObj = urls[0];
			if (!(attachmentObj instanceof LinkedHashMap)) {
				return;
			}
			LinkedHashMap attachMap = (LinkedHashMap) attachmentObj;
			String billPkId = (String) attachMap.get("billPkId");
			String url = (String) attachMap.get("url");
			String attachmentPrefixUrl = UrlService.getAttachmentPrefixUrl(url);
			String decodeUrl = null;
			try {
				decodeUrl = URLDecoder.decode(url, StandardCharsets.UTF_8.toString());
			} catch (UnsupportedEncodingException e) {
				log.error(e.getMessage());
			}
			if (decodeUrl != null) {
				decodeUrl = decodeUrl.substring(attachmentPrefixUrl.length());
			}
			Object curBillId = this.getModel().getDataEntity().getPkValue();
			// 服务器附件表，通过单据id和文件id获取附件对象
			QFilter fInterIdFilter = new QFilter("FInterID", "=", String.valueOf(curBillId));
			QFilter fUrlFilter = new QFilter("FFileId", "=", decodeUrl);
			DynamicObject attachment = BusinessDataServiceHelper.loadSingle("bos_attachment", "filesource", new QFilter[]{fInterIdFilter, fUrlFilter});
			// Only an attachment whose filesource equals WEBOFFICE_GEN deletes the text bills
			// linked to this contract; other removed files leave them alone.
			if (attachment != null && attachment.getInt("filesource") == WEBOFFICE_GEN) {
				QFilter billIdFilter = new QFilter("contract", QCP.equals, curBillId);
				DeleteServiceHelper.delete("pmct_contdocbill", new QFilter[]{billIdFilter});

				if (QueryServiceHelper.exists("pmct_contracttpl", curBillId)) {
					// Loads only hasconttext, which is the one field changed before the update.
					DynamicObject billObj = BusinessDataServiceHelper.loadSingle(curBillId, "pmct_contracttpl",
							"hasconttext");
					if (billObj != null) {
						billObj.set("hasconttext", "0");
						SaveServiceHelper.update(billObj);
					}
				}
			}
		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent event) {
		super.closedCallBack(event);
		String actionId = event.getActionId();
		// A null return means the selection dialog was closed without choosing, so nothing
		// happens.
		if (event.getReturnData() == null) {
			return;
		}
		// pmct_selectbodytpl is the action id answered when beforeTextEdit finds several templates
		// and opens the selection dialog.
		if (StringUtils.equals("pmct_selectbodytpl", actionId)) {
			// 当前选中的正文模板id
			Object contTemplateId = event.getReturnData();
			// 查询合同正文，如果没有，则新增一个
			QFilter billIdFilter = new QFilter("contract", QCP.equals, this.getModel().getDataEntity().getPkValue());
			DynamicObject contDocBill = BusinessDataServiceHelper.loadSingle("pmct_contdocbill",
					"conttemp,templateentry.lastbilldocname", billIdFilter.toArray());
			// A missing text bill is created and saved by initContDocBill first, so the design
			// page receives a persisted text bill id.
			if (contDocBill == null) {
				contDocBill = new DynamicObject(EntityMetadataCache.getDataEntityType("pmct_contdocbill"));
				initContDocBill(contDocBill, contTemplateId);
			}
			// 打开正文编辑
			openWebOfficeDesignView(contDocBill, contTemplateId);
		}
	}

	/**
	 * 正文定稿之后的 文本编辑逻辑
	 */
	private void beforeTextEdit(BeforeDoOperationEventArgs args) {
		Object billId = this.getModel().getDataEntity().getPkValue();
		// A null or zero primary key means the bill has not been saved yet, so no text bill can be
		// linked to it.
		if (billId == null || billId.equals(0L)) {
			this.getView().showTipNotification(ResManager.loadKDString("请先保存单据。", "ContractDocPlugin_8", "pmgt-pmct-formplugin", new Object[0]));
			args.setCancel(true);
			return;
		}

		String formId = this.getView().getFormShowParameter().getFormId();
		DynamicObject contractType = null;
		QFilter contTemplateTypeFilter = null;

		// 根据单据类型，获取单据上的合同类型
		if (StringUtils.equals("pmct_outcontract", formId)) {
			// Each form chooses its contract-type field and the conttemplatetype value to filter
			// templates by. The two add-agreement forms take contracttype from their linked
			// contract. For any other form contractType stays null and the method does nothing.
			contractType = (DynamicObject) this.getModel().getValue("contracttype");
			if (contractType == null) {
				this.getView().showTipNotification(ResManager.loadKDString("请选择合同类型。", "ContractDocPlugin_9", "pmgt-pmct-formplugin", new Object[0]));
				args.setCancel(true);
				return;
			}
			contTemplateTypeFilter = new QFilter("conttemplatetype", QCP.equals, ContTemplateTypeEnum.OUT.getValue());
		} else if (StringUtils.equals("pmct_incontract", formId)) {
			contractType = (DynamicObject) this.getModel().getValue("contracttype");
			if (contractType == null) {
				this.getView().showTipNotification(ResManager.loadKDString("请选择合同类型。", "ContractDocPlugin_9", "pmgt-pmct-formplugin", new Object[0]));
				args.setCancel(true);
				return;
			}
			contTemplateTypeFilter = new QFilter("conttemplatetype", QCP.equals, ContTemplateTypeEnum.IN.getValue());
		} else if (StringUtils.equals("pmct_strategicagreement", formId)) {
			contractType = (DynamicObject) this.getModel().getValue("agreementtype");
			if (contractType == null) {
				this.getView().showTipNotification(ResManager.loadKDString("请选择协议（合同）类型。", "ContractDocPlugin_10", "pmgt-pmct-formplugin", new Object[0]));
				args.setCancel(true);
				return;
			}
			contTemplateTypeFilter = new QFilter("conttemplatetype", QCP.equals, ContTemplateTypeEnum.STRATEGICAGREEMENT.getValue());
		} else if (StringUtils.equals("pmct_outaddagreement", formId)) {
			// 找到该合同下的 变更正文类型
			DynamicObject contract = (DynamicObject) this.getModel().getValue("contract");
			if (contract == null) {
				this.getView().showTipNotification(ResManager.loadKDString("请选择合同。", "ContractDocPlugin_11", "pmgt-pmct-formplugin", new Object[0]));
				args.setCancel(true);
				return;
			}
			contractType = contract.getDynamicObject("contracttype");
			contTemplateTypeFilter = new QFilter("conttemplatetype", QCP.equals, ContTemplateTypeEnum.OUTADDAGREEMENT.getValue());
		} else if (StringUtils.equals("pmct_inaddagreement", formId)) {
			// 找到该合同下的 变更正文类型
			DynamicObject contract = (DynamicObject) this.getModel().getValue("contract");
			if (contract == null) {
				this.getView().showTipNotification(ResManager.loadKDString("请选择合同。", "ContractDocPlugin_11", "pmgt-pmct-formplugin", new Object[0]));
				args.setCancel(true);
				return;
			}
			contractType = contract.getDynamicObject("contracttype");
			contTemplateTypeFilter = new QFilter("conttemplatetype", QCP.equals, ContTemplateTypeEnum.INADDAGREEMENT.getValue());
		}

		if (contractType != null) {
			// 加载当前合同类型维护的正文类型
			Set<Object> contTypeTplIdSet = ContractTypeUtils.getContTplList(contractType.getPkValue(), contTemplateTypeFilter);
			// With no template a tip is shown and the operation is not cancelled.
			if (contTypeTplIdSet.size() == 0) {
				// 未维护合同类型正文模板
				this.getView().showTipNotification(ResManager.loadKDString("请维护正文模板。", "ContractDocPlugin_12", "pmgt-pmct-formplugin", new Object[0]));
			} else if (contTypeTplIdSet.size() == 1) {
				// 合同、协议类型维护的正文模板只有一条，直接用这个模板定稿
				Long contTemplateId = (Long) contTypeTplIdSet.iterator().next();

				QFilter billIdFilter = new QFilter("contract", QCP.equals, billId);
				// 查询正文定稿单，如果没有直接新增一个，加载正文模板编辑
				DynamicObject contDocBill = BusinessDataServiceHelper.loadSingle("pmct_contdocbill",
						"conttemp,templateentry.lastbilldocname", billIdFilter.toArray());
				if (contDocBill == null) {
					contDocBill = new DynamicObject(EntityMetadataCache.getDataEntityType("pmct_contdocbill"));
					initContDocBill(contDocBill, contTemplateId);
					// Only a newly built text bill reaches this save; an existing one is reused as
					// loaded.
					SaveServiceHelper.save(new DynamicObject[]{contDocBill});
				}
				openWebOfficeDesignView(contDocBill, contTemplateId);
			} else {
				// 检查是否原正文定稿单上是否选过模板，如果选过，直接打开正文编辑，没选过弹窗正文模板选择框
				QFilter billIdFilter = new QFilter("contract", QCP.equals, billId);
				// 查询正文定稿单
				DynamicObject contDocBill = BusinessDataServiceHelper.loadSingle("pmct_contdocbill",
						"conttemp,templateentry.lastbilldocname", billIdFilter.toArray());
				// A text bill with template entries has already produced a document, so its own
				// conttemp is reused and the dialog is skipped.
				if (contDocBill != null && contDocBill.getDynamicObjectCollection("templateentry").size() > 0) {
					// 有正文定稿单，直接进行正文编辑
					Object contTemplateId = contDocBill.getDynamicObject("conttemp").getPkValue();
					openWebOfficeDesignView(contDocBill, contTemplateId);
				} else {
					// 弹窗正文模板选择单据列表
					ContractOfficeUtil.openSelectbodytpl(this);
				}
			}
		}
	}

	/**
	 * 打开正文编辑界面
	 */
	private void openWebOfficeDesignView(DynamicObject contDocBill, Object contTemplateId) {
		WebOfficeBrowserParam param = new WebOfficeBrowserParam("pmct_contbilldesign");
		Map<String, Object> paramMap = new HashMap<String, Object>(16);

		// The design page gets the text bill id, the template id and the current contract id.
		paramMap.put("contdocbillid", contDocBill.getPkValue());
		paramMap.put("conttempid", contTemplateId);
		paramMap.put("contract", this.getModel().getDataEntity().getPkValue());
		int version = 1;
		DynamicObjectCollection templateEntry = contDocBill.getDynamicObjectCollection("templateentry");
		// The version starts at 1 and otherwise is one more than the number in the first entry's
		// lastbilldocname, read between the last 'V' and the last '.'. For example,
		// "ContractV3.docx" gives "3", so version 4; "DocV2.0.docx" gives "2.0", which BigDecimal
		// reads as 2, so version 3.
		if (templateEntry != null && !templateEntry.isEmpty()) {
			DynamicObject dynamicObject = templateEntry.get(0);
			String lastBillDocName = dynamicObject.getString("lastbilldocname");
			// 文件名形如 xxxV<版本>.<扩展名>
			String versionStr = lastBillDocName.substring(lastBillDocName.lastIndexOf('V') + 1, lastBillDocName.lastIndexOf('.'));
			// 版本+1
			version = new BigDecimal(versionStr).intValue() + 1;
		}
		paramMap.put("version", version);

		param.setParams(paramMap);

		String url = WebOfficeBrowserHelper.buildUrl(param);
		this.getView().openUrl(url);
	}

	private void initContDocBill(DynamicObject contDocBill, Object contTempId) {
		// 进行 正文定稿单 赋值 默认值
		Object id = ORM.create().genLongId("pmct_contdocbill");
		contDocBill.set("id", id);
		// billno is copied from the current bill's billname.
		contDocBill.set("billno", this.getModel().getValue("billname"));
		// basetype
		String formId = this.getView().getFormShowParameter().getFormId();
		// basetype follows the same form-to-value mapping as the add-new path in
		// beforeDoOperation; other forms leave it unset.
		if (StringUtils.equals("pmct_outcontract", formId) || StringUtils.equals("pmct_incontract", formId)) {
			contDocBill.set("basetype", "pmct_contractf7");
		} else if (StringUtils.equals("pmct_outaddagreement", formId) || StringUtils.equals("pmct_inaddagreement", formId)) {
			contDocBill.set("basetype", "pmct_addagreementf7");
		} else if (StringUtils.equals("pmct_strategicagreement", formId)) {
			contDocBill.set("basetype", "pmct_strategicagreementf7");
		}
		contDocBill.set("contract", this.getModel().getDataEntity().getPkValue());
		contDocBill.set("conttemp", contTempId);
		// New text bills start temp-saved, stamped with the current time and user, and are saved
		// at once.
		contDocBill.set("billstatus", StatusEnum.TEMPSAVE.getValue());

		contDocBill.set("createtime", new Date());
		contDocBill.set("creator", RequestContext.get().getCurrUserId());

		SaveServiceHelper.save(new DynamicObject[]{contDocBill});

	}
}
