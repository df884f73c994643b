/*
 * Guards and follows up on list operations for contract rich-text templates (pmct_conttemplate).
 * beforeDoOperation checks the selection for seteffective, adjusttemp and setinvalid, and cancels
 * the operation when a check fails. For initfielddata it rebuilds the pmct_contcontrolconfig rows
 * from the field metadata of pmct_incontract and pmct_outcontract. afterDoOperation refreshes the
 * list after a successful seteffective or setinvalid, and turns a successful adjusttemp into a
 * copy. When the copied bill form is shown with iscopy set, beforeShowBill passes the template's
 * id as the source parameter, which is the link adjusttemp later uses to find newer versions.
 */
package kd.pmgt.pmct.formplugin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.Donothing;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.IListView;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class ContRichTemplateListPlugin extends AbstractListPlugin {

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        ListSelectedRowCollection selectedRowCollection = args.getListSelectedData();
        FormOperate operate = ((FormOperate) args.getSource());
        String key = operate.getOperateKey();
        // Only more than one row is rejected here, so an empty selection passes this check.
        if (StringUtils.equals("seteffective", key)) {
            if (selectedRowCollection.size() > 1) {
                this.getView().showTipNotification(ResManager.loadKDString("不支持批量设置，请选择一条数据。", "ContRichTemplateListPlugin_9", "pmgt-pmct-formplugin", new Object[0]));
                args.setCancel(true);
            }
        } else if (StringUtils.equals("initfielddata", key)) {
            // Both rebuilds run synchronously before the operation continues. The success
            // notification is shown once both calls have returned.
            initConfig("pmct_incontract");
            initConfig("pmct_outcontract");
            this.getView().showSuccessNotification(ResManager.loadKDString("初始化完成，您可以使用模板里面的配置字段功能。", "ContRichTemplateListPlugin_1", "pmgt-pmct-formplugin", new Object[0]), 2000);
        } else if (StringUtils.equals("adjusttemp", key)) {
            // adjusttemp needs exactly one row, so both an empty selection and several rows are
            // rejected.
            if (selectedRowCollection.size() != 1) {
                this.getView().showTipNotification(ResManager.loadKDString("不支持批量调整，请选择一条数据。", "ContRichTemplateListPlugin_10", "pmgt-pmct-formplugin", new Object[0]));
                args.setCancel(true);
                // The return keeps the single-row lookup below from running on a cancelled selection.
                return;
            }
            ListSelectedRow selectedRow = selectedRowCollection.get(0);
            Object pk = selectedRow.getPrimaryKeyValue();
            // A template that some other template names as its source has already been adjusted,
            // so only the last template in a chain may be adjusted. For example, if A was adjusted
            // into B, then B.source = A; selecting A finds B, so the operation is cancelled.
            boolean notLast = QueryServiceHelper.exists("pmct_conttemplate", new QFilter[]{new QFilter("source", "=", pk)});
            if (notLast) {
                this.getView().showTipNotification(ResManager.loadKDString("只能调整最新版本的数据。", "ContRichTemplateListPlugin_11", "pmgt-pmct-formplugin", new Object[0]));
                args.setCancel(true);
            }
        } else if (StringUtils.equals("setinvalid", key)) {
            // Only the selected templates whose effective flag is false are loaded. If any such
            // template is found, the whole batch is cancelled, with one tip per offending number.
            Object[] ids = selectedRowCollection.getPrimaryKeyValues();
            QFilter filter = new QFilter("id", "in", ids);
            filter.and("effective", "=", false);
            DynamicObject[] templates = BusinessDataServiceHelper.load("pmct_conttemplate", "number", new QFilter[]{filter});
            if (templates != null && templates.length > 0) {
                for (int i = 0; i < templates.length; i++) {
                    // Each offending template's number is put into the %s placeholder of the
                    // localized message.
                    this.getView().showTipNotification(String.format(ResManager.loadKDString("%s：只有执行有效的数据，才能执行失效。", "ContRichTemplateListPlugin_12", "pmgt-pmct-formplugin", new Object[0]), templates[i].getString("number"))
                    );
                }
                args.setCancel(true);
            }

        }

    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        if (StringUtils.equals("seteffective", operateKey)) {
            // The focus row is used rather than the selection; beforeDoOperation already rejected
            // selections of more than one row.
            Donothing donothing = (Donothing) afterDoOperationEventArgs.getSource();
            ListSelectedRow selectedRow = donothing.getListFocusRow();
            OperationResult result = afterDoOperationEventArgs.getOperationResult();
            if (!result.isSuccess()) {
                return;
            }
            // The template is reloaded by id only to find out whether it was deleted after the
            // operation ran. The list is refreshed in either case.
            DynamicObject selectObj = BusinessDataServiceHelper.loadSingle("pmct_conttemplate", "id,group,enable,conttemplatetype" +
                            ",effective,modifytime",
                    new QFilter[]{
                            new QFilter("id", "=", selectedRow.getPrimaryKeyValue())
                    });
            if (selectObj == null) {
                this.getView().showTipNotification(ResManager.loadKDString("您选择的数据已经被删除，请重新刷新列表。", "ContRichTemplateListPlugin_4", "pmgt-pmct-formplugin", new Object[0]));
            }
            ((IListView) this.getView()).refresh();

        } else if (StringUtils.equals("adjusttemp", operateKey)) {
            // 调整
            OperationResult result = afterDoOperationEventArgs.getOperationResult();
            if (!result.isSuccess()) {
                return;
            }
            // The copy is opened from the current row. A copied form that is shown with iscopy =
            // true gets its source set in beforeShowBill.
            this.getView().invokeOperation("copy");
        } else if (StringUtils.equals("setinvalid", operateKey)) {
            // 失效
            OperationResult result = afterDoOperationEventArgs.getOperationResult();
            if (result.isSuccess()) {
                ((IListView) this.getView()).refresh();
            }
        }
    }

    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        super.beforeShowBill(e);
        // The value is null when the parameter is absent; the null check comes before unboxing.
        Boolean isCopy = (Boolean) e.getParameter().getCustomParam("iscopy");
        if (isCopy != null && isCopy) {
            // The primary key of the bill being copied becomes the source custom parameter. That
            // parameter is the back-reference that the adjusttemp check queries.
            e.getParameter().setCustomParam("source", e.getParameter().getPkId());
        }
    }

    /**
     * 初始化通用字段信息
     */
    private void initConfig(String initbill) {
        // A blank bill name returns before anything is deleted.
        if (StringUtils.isBlank(initbill)) {
            return;
        }
        // 删除现有配置
        DeleteServiceHelper.delete("pmct_contcontrolconfig", new QFilter[]{new QFilter("number", "like", "%" + initbill + "%")});

        DynamicObjectType configDt = EntityMetadataCache.getDataEntityType("pmct_contcontrolconfig");
        DynamicObjectType dt = EntityMetadataCache.getDataEntityType(initbill);
        DataEntityPropertyCollection propCol = dt.getProperties();
        List<DynamicObject> newDyList = new ArrayList<>();
        // One id is allocated per property up front. Because i only advances for properties that
        // are kept, the used ids stay contiguous from index 0, and ids left over for skipped
        // properties are never used.
        long[] ids = ORM.create().genLongIds(configDt, propCol.size());
        int i = 0;
        for (IDataEntityProperty iDataEntityProperty : propCol) {
            // Properties without a display name get no config row.
            if (iDataEntityProperty.getDisplayName() == null) {
                continue;
            }
            DynamicObject configObject = new DynamicObject(configDt);
            configObject.set("id", ids[i]);
            // For example, a property named amount on pmct_incontract gives the number
            // pmct_incontractamount.
            configObject.set("number", initbill + iDataEntityProperty.getName());
            configObject.set("name", dt.getDisplayName() + "-" + iDataEntityProperty.getDisplayName());
            // masterid is set to the same value as id.
            configObject.set("masterid", ids[i]);
            i++;
            configObject.set("isprivateinfo", "0");
            // fieldname is built according to the property kind. Basedata gives
            // "name-baseEntityId", combo and date give "name-filterControlType", and entries and
            // all other kinds give the plain name. isentry is "1" only for entries, "0" for
            // basedata and other kinds, and is not set for combo or date.
            if (iDataEntityProperty instanceof BasedataProp) {
                BasedataProp prop = (BasedataProp) iDataEntityProperty;
                configObject.set("fieldname", prop.getName() + "-" + prop.getBaseEntityId());
                configObject.set("isentry", "0");
            } else if (iDataEntityProperty instanceof EntryProp) {
                configObject.set("fieldname", iDataEntityProperty.getName());
                configObject.set("isentry", "1");
            } else if (iDataEntityProperty instanceof ComboProp) {
                ComboProp comboProp = (ComboProp) iDataEntityProperty;
                configObject.set("fieldname", comboProp.getName() + "-" + comboProp.getFilterControlType());
            } else if (iDataEntityProperty instanceof DateProp) {
                DateProp dateProp = (DateProp) iDataEntityProperty;
                configObject.set("fieldname", dateProp.getName() + "-" + dateProp.getFilterControlType());
            } else {
                configObject.set("fieldname", iDataEntityProperty.getName());
                configObject.set("isentry", "0");
            }
            configObject.set("billtypename", initbill);
            configObject.set("enable", "1");
            configObject.set("status", "C");
            newDyList.add(configObject);
        }
        // Every row is saved in one batch after the loop. If every property was skipped, the array
        // is empty.
        SaveServiceHelper.save(newDyList.toArray(new DynamicObject[newDyList.size()]));
    }
}
