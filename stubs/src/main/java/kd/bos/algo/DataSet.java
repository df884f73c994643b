// Stand-in of the platform: a query result read row by row; union appends another result with the same columns.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class DataSet implements Iterable<Row> {
    private final RowMeta rowMeta;
    private final List<Row> rows = new ArrayList<>();

    public DataSet(DynamicObjectCollection rows) {
        List<Field> fields = new ArrayList<>();
        for (DynamicProperty property : rows.getDynamicObjectType().getPropertyList()) {
            fields.add(new Field(property.getName()));
        }
        this.rowMeta = new RowMeta(fields.toArray(new Field[0]));
        for (DynamicObject row : rows) {
            this.rows.add(new Row(row));
        }
    }

    private DataSet(RowMeta rowMeta, List<Row> rows) {
        this.rowMeta = rowMeta;
        this.rows.addAll(rows);
    }

    public RowMeta getRowMeta() {
        return this.rowMeta;
    }

    /**
     * Each call starts again over the same rows in this stub, unlike the platform's data set,
     * which a single pass consumes.
     */
    @Override
    public Iterator<Row> iterator() {
        return this.rows.iterator();
    }

    public DataSet union(DataSet other) {
        DataSet joined = new DataSet(this.rowMeta, this.rows);
        joined.rows.addAll(other.rows);
        return joined;
    }
}
