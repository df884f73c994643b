// Stand-in of the platform: the grid of an entry, keeping its selected rows and its row-click, cell-click and
// hyperlink listeners.
package kd.bos.form.control;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.report.CellStyle;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.HyperLinkClickListener;

public class EntryGrid extends AbstractGrid {
    private final List<RowClickEventListener> rowClickListeners = new ArrayList<>();
    private final List<HyperLinkClickListener> hyperLinkListeners = new ArrayList<>();
    private final List<CellClickListener> cellClickListeners = new ArrayList<>();
    private int[] selectRows = new int[0];
    private final Map<Integer, String> rowBackColors = new HashMap<>();
    private final Map<String, String> cellBackColors = new HashMap<>();
    private final Map<String, String> cellForeColors = new HashMap<>();
    private Map<String, String> floatBottomData = new HashMap<>();

    public String getEntryKey() {
        return this.getKey();
    }

    /** Selects one row and focuses it; a negative row clears the selection. */
    public void selectRows(int row) {
        this.selectRows = row < 0 ? new int[0] : new int[]{row};
        if (row >= 0) {
            this.getView().getModel().setEntryCurrentRowIndex(this.getKey(), row);
        }
    }

    /** Selects one row; the flag (whether the row scrolls into view) changes nothing held. */
    public void selectRows(int row, boolean scrollIntoView) {
        this.selectRows(row);
    }

    /** Selects the rows and focuses one of them. */
    public void selectRows(int[] rows, int focusRow) {
        this.selectRows = rows.clone();
        if (focusRow >= 0) {
            this.getView().getModel().setEntryCurrentRowIndex(this.getKey(), focusRow);
        }
    }

    /** Keeps the selection on the same rows after one was deleted: the deleted row leaves it, later ones move up. */
    public void rowDeleted(int row) {
        this.selectRows = Arrays.stream(this.selectRows).filter(selected -> selected != row)
                .map(selected -> selected > row ? selected - 1 : selected).toArray();
    }

    public int[] getSelectRows() {
        return this.selectRows.clone();
    }

    /** Colours the rows' background (an empty colour gives the default back). */
    public void setRowBackcolor(String color, int[] rows) {
        for (int row : rows) {
            this.rowBackColors.put(row, color);
        }
    }

    @Override
    public void setCellStyle(List<CellStyle> styles) {
        for (CellStyle style : styles) {
            if (style.getBackColor() != null) {
                this.cellBackColors.put(style.getFieldKey() + "#" + style.getRow(), style.getBackColor());
            }
            if (style.getForeColor() != null) {
                this.cellForeColors.put(style.getFieldKey() + "#" + style.getRow(), style.getForeColor());
            }
        }
    }

    /** The sum of a decimal field over the grid's rows. */
    public BigDecimal getSum(String fieldKey) {
        BigDecimal sum = BigDecimal.ZERO;
        for (DynamicObject row : this.getView().getModel().getEntryEntity(this.getEntryKey())) {
            sum = sum.add(row.getBigDecimal(fieldKey) == null ? BigDecimal.ZERO : row.getBigDecimal(fieldKey));
        }
        return sum;
    }

    /** The grid's state: its selected rows. */
    public EntryState getEntryState() {
        return new EntryState(this.getSelectRows());
    }

    /** The texts shown in the grid's floating footer, by field. */
    public void setFloatButtomData(Map<String, String> data) {
        this.floatBottomData = data;
    }

    public Map<String, String> getFloatButtomData() {
        return this.floatBottomData;
    }

    /** The text colour of each cell a plug-in coloured, by "field#row". */
    public Map<String, String> getCellForeColors() {
        return this.cellForeColors;
    }

    /** The background colour of each cell a plug-in coloured, by "field#row". */
    public Map<String, String> getCellBackColors() {
        return this.cellBackColors;
    }

    /** The background colour of each row a plug-in coloured. */
    public Map<Integer, String> getRowBackColors() {
        return this.rowBackColors;
    }

    public void addRowClickListener(RowClickEventListener listener) {
        this.rowClickListeners.add(listener);
    }

    public List<RowClickEventListener> getRowClickListeners() {
        return this.rowClickListeners;
    }

    public void addCellClickListener(CellClickListener listener) {
        this.cellClickListeners.add(listener);
    }

    public List<CellClickListener> getCellClickListeners() {
        return this.cellClickListeners;
    }

    public void addHyperClickListener(HyperLinkClickListener listener) {
        this.hyperLinkListeners.add(listener);
    }

    public List<HyperLinkClickListener> getHyperLinkListeners() {
        return this.hyperLinkListeners;
    }
}
