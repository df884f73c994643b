// Stand-in of the platform: the rows of an entry, a multi-basedata field or a query, typed by their row type.
package kd.bos.dataentity.entity;

import java.util.ArrayList;
import java.util.Collection;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {

    public int getRowCount() {
        return this.size();
    }
    private static final long serialVersionUID = 1L;

    private DynamicObjectType type;
    private DynamicObject parent;

    public DynamicObjectCollection() {
    }

    public DynamicObjectCollection(DynamicObjectType type, Object parent) {
        this.type = type;
        this.parent = (DynamicObject) parent;
    }

    public DynamicObjectCollection(DynamicObjectType type, Object parent, Collection<DynamicObject> rows) {
        this(type, parent);
        this.addAll(rows);
    }

    public DynamicObjectType getDynamicObjectType() {
        return this.type;
    }

    public DynamicObject getParent() {
        return this.parent;
    }

    /** The type of the entity at the root of the rows' owners (the bill, for an entry or subentry). */
    public DynamicObjectType getRootEntityType() {
        DynamicObject root = this.parent;
        while (root != null && root.getParent() != null) {
            root = (DynamicObject) root.getParent();
        }
        return root == null ? this.type : root.getDynamicObjectType();
    }

    /** Adds a new row of the collection's type, with its defaults. */
    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(this.type);
        this.add(row);
        return row;
    }

    @Override
    public boolean add(DynamicObject row) {
        row.setParent(this.parent);
        return super.add(row);
    }

    @Override
    public void add(int index, DynamicObject row) {
        row.setParent(this.parent);
        super.add(index, row);
    }
}
