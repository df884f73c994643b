// Stand-in of the platform: the grid of a bill list; refreshing it reloads the list's rows.
package kd.bos.list;

import kd.bos.form.control.Control;

public class BillList extends Control {

    public void refresh() {
        ((IListView) this.getView()).refresh();
    }
}
