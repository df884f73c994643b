package kd.pmgt.pmct.formplugin.base;

import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;

/**
 * Base of the contract list plug-ins.
 */
public abstract class AbstractPmctListPlugin extends AbstractListPlugin {

    /**
     * Clears the rows selected in the list.
     */
    protected void clearSelection() {
        ((IListView) this.getView()).clearSelection();
    }
}
