/*
 * Runs a template-picking dialog. It limits the body-template lookup to templates linked to the
 * contract type and template type the parent form passed in. On the confirm operation it returns
 * the chosen template's primary key to the parent and closes. When the parent passed a current
 * template id and the choice differs, it first asks the user, and the answer arrives in
 * confirmCallBack.
 */
package kd.pmgt.pmct.formplugin.doc;

import java.util.EventObject;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.pmgt.pmbs.business.utils.ContractTypeUtils;
import kd.pmgt.pmct.formplugin.base.AbstractPmctFormPlugin;

public class SelectBodyTplEditPlugin extends AbstractPmctFormPlugin implements BeforeF7SelectListener {
    /**
     * Callback id passed to showConfirm; confirmCallBack acts only when the returned id equals it.
     */
    private static final String OPREATE_CONFIRM = "confirm";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit bodyTpl = this.getControl("bodytpl");
        // If the form has no bodytpl control, no listener is added and the lookup stays
        // unfiltered.
        if (bodyTpl != null) {
            bodyTpl.addBeforeF7SelectListener(this);
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        String key = event.getProperty().getName();
        if (StringUtils.equals("bodytpl", key)) {
            FormShowParameter formShowParameter = this.getView().getFormShowParameter();
            Object contTypeId  = formShowParameter.getCustomParam("contracttype");
            String conttemplatetype = (String)formShowParameter.getCustomParam("conttemplatetype");
            // Allowed ids come from the contract type narrowed by template type; the id "in"
            // filter is appended to the lookup's existing filters, so only those templates are
            // listed.
            QFilter contTemplateTypeFilter = new QFilter("conttemplatetype", "=", conttemplatetype);
            Set<Object> contTypeTplIdList = ContractTypeUtils.getContTplList(contTypeId, contTemplateTypeFilter);
            QFilter filter = new QFilter("id", "in", contTypeTplIdList);
            ListShowParameter f7listShowParameter = (ListShowParameter)event.getFormShowParameter();
            f7listShowParameter.getListFilterParameter().getQFilters().add(filter);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        if (operateKey.equals("confirm")) {
            // 需要时弹确认框，否则直接返回所选模板
            afterConfirm();
        }
    }

    private void afterConfirm() {
        DynamicObject bodyTpl = (DynamicObject) this.getModel().getValue("bodytpl");
        Object contTempId =  this.getView().getFormShowParameter().getCustomParam("conttempid");
        // A template must be selected before confirming, since its primary key is read here. The
        // prompt appears only when a current id was passed and differs; with no id, or the same
        // id, the key is returned at once.
        if (contTempId != null && !bodyTpl.getPkValue().equals(contTempId)) {
            this.getView().showConfirm(ResManager.loadKDString("新模板内容将覆盖现有的正文编辑内容，是否继续？", "SelectBodyTplEditPlugin_0", "pmgt-pmct-formplugin", new Object[0]),
                    MessageBoxOptions.OKCancel, new ConfirmCallBackListener(OPREATE_CONFIRM, this));
        } else{
            // The key is returned before close so the parent receives it when the dialog closes.
            this.getView().returnDataToParent(bodyTpl.getPkValue());
            this.getView().invokeOperation("close");
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        String callBackId = event.getCallBackId();
        // 点击确认框是
        if (StringUtils.equals(OPREATE_CONFIRM, callBackId) && event.getResult().equals(MessageBoxResult.Yes)) {
            DynamicObject bodyTpl = (DynamicObject) this.getModel().getValue("bodytpl");
            this.getView().returnDataToParent(bodyTpl.getPkValue());
            this.getView().invokeOperation("close");
        }
    }
}
