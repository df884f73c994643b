// Stand-in of the platform: an open bill or basedata edit form; its plain operations write to the in-memory store.
package kd.bos.mvc.bill;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;
import standin.Metadata;
import standin.Operations;

public class BillView extends FormView {

    public BillView(Metadata metadata, FormShowParameter parameter, FormView parent) {
        super(metadata, parameter, parent);
    }

    @Override
    protected void execute(String operateKey, OperationResult result) {
        if (!Operations.apply(operateKey, this.getModel().getDataEntity(), result)) {
            super.execute(operateKey, result);
        }
    }
}
