// Stand-in of the platform: the rows selected in a list.
package kd.bos.entity.datamodel;

import java.util.ArrayList;

public class ListSelectedRowCollection extends ArrayList<ListSelectedRow> {
    private static final long serialVersionUID = 1L;

    /** The selected bills (one row each). */
    public ListSelectedRowCollection getBillListSelectedRowCollection() {
        return this;
    }

    /** The entry-row pks of the rows of an entry-level list. */
    public Object[] getEntryPrimaryKeyValues() {
        return this.stream().map(ListSelectedRow::getEntryPrimaryKeyValue).toArray();
    }

    public Object[] getPrimaryKeyValues() {
        return this.stream().map(ListSelectedRow::getPrimaryKeyValue).toArray();
    }
}
