// Stand-in of the platform: a value the user typed is about to reach the model; cancelling refuses it.
package kd.bos.form.events;

import java.util.EventObject;

public class BeforeFieldPostBackEvent extends EventObject {
    private static final long serialVersionUID = 1L;

    private final String key;
    private final Object value;
    private final int rowIndex;
    private final int parentRowIndex;
    private boolean cancel;

    public BeforeFieldPostBackEvent(Object source, String key, Object value, int rowIndex, int parentRowIndex) {
        super(source);
        this.key = key;
        this.value = value;
        this.rowIndex = rowIndex;
        this.parentRowIndex = parentRowIndex;
    }

    public String getKey() {
        return this.key;
    }

    public Object getValue() {
        return this.value;
    }

    public int getRowIndex() {
        return this.rowIndex;
    }

    public int getParentRowIndex() {
        return this.parentRowIndex;
    }

    public boolean isCancel() {
        return this.cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
