// Stand-in of the platform: the operation being run, source of the operation events.
package kd.bos.form.operate;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;

public class FormOperate {
    private final String operateKey;
    private final IFormView view;
    private final ListSelectedRowCollection listSelectedData;

    public FormOperate(String operateKey, IFormView view, ListSelectedRowCollection listSelectedData) {
        this.operateKey = operateKey;
        this.view = view;
        this.listSelectedData = listSelectedData;
    }

    public String getOperateKey() {
        return this.operateKey;
    }

    public IFormView getView() {
        return this.view;
    }

    public ListSelectedRowCollection getListSelectedData() {
        return this.listSelectedData;
    }
}
