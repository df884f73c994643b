/*
 * Fills a rich-text editor with contract text generated from the effective template, and keeps
 * pmct_contrichtextbill records in step with it. getRichTemplate copies billid and billtypename
 * from the show parameters into the model. It then picks the template by the contract type's
 * contattr group, the IN/OUT type, the effective flag and status A. initRichText fills that
 * template's HTML with bill data through RichEditorUtils. A new record gets its text in
 * afterCreateNewData and is saved straight away from afterBindData. A stored record is regenerated
 * and written back directly. The save check rejects a second record with the same template for the
 * same bill.
 */
package kd.pmgt.pmct.formplugin;

import java.util.Date;
import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.RichTextEditor;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pmgt.pmct.common.utils.RichEditorUtils;
import kd.pmgt.pmct.formplugin.base.AbstractPmctFormPlugin;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

public class ContRichTextBillEditPlugin extends AbstractPmctFormPlugin {

	private static final String CTL_RICHTEMPLATE = "richtemplate";

	private static final String CTL_BILLID = "billId";

	private static final String CTL_BILLTYPENAME = "billtypename";

	private static final String CTL_RICHTEXT = "richtext";

	private static final String CTL_TEMPLATETEXT = "templatetext";

	private static final String RICHTEXTEDITOR = "richtexteditor";

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// 从当前billtypename 和 关联单据id
		DynamicObject richTemplate=getRichTemplate();
		// 如果有效版本则加载
		if (richTemplate != null) {
			// Setting the reference by primary key lets the model resolve the template object that
			// is read back just below.
			getModel().setValue(CTL_RICHTEMPLATE, richTemplate.getPkValue());
			String billId = getModel().getDataEntity().getString(CTL_BILLID);
			String billTypeName = getModel().getDataEntity().getString(CTL_BILLTYPENAME);
			DynamicObject contTemplate=getModel().getDataEntity().getDynamicObject(CTL_RICHTEMPLATE);
			if(contTemplate!=null) {
				String templateText =contTemplate.getString(CTL_TEMPLATETEXT);
				 //1.替换单据
			    initRichText(templateText,billId,billTypeName) ;
			}
			// 加载正文
			RichTextEditor richTextEditor = (RichTextEditor) this.getControl(RICHTEXTEDITOR);
			// The editor shows whatever richtext now holds. This is an empty string when the
			// template text was blank.
			richTextEditor.setText((String) getModel().getDataEntity().getString(CTL_RICHTEXT));

		}
	}
	/**
	 * 加载模板
	 */
	private DynamicObject getRichTemplate() {
		FormShowParameter showParameter = this.getView().getFormShowParameter();
		// Besides looking up the template, this method has a side effect: it writes billid and
		// billtypename into the model. afterCreateNewData and updateRichText later read those
		// fields.
		Object billId = showParameter.getCustomParam("billid");// ID
		String billTypeName = (String) showParameter.getCustomParam("billtypename");// 单据唯一标志
		Object contractTypeId = showParameter.getCustomParam("contracttypeid");// 合同类型
		getModel().setValue("billid", billId);
		getModel().setValue("billtypename", billTypeName);
		String templateType="";
		// Any billtypename other than pmct_incontract, including null, maps to OUT.
		if(StringUtils.equals("pmct_incontract", billTypeName)) {
			templateType="IN";
		}else {
			templateType="OUT";
		}
		// 从当前合同类型查找同类型下的模板
		DynamicObject contType = BusinessDataServiceHelper.loadSingle(contractTypeId, "pmct_conttype");
		// If no contract type is found, or it has no contattr, the result is null, which callers
		// treat as having no template.
		if(contType != null) {
			DynamicObject contAtt=contType.getDynamicObject("contattr");
			if(contAtt == null) {
				return null;
			}
			QFilter contArrFilter=new QFilter("group","=",contAtt.getPkValue());
			QFilter effectiveFilter=new QFilter("effective","=","1");
			QFilter templateTypeFilter=new QFilter("conttemplatetype","=",templateType);
			QFilter statusFilter=new QFilter("status","=","A");
			// A template must match all four filters: the group equals the contattr key, effective
			// is "1", the type is IN or OUT, and the status is A.
			DynamicObject contTemplate = BusinessDataServiceHelper.loadSingle("pmct_conttemplate",
					"id,modifytime,templatetext", new QFilter[] {contArrFilter,effectiveFilter,templateTypeFilter,statusFilter});
			return contTemplate;
		}
		return null;

	}
	/**
	 * 初始化正文
	 */
	private void initRichText(String templateText,String billId,String billTypeName) {
		// When the template text is blank, an empty string is stored, which clears any earlier
		// text.
		String newDoc="";
		if(StringUtils.isNotBlank(templateText)) {
			// The three helpers run in turn on the same parsed document: list tables first, then
			// tables, then fields. The string stored is the one returned by the last call.
			Document document=Jsoup.parse(templateText);
			newDoc=RichEditorUtils.wirteListTableData(document, billId);
			newDoc=RichEditorUtils.wirteTableData(document, billId, billTypeName);
			newDoc=RichEditorUtils.wirteFieldData(document, billId, billTypeName);
		}
		getModel().setValue(CTL_RICHTEXT,newDoc);
		// Clearing the changed flag stops the generated text from counting as a user edit.
		getModel().setDataChanged(false);
	}
	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// This flag tells a record loaded from storage apart from a new record built in
		// afterCreateNewData.
		boolean isFromDb = this.getModel().getDataEntity().getDataEntityState().getFromDatabase();
		if (isFromDb) {
			// 单据状态为 A 时按当前有效模板重新生成正文
			String billStatus = (String) this.getView().getFormShowParameter().getCustomParam("billstatus");
			// With billstatus A, the template is looked up again, so the text follows whichever
			// template is effective now. With any other status, the template already referenced is
			// kept.
			if (StringUtils.equals("A", billStatus)) {
				DynamicObject richTemplate=getRichTemplate();
				// 如果有效版本则加载
				if (richTemplate != null) {
					getModel().setValue(CTL_RICHTEMPLATE, richTemplate.getPkValue());
					updateRichText();
					saveObj();
				} else {
					this.getView().showTipNotification(ResManager.loadKDString("当前合同下没有对应的有效版本的合同模板，所以只能显示上一次保存的文本内容，请联系相关人员启用有效版本的模板。", "ContRichTextBillEditPlugin_0", "pmgt-pmct-formplugin", new Object[0]));
					// 加载正文
					RichTextEditor richTextEditor = (RichTextEditor) this.getControl(RICHTEXTEDITOR);
					richTextEditor.setText((String) getModel().getDataEntity().getString(CTL_RICHTEXT));
				}
			} else {
				// If no template is referenced here, only the stored text is shown, and saveObj
				// writes it back unchanged.
				updateRichText();
				saveObj();
			}
		} else {
			// 新增第一次保存
			this.getView().invokeOperation("save");
		}
	}
	/**
	 * 保存对象
	 */
	private void saveObj() {
		// Writes straight to the stored record and bypasses the form save, so the duplicate check
		// in beforeDoOperation does not run. It relies on the record already existing, which is
		// why afterBindData calls it only for records loaded from storage.
		DynamicObject thisModel = this.getModel().getDataEntity();
		String richtext = thisModel.getString(CTL_RICHTEXT);
		DynamicObject contTemplate = thisModel.getDynamicObject(CTL_RICHTEMPLATE);
		DynamicObject contTextBill = BusinessDataServiceHelper.loadSingle(thisModel.getPkValue(),
				"pmct_contrichtextbill");
		contTextBill.set(CTL_RICHTEXT, richtext);
		if (contTemplate != null) {
			contTextBill.set(CTL_RICHTEMPLATE, contTemplate.getPkValue());
		} else {
			// When there is no template, the reference is cleared by writing 0.
			contTextBill.set(CTL_RICHTEMPLATE, 0);
		}
		contTextBill.set("modifytime", new Date());
		SaveServiceHelper.save(new DynamicObject[] { contTextBill });
	}

	private void updateRichText() {
		String billId = getModel().getDataEntity().getString(CTL_BILLID);
		String billTypeName = getModel().getDataEntity().getString(CTL_BILLTYPENAME);
		// The template comes from the reference already in the model, which afterBindData may have
		// just replaced.
		DynamicObject contTemplate = getModel().getDataEntity().getDynamicObject(CTL_RICHTEMPLATE);
		if (contTemplate != null) {
			String templateText = contTemplate.getString(CTL_TEMPLATETEXT);
			// 1.替换单据
			initRichText(templateText, billId, billTypeName);
		}
		// 加载正文
		RichTextEditor richTextEditor = (RichTextEditor) this.getControl(RICHTEXTEDITOR);
		richTextEditor.setText((String) getModel().getDataEntity().getString(CTL_RICHTEXT));
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		super.confirmCallBack(messageBoxClosedEvent);
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		FormOperate operate = ((FormOperate) args.getSource());
		if (StringUtils.equals("save", operate.getOperateKey())) {
			DynamicObject richTemplate = getModel().getDataEntity().getDynamicObject(CTL_RICHTEMPLATE);
			Object pk = getModel().getDataEntity().getPkValue();
			if (richTemplate != null) {
				Object richTemplatePk = richTemplate.getPkValue();
				// This looks for another record (id != pk) with the same template and billid. For
				// example, if bill 100 has record 5 using template 7, saving record 6 with
				// template 7 for bill 100 is cancelled.
				boolean existOne = QueryServiceHelper.exists("pmct_contrichtextbill", new QFilter[] {
						// 同一个模板只能有一条
						new QFilter(CTL_RICHTEMPLATE, "=", richTemplatePk),
						new QFilter("billid", "=", this.getModel().getValue("billid")),
						new QFilter("id", "!=", pk) });
				if (existOne) {
					this.getView().showTipNotification(ResManager.loadKDString("保存失败，该单据已存在一张相同模板类型的内容。", "ContRichTextBillEditPlugin_3", "pmgt-pmct-formplugin", new Object[0]));
					args.setCancel(true);
					return;
				}
			}
			// Copying the editor text into richtext makes the user's edits what gets saved. This
			// only runs after the duplicate check passes, or when no template is set.
			RichTextEditor richTextEditor = (RichTextEditor) this.getControl(RICHTEXTEDITOR);
			String text = richTextEditor.getText();
			getModel().setValue(CTL_RICHTEXT, text);
		}
	}
}
