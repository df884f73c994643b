// Stand-in of the platform: the events the platform sends to a list plug-in.
package kd.bos.list.plugin;

import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.events.BeforeShowBillFormEvent;

public interface IListPlugin extends IFormPlugin {

    void setFilter(SetFilterEvent e);

    void beforeShowBill(BeforeShowBillFormEvent e);
}
