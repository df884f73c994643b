// Stand-in of the platform: the base of list plug-ins.
package kd.bos.list.plugin;

import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.events.BeforeShowBillFormEvent;

public abstract class AbstractListPlugin extends AbstractFormPlugin implements IListPlugin {

    @Override
    public void setFilter(SetFilterEvent e) {
    }

    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
    }
}
