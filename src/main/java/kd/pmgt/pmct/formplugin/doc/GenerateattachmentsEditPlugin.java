/*
 * Edit dialog that fills its filename field with the caller's billno parameter. On the confirm
 * operation it returns the filename and format values to the parent form and closes itself.
 */
package kd.pmgt.pmct.formplugin.doc;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.pmgt.pmct.formplugin.base.AbstractPmctFormPlugin;

public class GenerateattachmentsEditPlugin extends AbstractPmctFormPlugin {
    private static final String OPREATE_CONFIRM = "confirm";

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // A missing billno parameter sets filename to null.
        String billno = (String)this.getView().getFormShowParameter().getCustomParam("billno");
        this.getModel().setValue("filename",billno);
        this.getView().updateView("filename");
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        // Only confirm returns data and closes the dialog. Other operations leave it open.
        if (operateKey.equals(OPREATE_CONFIRM)) {
            this.afterConfirm();
        }
    }

    private void afterConfirm() {
        Map<String, String> retrunData = new HashMap<>(16);

        String fileName = (String) this.getModel().getValue("filename");
        retrunData.put("filename",fileName);

        String format = (String) this.getModel().getValue("format");
        retrunData.put("format",format);

        this.getView().returnDataToParent(retrunData);
        this.getView().invokeOperation("close");
    }
}
