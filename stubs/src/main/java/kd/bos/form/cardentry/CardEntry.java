// Stand-in of the platform: a card entry; selecting or clicking a card row focuses it, which decides the rows
// its subentry shows.
package kd.bos.form.cardentry;

import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;

public class CardEntry extends EntryGrid {

    /** Selects one card row; the flag (whether the card scrolls into view) changes nothing held. */
    public void selectRows(int row, boolean scrollIntoView) {
        this.selectRows(row);
    }

    public void entryRowClick(int row) {
        this.selectRows(row);
        RowClickEvent event = new RowClickEvent(this, row);
        for (RowClickEventListener listener : this.getRowClickListeners()) {
            listener.entryRowClick(event);
        }
    }
}
