// Stand-in of the platform: the tree grid of a subentry.
package kd.bos.form.control;

public class TreeSubEntryGrid extends TreeEntryGrid {
}
