// Stand-in of the platform: the data model of an open form; field keys are found anywhere in the form, entry
// fields address a row of their entry (the focused row when none is given), and changes fire the plug-ins' events.
package standin;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Supplier;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleDynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.EntryGrid;
import kd.bos.mvc.form.FormView;

public class DataModel implements IDataModel {
    private final Metadata metadata;
    private final FormView view;
    private final Map<String, Integer> focus = new HashMap<>();
    private DynamicObject dataEntity;
    private int initLevel;
    private boolean dataChanged;

    public DataModel(Metadata metadata, FormView view) {
        this.metadata = metadata;
        this.view = view;
    }

    public void setDataEntity(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
        this.focus.clear();
        this.dataChanged = false;
    }

    @Override
    public DynamicObject getDataEntity() {
        return this.dataEntity;
    }

    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        return this.dataEntity;
    }

    @Override
    public MainEntityType getDataEntityType() {
        return this.metadata.getType();
    }

    @Override
    public Object getValue(String key) {
        if (key.endsWith("_id") && this.metadata.getProperty(key) == null) {
            // "<basedata>_id": the id of the basedata value, 0 when empty.
            String basedata = key.substring(0, key.length() - 3);
            List<String> path = this.path(basedata);
            DynamicObject owner = path.isEmpty() ? this.dataEntity : this.owner(basedata, this.getEntryCurrentRowIndex(last(path)));
            return owner == null ? null : owner.get(key);
        }
        List<String> path = this.path(key);
        if (this.property(key).getKind() == DynamicProperty.Kind.ENTRY) {
            return this.rows(key);
        }
        return path.isEmpty() ? this.dataEntity.get(key) : this.getValue(key, this.getEntryCurrentRowIndex(last(path)));
    }

    @Override
    public Object getValue(String key, int row) {
        DynamicObject owner = this.owner(key, row);
        return owner == null ? null : owner.get(key);
    }

    /** The value of a subentry field in a row under the given row of its parent entry. */
    @Override
    public Object getValue(String key, int row, int parentRow) {
        return this.withParentFocused(key, parentRow, () -> this.getValue(key, row));
    }

    @Override
    public void setValue(String key, Object value) {
        List<String> path = this.path(key);
        this.setValue(key, value, path.isEmpty() ? 0 : this.getEntryCurrentRowIndex(last(path)));
    }

    @Override
    public void setValue(String key, Object value, int row) {
        int dot = key.indexOf('.');
        if (dot > 0) {
            // "entry.field": a property of the entry row itself (such as its id), set without events.
            this.getEntryRowEntity(key.substring(0, dot), row).set(key.substring(dot + 1), value);
            return;
        }
        DynamicObject owner = this.owner(key, row);
        if (owner == null) {
            throw new IndexOutOfBoundsException(this.metadata.getId() + ": no row " + row + " for " + key);
        }
        DynamicProperty property = this.property(key);
        Object oldValue = owner.get(key);
        owner.set(key, value);
        Object newValue = owner.get(key);
        if (this.initLevel > 0 || same(oldValue, newValue)) {
            return;
        }
        this.dataChanged = true;
        boolean multilang = property.getKind() == DynamicProperty.Kind.MULTILANG;
        List<String> path = this.path(key);
        int parentRow = path.size() > 1 ? this.getEntryCurrentRowIndex(path.get(path.size() - 2)) : -1;
        PropertyChangedArgs args = new PropertyChangedArgs(property, new ChangeData[]{new ChangeData(owner,
                path.isEmpty() ? 0 : row, parentRow, multilang ? new LocaleDynamicObjectCollection(key, oldValue) : oldValue,
                multilang ? new LocaleDynamicObjectCollection(key, newValue) : newValue)});
        owner.set(key, oldValue);
        this.view.firePlugins(plugin -> plugin.beforePropertyChanged(args));
        owner.set(key, newValue);
        this.view.firePlugins(plugin -> plugin.propertyChanged(args));
    }

    /** Sets a subentry field on the subentry of the given parent row, which has the focus while the change runs. */
    @Override
    public void setValue(String key, Object value, int row, int parentRow) {
        this.withParentFocused(key, parentRow, () -> {
            this.setValue(key, value, row);
            return null;
        });
    }

    /** Runs the action with the given row of the subentry field's parent entry focused, then restores the focus. */
    private Object withParentFocused(String key, int parentRow, Supplier<Object> action) {
        List<String> path = this.path(key);
        String parent = path.get(path.size() - 2);
        Integer focused = this.focus.put(parent, parentRow);
        try {
            return action.get();
        } finally {
            if (focused == null) {
                this.focus.remove(parent);
            } else {
                this.focus.put(parent, focused);
            }
        }
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        return this.rows(entryKey);
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryKey, int row) {
        DynamicObjectCollection rows = this.rows(entryKey);
        return rows == null || row < 0 || row >= rows.size() ? null : rows.get(row);
    }

    @Override
    public int getEntryRowCount(String entryKey) {
        DynamicObjectCollection rows = this.rows(entryKey);
        return rows == null ? 0 : rows.size();
    }

    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        int count = this.getEntryRowCount(entryKey);
        int row = this.focus.getOrDefault(entryKey, 0);
        return count == 0 ? -1 : Math.min(row, count - 1);
    }

    @Override
    public void setEntryCurrentRowIndex(String entryKey, int row) {
        this.focus.put(entryKey, row);
    }

    /** Adds a row at the end, with its id. */
    @Override
    public int createNewEntryRow(String entryKey) {
        return this.insertEntryRow(entryKey, -1);
    }

    /** Adds rows at the end; their indexes. */
    @Override
    public int[] batchCreateNewEntryRow(String entryKey, int rowCount) {
        int[] added = new int[rowCount];
        for (int i = 0; i < rowCount; i++) {
            added[i] = this.createNewEntryRow(entryKey);
        }
        return added;
    }

    /**
     * Adds a new row before the given one (at the end when the row is past the last one); it gets its id at once,
     * and the rows are numbered again.
     */
    @Override
    public int insertEntryRow(String entryKey, int row) {
        DynamicObjectCollection rows = this.rows(entryKey);
        if (rows == null) {
            throw new IllegalStateException(this.metadata.getId() + ": " + entryKey + " has no parent row to add a row to");
        }
        int at = row < 0 || row > rows.size() ? rows.size() : row;
        DynamicObject added = new DynamicObject(rows.getDynamicObjectType());
        added.set("id", Store.newId());
        rows.add(at, added);
        number(rows);
        return at;
    }

    /** Numbers the rows of an entry in order: seq 1..n. */
    static void number(DynamicObjectCollection rows) {
        for (int i = 0; i < rows.size(); i++) {
            rows.get(i).set("seq", i + 1);
        }
    }

    /** Deletes a row and numbers the rest again; the grid's selection stays on the same rows. */
    @Override
    public void deleteEntryRow(String entryKey, int row) {
        this.rows(entryKey).remove(row);
        number(this.rows(entryKey));
        if (this.view.getControl(entryKey) instanceof EntryGrid) {
            ((EntryGrid) this.view.getControl(entryKey)).rowDeleted(row);
        }
    }

    /** Deletes the rows, highest first. */
    @Override
    public void deleteEntryRows(String entryKey, int[] rows) {
        int[] sorted = rows.clone();
        Arrays.sort(sorted);
        for (int i = sorted.length - 1; i >= 0; i--) {
            this.deleteEntryRow(entryKey, sorted[i]);
        }
    }

    @Override
    public void deleteEntryData(String entryKey) {
        DynamicObjectCollection rows = this.rows(entryKey);
        if (rows != null) {
            rows.clear();
        }
        this.focus.remove(entryKey);
    }

    /** Nothing to do: the stand-in model reads the data entity itself, never a copy. */
    @Override
    public void updateEntryCache(DynamicObjectCollection rows) {
    }

    /** Nothing to do: the stand-in model keeps no cache apart from its data. */
    @Override
    public void updateCache() {
    }

    @Override
    public void setDataChanged(boolean dataChanged) {
        this.dataChanged = dataChanged;
    }

    /** Whether the user changed a value since the data was loaded or marked unchanged. */
    public boolean isDataChanged() {
        return this.dataChanged;
    }

    @Override
    public void beginInit() {
        this.initLevel++;
    }

    @Override
    public void endInit() {
        this.initLevel = Math.max(0, this.initLevel - 1);
    }

    private DynamicProperty property(String key) {
        DynamicProperty property = this.metadata.getProperty(key);
        if (property == null) {
            throw new IllegalArgumentException("Form " + this.metadata.getId() + " has no field " + key);
        }
        return property;
    }

    private List<String> path(String key) {
        this.property(key);
        return this.metadata.getEntryPath(key);
    }

    /**
     * The rows of an entry (or of a multi-basedata field); a subentry's rows are those of its parent's focused row
     * (null when there is none).
     */
    private DynamicObjectCollection rows(String entryKey) {
        if (!this.property(entryKey).isCollection()) {
            throw new IllegalArgumentException(this.metadata.getId() + ": " + entryKey + " is not an entry");
        }
        DynamicObject owner = this.dataEntity;
        for (String parent : this.metadata.getEntryPath(entryKey)) {
            owner = this.getEntryRowEntity(parent, this.getEntryCurrentRowIndex(parent));
            if (owner == null) {
                return null;
            }
        }
        return owner.getDynamicObjectCollection(entryKey);
    }

    private DynamicObject owner(String key, int row) {
        List<String> path = this.path(key);
        return path.isEmpty() ? this.dataEntity : this.getEntryRowEntity(last(path), row);
    }

    private static String last(List<String> path) {
        return path.get(path.size() - 1);
    }

    private static boolean same(Object a, Object b) {
        if (a instanceof DynamicObjectCollection && b instanceof DynamicObjectCollection) {
            return a == b;
        }
        if (a instanceof BigDecimal && b instanceof BigDecimal) {
            return ((BigDecimal) a).compareTo((BigDecimal) b) == 0;
        }
        if (a instanceof DynamicObject && b instanceof DynamicObject) {
            return Objects.equals(((DynamicObject) a).getPkValue(), ((DynamicObject) b).getPkValue());
        }
        return Objects.equals(a, b);
    }
}
