// Stand-in of the platform: the grid of a subentry (its rows are those under the focused parent row).
package kd.bos.form.control;

public class SubEntryGrid extends EntryGrid {
}
