// Stand-in of the platform: the state of an entry grid as the client holds it (its selected rows).
package kd.bos.form.control;

public class EntryState {
    private final int[] selectedRows;

    public EntryState(int[] selectedRows) {
        this.selectedRows = selectedRows;
    }

    public int[] getSelectedRows() {
        return this.selectedRows;
    }
}
