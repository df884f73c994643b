// Stand-in of the platform: the tree grid of a subentry.
package kd.bos.form.control;

public class TreeSubEntryGrid extends EntryGrid {
    private boolean collapse = true;

    public void setCollapse(boolean collapse) {
        this.collapse = collapse;
    }

    public boolean isCollapse() {
        return this.collapse;
    }
}
