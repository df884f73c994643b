package kd.pmgt.pmbs.formplugin.base;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;

/**
 * Base of the project-management bill edit plug-ins. Subclasses register it on their basedata fields and narrow
 * the pick lists in {@link #beforeF7Select}.
 */
public abstract class AbstractPmgtBillPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener {

    /**
     * Empty by default, so a subclass that registers the listener without overriding this leaves
     * every pick list unfiltered.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
    }
}
