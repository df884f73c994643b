// Stand-in of the platform: one changed value of a property change event.
package kd.bos.entity.datamodel.events;

import kd.bos.dataentity.entity.DynamicObject;

public class ChangeData {
    private final DynamicObject dataEntity;
    private final int rowIndex;
    private final Object oldValue;
    private final Object newValue;
    private int parentRowIndex = -1;

    public ChangeData(DynamicObject dataEntity, int rowIndex, Object oldValue, Object newValue) {
        this.dataEntity = dataEntity;
        this.rowIndex = rowIndex;
        this.oldValue = oldValue;
        this.newValue = newValue;
    }

    public ChangeData(DynamicObject dataEntity, int rowIndex, int parentRowIndex, Object oldValue, Object newValue) {
        this(dataEntity, rowIndex, oldValue, newValue);
        this.parentRowIndex = parentRowIndex;
    }

    /** For a subentry field: the row of the parent entry; -1 otherwise. */
    public int getParentRowIndex() {
        return this.parentRowIndex;
    }

    public DynamicObject getDataEntity() {
        return this.dataEntity;
    }

    public int getRowIndex() {
        return this.rowIndex;
    }

    public Object getOldValue() {
        return this.oldValue;
    }

    public Object getNewValue() {
        return this.newValue;
    }
}
