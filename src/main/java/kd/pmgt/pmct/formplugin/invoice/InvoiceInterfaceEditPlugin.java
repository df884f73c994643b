/*
 * Uses one shared pmct_inoviceurl record, located by the fixed billno "invoiceurlbillno", as the
 * store for the invoice interface URL. When a new form is created, that record is loaded, or built
 * with default billno, name and url values and saved if none exists, and its url is copied into
 * the form. The dosave operation writes the form's url back into the same record, saves it, shows
 * a success message and closes the view. Because the form's own data is never saved, beforeClosed
 * turns off the unsaved-change check.
 */
package kd.pmgt.pmct.formplugin.invoice;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pmgt.pmct.formplugin.base.AbstractPmctBillPlugin;

public class InvoiceInterfaceEditPlugin extends AbstractPmctBillPlugin {


    /**
     * The entity type is resolved once, when the class loads, and is only used to build the record
     * when none exists yet.
     */
    private static final DynamicObjectType dt = EntityMetadataCache.getDataEntityType("pmct_inoviceurl");

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        DynamicObject invoiceurl = BusinessDataServiceHelper.loadSingle("pmct_inoviceurl", "url", new QFilter[]{new QFilter("billno", "=","invoiceurlbillno")});

        // Creating the record on first open gives dosave an existing record to update later.
        if (invoiceurl == null){
            List<DynamicObject> dynamicObjectList = new ArrayList<>();
            invoiceurl = new DynamicObject(dt);
            invoiceurl.set("billno", "invoiceurlbillno");
            invoiceurl.set("name", "invoiceurlname");
            invoiceurl.set("url", "https://api-dev.invoice.example/test");
            dynamicObjectList.add(invoiceurl);

            SaveServiceHelper.save(dynamicObjectList.toArray(new DynamicObject[dynamicObjectList.size()]));
        }

        // Whether the record was just loaded or newly created, the form shows its stored url.
        this.getModel().setValue("url", invoiceurl.get("url"));
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();

        if (operateKey.equals("dosave")){

            // The record is loaded again at save time, so the stored row is updated rather than
            // the form's own data entity.
            DynamicObject invoiceurl = BusinessDataServiceHelper.loadSingle("pmct_inoviceurl", "url", new QFilter[]{new QFilter("billno", "=","invoiceurlbillno")});
            List<DynamicObject> dynamicObjectList = new ArrayList<>();

            Object url = this.getModel().getValue("url");
            invoiceurl.set("url", url);
            dynamicObjectList.add(invoiceurl);

            SaveServiceHelper.save(dynamicObjectList.toArray(new DynamicObject[dynamicObjectList.size()]));

            this.getView().showMessage(ResManager.loadKDStringExt("保存成功。", "InvoiceInterfaceEditPlugin_1", "pmgt-pmct-formplugin", new Object[0]));
            this.getView().close();
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        // The url is persisted through SaveServiceHelper rather than the form model, so the model
        // still looks changed; turning off the check avoids a discard prompt on close.
        e.setCheckDataChange(false);
    }
}
