// Stand-in of the platform: the tree grid of an entry; expanding or collapsing it changes nothing held.
package kd.bos.form.control;

public class TreeEntryGrid extends EntryGrid {

    public void setCollapse(boolean collapse) {
    }
}
