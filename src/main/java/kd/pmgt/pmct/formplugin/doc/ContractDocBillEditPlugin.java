/*
 * Backs the edit form of a contract text bill. It links the bill to a contract, supplementary
 * agreement or strategic agreement, and guards the path to the online text designer.
 * registerListener hooks up the template picker and the attachment panel. beforeBindData caches
 * the template id that was loaded. beforeDoOperation then checks that cache, the bill's required
 * fields and validDocTemp before it opens the designer, and it clears the stored document on save
 * when the template changes. validDocTemp and beforeF7Select both derive the required template
 * kind through getTemplateType, so the picker and the validation apply the same rule.
 */
package kd.pmgt.pmct.formplugin.doc;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ItemClassEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.form.helper.WebOfficeBrowserHelper;
import kd.bos.mvc.form.helper.WebOfficeBrowserParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.url.UrlService;
import kd.pmgt.pmbs.business.utils.ContractTypeUtils;
import kd.pmgt.pmbs.common.enums.PayDirectionEnum;

import org.jetbrains.annotations.NotNull;

/**
 * desc   : 合同文本单据实体-编辑界面插件
 */
public class ContractDocBillEditPlugin extends AbstractFormPlugin implements BeforeF7SelectListener, UploadListener {

    /**
     * Used only by afterRemove, to log a failure to URL-decode an attachment address.
     */
    private static final Log log = LogFactory.getLog(ContractDocBillEditPlugin.class);

    @Override
    public void registerListener(EventObject e) {
        // Without these registrations beforeF7Select and afterRemove are never called, so the
        // template picker would show every template and removing an attachment would update
        // nothing.
        super.registerListener(e);
        BasedataEdit conttemp = this.getControl("conttemp");//正文模板
        conttemp.addBeforeF7SelectListener(this);

        AttachmentPanel attachmentPanel = (AttachmentPanel) this.getView().getControl("attachmentpanel");
        attachmentPanel.addUploadListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Takes basetype and contractid from the custom parameters of the caller that opened the
        // form. Either value may be missing, and then that field keeps its default. basetype is
        // set before contract, so the type field already holds its value when the contract is
        // assigned.
        super.afterCreateNewData(e);
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        Map<String,Object> customParams = formShowParameter.getCustomParams();
        Object contractId = customParams.get("contractid");
        Object basetype = customParams.get("basetype");
        if (basetype != null) {
            this.getModel().setValue("basetype", basetype);
        }
        if (contractId != null) {
            this.getModel().setValue("contract", contractId);
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        // Retitles the contract field to match the agreement kind. Any basetype other than the two
        // handled here keeps the field's default caption.
        super.beforeBindData(e);

        String basetype = (String) this.getModel().getValue("basetype");
        ItemClassEdit billEdit = this.getView().getControl("contract");
        if (StringUtils.equals(basetype, "pmct_addagreementf7")) {
            billEdit.setCaption(new LocaleString(ResManager.loadKDString("补充协议", "ContractDocBillEditPlugin_7", "pmgt-pmct-formplugin", new Object[0])));
        } else if (StringUtils.equals(basetype, "pmct_strategicagreementf7")) {
            billEdit.setCaption(new LocaleString(ResManager.loadKDString("战略协议", "ContractDocBillEditPlugin_6", "pmgt-pmct-formplugin", new Object[0])));
        }


        // Remembers the template as it was loaded. beforeDoOperation compares against this value
        // to notice an unsaved template change. A new bill, or one without a template, caches
        // nothing.
        DynamicObject conttemp = (DynamicObject) this.getModel().getValue("conttemp");
        if (conttemp != null) {
            this.getPageCache().put("oriconttempid", conttemp.getPkValue().toString());
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        FormOperate operate = (FormOperate) args.getSource();
        // Handles two keys: contbilldoc opens the designer and save handles a template change.
        // Every other operation passes through untouched.
        String operateKey = operate.getOperateKey();
        // 正文设计（编辑）
        if (StringUtils.equals("contbilldoc", operateKey)) {
            //单据主析构数据状态
            boolean fromDatabase = this.getModel().getDataEntity().getDataEntityState().getFromDatabase();
            // A bill that has never been saved has no stored id to pass to the designer, so
            // editing stops here until it is saved.
            if (!fromDatabase) {
                this.getView().showTipNotification(ResManager.loadKDString("请先保存当前信息。", "ContractDocBillEditPlugin_3", "pmgt-pmct-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }

            // check合同必录
            DynamicObject contract = (DynamicObject) this.getModel().getValue("contract");
            if (contract == null) {
                this.getView().showTipNotification(ResManager.loadKDString("合同不能为空。", "ContractDocBillEditPlugin_2", "pmgt-pmct-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }

            // validate单据编号， NoBlank
            String billno = (String) this.getModel().getValue("billno");
            if(StringUtils.isEmpty(billno)) {
                this.getView().showTipNotification(ResManager.loadKDString("单据编号不能为空。", "ContractDocBillEditPlugin_8", "pmgt-pmct-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }

            // 正文模板
            DynamicObject contTemp = (DynamicObject) this.getModel().getValue("conttemp");
            if (contTemp == null) {
                this.getView().showTipNotification(ResManager.loadKDString("正文模板不能为空。", "ContractDocBillEditPlugin_4", "pmgt-pmct-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }

            // 正文模板变化时，需要保存完成后再能编辑
            String oriconttempid = this.getPageCache().get("oriconttempid");
            // The check runs only when a template id was cached. For example, with 100 cached and
            // template 200 now chosen, editing is refused, because the designer would otherwise
            // open the document against the old stored template.
            if (StringUtils.isNotEmpty(oriconttempid) && !StringUtils.equals(oriconttempid, contTemp.getString("id"))) {
                this.getView().showTipNotification(ResManager.loadKDString("正文模板变化，请先保存再编辑。", "ContractDocBillEditPlugin_9", "pmgt-pmct-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }

            // validDocTemp shows its own tip on failure, so this branch only cancels the
            // operation.
            if(!this.validDocTemp(contTemp.getLong("id"))) {
                args.setCancel(true);
                return;
            }

            // 打开 正文设计（编辑）
            WebOfficeBrowserParam param = new WebOfficeBrowserParam("pmct_contbilldesign");
            // The designer page receives the template id, the contract id and this bill's id as
            // URL parameters, and the URL is opened in place of running the operation.
            Map<String, Object> paramMap = new HashMap<>(16);
            paramMap.put("conttempid", this.getModel().getValue("conttemp_id"));
            paramMap.put("contract", this.getModel().getValue("contract_id"));
            paramMap.put("contdocbillid", this.getModel().getValue("id")); //単据id

            param.setParams(paramMap);
            String url = WebOfficeBrowserHelper.buildUrl(param);
            this.getView().openUrl(url);
        } else if (StringUtils.equals("save", operateKey)) {

            //单据主析构数据状态
            boolean fromDatabase = this.getModel().getDataEntity().getDataEntityState().getFromDatabase();

            // A new bill has no stored template to compare against, so only bills that were
            // already saved are checked here.
            if(fromDatabase) {  //只针对保存；对已创建的正文单据才进行处理
                // 加载正文单据
                DynamicObject contractDoc = BusinessDataServiceHelper.loadSingle(this.getModel().getValue("id"), "pmct_contdocbill");
                // The template is read from the database, not from the form, so that a change made
                // only in the form can be detected.
                DynamicObject oldContTemp = contractDoc.getDynamicObject("conttemp");
                if (oldContTemp != null) {
                    Long curContTempId = (Long) this.getModel().getValue("conttemp_id");
                    // A null or 0 id means the template field was cleared in the form.
                    if (curContTempId == null || curContTempId == 0) {
                        this.getView().showTipNotification(ResManager.loadKDString("正文模板不能为空。", "ContractDocBillEditPlugin_4", "pmgt-pmct-formplugin", new Object[0]));
                        args.setCancel(true);
                        return;
                    }

                    // 正文模板种类校验
                    if(!this.validDocTemp(curContTempId)) {
                        args.setCancel(true);
                        return;
                    }

                    // 正文模板变化时，保存时需要清空weboffice中的文档
                    if (!oldContTemp.get("id").equals(curContTempId)) {
                        this.getPageCache().put("oriconttempid", curContTempId.toString());
                        this.getModel().setValue("billdocurl", "");
                    }
                }
            }

        }
    }

    /**
     * 校验合同正文模板类型
     *
     * 校验正文模板是否有效，且种类与当前单据相符
     * @param curDocTempId
     */
    private boolean validDocTemp(Long curDocTempId) {

        // 协议类型(合同、补充协议等)
        String basetype = (String) this.getModel().getValue("basetype");
        // Stays empty for a strategic agreement, which has no pay direction.
        String payDirection = "";

        // 正文模板种类
        DynamicObject contTemp = BusinessDataServiceHelper.loadSingle("pmct_conttemplate", "conttemplatetype,group,effective",
                new QFilter[]{new QFilter("id", "=", curDocTempId)});
        // A template that is no longer effective fails the check below whatever its kind.
        boolean effective = contTemp.getBoolean("effective");

        // 当前单据，合同 or 补充协议
        DynamicObject billObj = (DynamicObject) this.getModel().getValue("contract");
        // A missing contract is rejected only for the contract and supplementary agreement kinds.
        // A strategic agreement goes on with an empty pay direction.
        if (billObj == null && (StringUtils.equals(basetype, "pmct_contractf7") || StringUtils.equals(basetype, "pmct_addagreementf7"))) {
            this.getView().showTipNotification(ResManager.loadKDString("合同不能为空。", "ContractDocBillEditPlugin_2", "pmgt-pmct-formplugin", new Object[0]));
            return false;
        }

        // 是合同，合同类型
        if (StringUtils.equals(basetype, "pmct_contractf7")) {
            // The selected contract has been checked above to be filled in.
            billObj = BusinessDataServiceHelper.loadSingle("pmct_contracttpl", "contracttype,paydirection", new QFilter[]{new QFilter("id", "=", billObj.getPkValue())});
            payDirection = billObj.getString("paydirection");
        } else if (StringUtils.equals(basetype, "pmct_addagreementf7")) {
            // A supplementary agreement takes the pay direction of its parent contract, as the F7 filter does.
            DynamicObject contract = BusinessDataServiceHelper.loadSingle("pmct_addagreementtpl", "contract", new QFilter[]{new QFilter("id", "=", billObj.getPkValue())}).getDynamicObject("contract");
            // The agreement record supplies its parent contract, and a second load reads that
            // contract's pay direction.
            payDirection = BusinessDataServiceHelper.loadSingle("pmct_contracttpl", "paydirection", new QFilter[]{new QFilter("id", "=", contract.getPkValue())}).getString("paydirection");
        }
        String templateType = contTemp.getString("conttemplatetype");
        // For example, basetype pmct_addagreementf7 with a parent pay direction equal to
        // PayDirectionEnum.OUT gives OUTADDAGREEMENT. The template passes only if it is effective
        // and its conttemplatetype is exactly that value.
        String billDocTemplateType = this.getTemplateType(basetype, payDirection);

        if(effective && StringUtils.equals(  billDocTemplateType,templateType)) {
            return true;
        }

        // The tip is shown here for both an ineffective template and a wrong kind, and callers
        // then just cancel.
        this.getView().showTipNotification(ResManager.loadKDString("请重新选择正文模板。", "ContractDocBillEditPlugin_5", "pmgt-pmct-formplugin", new Object[0]));
        return false;
    }

    /**
     * Narrows the template picker so that it lists only templates usable by the selected contract
     * or agreement, using the same kind rule as validDocTemp. Fields other than conttemp are left
     * alone.
     */
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String key = e.getProperty().getName();
        ListShowParameter param = (ListShowParameter) e.getFormShowParameter();
        if ("conttemp".equals(key)) {
            String basetype = (String) this.getModel().getValue("basetype");
            DynamicObject billObj = (DynamicObject) this.getModel().getValue("contract");
            if (billObj != null) {
                String payDirection = "";

                DynamicObject contType;
                // Each branch loads the contract or agreement type that decides which templates
                // are allowed. If the type is missing, a KDBizException is thrown and the picker
                // does not open.
                if (StringUtils.equals(basetype, "pmct_addagreementf7")) {
                    billObj = BusinessDataServiceHelper.loadSingle("pmct_addagreementtpl", "contract", new QFilter[]{new QFilter("id", "=", billObj.getPkValue())});
                    DynamicObject contract = billObj.getDynamicObject("contract");
                    contract = BusinessDataServiceHelper.loadSingle("pmct_contracttpl", "contracttype,paydirection", new QFilter[]{new QFilter("id", "=", contract.getPkValue())});
                    payDirection = contract.getString("paydirection");
                    contType = contract.getDynamicObject("contracttype");
                    if (contType == null) {
                        throw new KDBizException(ResManager.loadKDString("补充协议请先填写“合同”。", "ContractDocBillEditPlugin_10", "pmgt-pmct-formplugin", new Object[0]));
                    }
                } else if (StringUtils.equals(basetype, "pmct_strategicagreementf7")) {
                    // 战略协议，取协议类型
                    billObj = BusinessDataServiceHelper.loadSingle("pmct_strategicagreement", "agreementtype", new QFilter[]{new QFilter("id", "=", billObj.getPkValue())});
                    // A strategic agreement reads agreementtype and leaves payDirection empty.
                    // getTemplateType then returns STRATEGICAGREEMENT whatever the direction would
                    // be.
                    contType = billObj.getDynamicObject("agreementtype");
                    if (contType == null) {
                        throw new KDBizException(ResManager.loadKDString("请填写协议（合同）类型。", "ContractDocBillEditPlugin_13", "pmgt-pmct-formplugin", new Object[0]));
                    }
                } else {
                    // Any other basetype, or none, is treated as a plain contract.
                    billObj = BusinessDataServiceHelper.loadSingle("pmct_contracttpl", "contracttype,paydirection", new QFilter[]{new QFilter("id", "=", billObj.getPkValue())});
                    contType = billObj.getDynamicObject("contracttype");
                    payDirection = billObj.getString("paydirection");
                    if (contType == null) {
                        throw new KDBizException(ResManager.loadKDString("请填写合同类型。", "ContractDocBillEditPlugin_14", "pmgt-pmct-formplugin", new Object[0]));
                    }
                }

                // 有效
                QFilter effectiveFilter = new QFilter("effective", "=", Boolean.TRUE);

                // 协议类型
                String contTemplateType = this.getTemplateType(basetype, payDirection);
                // This filter is also passed to ContractTypeUtils, so the id set it returns is
                // limited to the same template kind.
                QFilter payFilter = new QFilter("conttemplatetype", "=", contTemplateType);

                //合同类型决定合同正文模板
                Set<Object> contTypeTplIdSet = ContractTypeUtils.getContTplList(contType.getPkValue(), payFilter);
                // A template qualifies if it belongs to the contract type's set or its group is 0.
                // The final filter then also requires that it is effective and of the matching
                // kind.
                QFilter contTypeFilter = new QFilter("id", "in", contTypeTplIdSet).or("group", "=", 0);

                param.getListFilterParameter().getQFilters().add(contTypeFilter.and(effectiveFilter).and(payFilter));
            } else {
                // 有效
                QFilter effectiveFilter = new QFilter("effective", "=", Boolean.TRUE);

                // With no contract chosen, no kind can be derived, so any effective template is
                // offered.
                param.getListFilterParameter().getQFilters().add(effectiveFilter);
            }

        }
    }

    /**
     *  协议类型
     */
    @NotNull
    private String getTemplateType(String basetype, String payDirection) {

        // basetype is tested before pay direction. Any pay direction other than the OUT value,
        // including the empty string, yields an IN variant. For example, pmct_contractf7 with an
        // empty direction gives IN. An unrecognised basetype falls through to the plain OUT or IN
        // choice.
        String templateType;
        if (StringUtils.equals(basetype, "pmct_addagreementf7")) {//补充协议单据
            if (StringUtils.equals(payDirection, PayDirectionEnum.OUT.getValue())) {//付款合同
                templateType = "OUTADDAGREEMENT";//外部补充协议
            } else {
                templateType = "INADDAGREEMENT";//内部补充协议
            }
        } else if (StringUtils.equals(basetype, "pmct_strategicagreementf7")) {//战略协议单据
            templateType = "STRATEGICAGREEMENT";//战略协议正文模板
        } else if (StringUtils.equals(payDirection, PayDirectionEnum.OUT.getValue())) {//付款合同
            templateType = "OUT";//外部合同
        } else {
            templateType = "IN";//内部合同
        }

        return templateType;
    }

    /**
     * When attachments are removed from this bill, deletes the matching attachment record on the
     * selected contract. If none of this bill's remaining files are still attached to that
     * contract, hasconttext on the contract is set to "0".
     */
    @Override
    public void afterRemove(UploadEvent evt) {

        Object[] urls = evt.getUrls();
        for (Object attachObj : urls) {
            // Only entries given as LinkedHashMap carry the status and url read below, so any
            // other entry is skipped.
            if (!(attachObj instanceof LinkedHashMap)){
                continue;
            }

            LinkedHashMap attachMap = (LinkedHashMap) attachObj;
            String status = (String)attachMap.get("status");
            DynamicObject billObj = (DynamicObject) this.getModel().getValue("contract");
            // Only uploads with status success and a selected contract are processed. Failed
            // uploads have no stored record to delete.
            if (StringUtils.equalsIgnoreCase(status,"success") && billObj != null){
                String url = (String) attachMap.get("url");
                String attachmentPrefixUrl = UrlService.getAttachmentPrefixUrl(url);
                String decodeUrl = null;
                // If decoding fails, the error is logged and decodeUrl stays null, so the prefix
                // is not stripped.
                try {
                    decodeUrl = URLDecoder.decode(url, StandardCharsets.UTF_8.toString());
                } catch (UnsupportedEncodingException e) {
                    log.error(e.getMessage());
                }
                if (decodeUrl != null){
                    // The file id is the decoded URL minus the attachment prefix. With a prefix of
                    // n characters, everything from index n onward is kept.
                    decodeUrl =  decodeUrl.substring(attachmentPrefixUrl.length());
                }
                QFilter fInterIdFilter = new QFilter("FInterID", "=", billObj.getString("id"));//归属的实体ID
                QFilter fUrlFilter = new QFilter("FFileId", "=",  decodeUrl);//文件ID
                // The delete matches both the contract's id and the file id, so attachments
                // belonging to other records are kept.
                DeleteServiceHelper.delete("bos_attachment",new QFilter[] {fInterIdFilter, fUrlFilter});

                // hasContText becomes true as soon as one file id attached to this bill is also
                // attached to the contract. If this bill has no attachments left, it stays false.
                boolean hasContText = false;
                Object curBillId = getModel().getDataEntity().getPkValue();;
                fInterIdFilter = new QFilter("FInterID", "=", curBillId.toString());//归属的实体ID
                DynamicObject[] attachments = BusinessDataServiceHelper.load("bos_attachment", "FFileId", new QFilter[]{fInterIdFilter});
                if  (attachments.length > 0 ) {
                    List<String> fFileIds = Arrays.stream(attachments).map(o -> o.getString("FFileId")).collect(Collectors.toList());

                    fInterIdFilter = new QFilter("FInterID", "=", billObj.getString("id"));//归属的实体ID
                    DynamicObject[] conFields = BusinessDataServiceHelper.load("bos_attachment", "FFileId", new QFilter[]{fInterIdFilter});

                    for (DynamicObject conField : conFields) {
                        String fFileId = conField.getString("FFileId");
                        if (fFileIds.contains(fFileId)) {
                            hasContText = true;
                            break;
                        }
                    }
                }
                // 合同上已无正文附件时，反写合同单上的是否已有正文为否
                if (!hasContText && QueryServiceHelper.exists("pmct_contracttpl", billObj.getString("id"))){
                    billObj = BusinessDataServiceHelper.loadSingle(billObj.getString("id"),"pmct_contracttpl");
                    if (billObj != null ) {
                        billObj.set("hasconttext", "0");
                        SaveServiceHelper.update(billObj);
                    }

                }
            }
        }
    }


}
