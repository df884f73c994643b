// Stand-in of the platform: the operation being run, source of the operation events.
package kd.bos.form.operate;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;

/**
 * Keeps the key, view and rows it is built with, and one option made per instance.
 */
public class FormOperate {
    private final String operateKey;
    private final IFormView view;
    private final ListSelectedRowCollection listSelectedData;
    private final OperateOption option = OperateOption.create();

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

    /** The option variables the operation carries. */
    public OperateOption getOption() {
        return this.option;
    }

    public ListSelectedRowCollection getListSelectedData() {
        return this.listSelectedData;
    }
}
