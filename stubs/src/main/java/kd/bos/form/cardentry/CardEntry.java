// Stand-in of the platform: a card entry; selecting or clicking a card row focuses it, which decides the rows
// its subentry shows.
package kd.bos.form.cardentry;

import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;

public class CardEntry extends EntryGrid {

    public void entryRowClick(int row) {
        this.selectRows(row);
        RowClickEvent event = new RowClickEvent(this, row);
        for (RowClickEventListener listener : this.getRowClickListeners()) {
            listener.entryRowClick(event);
        }
    }

    /** Clicks a field of a card row, as a user would: the row is clicked. */
    public void clickCell(String fieldKey, int row) {
        this.entryRowClick(row);
    }
}
