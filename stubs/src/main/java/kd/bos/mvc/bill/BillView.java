// Stand-in of the platform: an open bill or basedata edit form; its plain operations write to the in-memory store,
// saveandnew saves and gives the form a new bill, copy gives it a new, unsaved copy of its bill, and refresh
// reloads a stored record.
package kd.bos.mvc.bill;

import java.util.EventObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;
import standin.DataModel;
import standin.Forms;
import standin.Metadata;
import standin.Operations;
import standin.Store;

public class BillView extends FormView {

    public BillView(Metadata metadata, FormShowParameter parameter, FormView parent) {
        super(metadata, parameter, parent);
    }

    @Override
    protected void execute(String operateKey, OperateOption option, OperationResult result) {
        BillShowParameter shown = this.getFormShowParameter() instanceof BillShowParameter
                ? (BillShowParameter) this.getFormShowParameter() : null;
        if ("refresh".equals(operateKey)) {
            this.refresh();
        } else if ("saveandnew".equals(operateKey)) {
            Operations.apply("save", this.getModel().getDataEntity(), option, result);
            if (shown != null) {
                shown.setPkId(null);
            }
            Forms.createNew(this, (DataModel) this.getModel(), null);
        } else if ("copy".equals(operateKey)) {
            // The form shows a new bill holding its values, made as the list's copy makes it, and binds it again.
            ((DataModel) this.getModel()).setDataEntity(Store.copy(this.getModel().getDataEntity()));
            if (shown != null) {
                shown.setPkId(null);
            }
            Forms.bind(this);
        } else if (!Operations.apply(operateKey, this.getModel().getDataEntity(), option, result)) {
            super.execute(operateKey, option, result);
        } else if (shown != null && shown.getPkId() == null && !"delete".equals(operateKey)) {
            // A new bill, once saved, is the view's bill: its pk is the one the view shows.
            shown.setPkId(this.getModel().getDataEntity().getPkValue());
        }
    }

    /** Reloads the stored record and binds it again, as on open; a record not saved yet stays as it is. */
    private void refresh() {
        DynamicObject stored = Store.find(this.getEntityId(), this.getModel().getDataEntity().getPkValue());
        if (stored != null) {
            ((DataModel) this.getModel()).setDataEntity(stored);
            EventObject event = new EventObject(this);
            this.firePlugins(plugin -> plugin.afterLoadData(event));
            Forms.bind(this);
        }
    }
}
