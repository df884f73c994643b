// Stand-in of the platform: the tree grid of a subentry; expanding or collapsing it changes nothing held.
package kd.bos.form.control;

public class TreeSubEntryGrid extends EntryGrid {

    public void setCollapse(boolean collapse) {
    }
}
