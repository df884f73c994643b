// Stand-in of the platform: a row of a data set, read by column name.
package kd.bos.algo;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;

public class Row {
    private final DynamicObject values;

    public Row(DynamicObject values) {
        this.values = values;
    }

    public Object get(String name) {
        return this.values.get(name);
    }

    public BigDecimal getBigDecimal(String name) {
        return this.values.getBigDecimal(name);
    }
}
