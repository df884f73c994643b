// Stand-in of the platform: the base of list plug-ins.
package kd.bos.list.plugin;

import kd.bos.form.events.SetFilterEvent;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.IListView;
import kd.bos.list.ControlFilters;
import kd.bos.list.events.BeforeShowBillFormEvent;

public abstract class AbstractListPlugin extends AbstractFormPlugin implements IListPlugin {

    private final ControlFilters controlFilters = new ControlFilters();

    @Override
    public void setFilter(SetFilterEvent e) {
    }

    /** The rows selected in the list. */
    public ListSelectedRowCollection getSelectedRows() {
        return ((IListView) this.getView()).getSelectedRows();
    }

    /** The values chosen in the list's filter panel. */
    public ControlFilters getControlFilters() {
        return this.controlFilters;
    }

    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
    }
}
