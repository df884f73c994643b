// Stand-in of the platform: an operation that runs no service of its own; it knows the list row in focus.
package kd.bos.entity.operate;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;
import kd.bos.form.operate.FormOperate;

public class Donothing extends FormOperate {
    private final ListSelectedRow listFocusRow;

    public Donothing(String operateKey, IFormView view, ListSelectedRowCollection listSelectedData,
            ListSelectedRow listFocusRow) {
        super(operateKey, view, listSelectedData);
        this.listFocusRow = listFocusRow;
    }

    /** The list row last selected; null outside a list. */
    public ListSelectedRow getListFocusRow() {
        return this.listFocusRow;
    }
}
