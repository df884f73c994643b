// Stand-in of the platform: a query condition (property, compare operator, value) with and/or nests,
// evaluated in memory by the stand-in store.
package kd.bos.orm.query;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class QFilter implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String property;
    private final String cp;
    private final Object value;
    private final List<QFilterNest> nests = new ArrayList<>();
    private final boolean valueField;

    public QFilter(String property, String cp, Object value) {
        this(property, cp, value, false);
    }

    /** A condition whose value, when valueField is set, names another property of the same record. */
    public QFilter(String property, String cp, Object value, boolean valueField) {
        this.property = property;
        this.cp = cp;
        this.value = value;
        this.valueField = valueField;
    }

    public boolean isValueField() {
        return this.valueField;
    }

    public QFilter and(QFilter filter) {
        this.nests.add(new QFilterNest("and", filter));
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return this.and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        this.nests.add(new QFilterNest("or", filter));
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return this.or(new QFilter(property, cp, value));
    }

    public String getProperty() {
        return this.property;
    }

    public String getCP() {
        return this.cp;
    }

    public Object getValue() {
        return this.value;
    }

    /** The and/or nests in the order they were added. */
    public List<QFilterNest> getNests(boolean recursive) {
        List<QFilterNest> result = new ArrayList<>(this.nests);
        if (recursive) {
            for (QFilterNest nest : this.nests) {
                result.addAll(nest.getFilter().getNests(true));
            }
        }
        return result;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder(this.property + " " + this.cp + " " + this.value);
        for (QFilterNest nest : this.nests) {
            text.insert(0, "(").append(") ").append(nest.getOp()).append(" (").append(nest.getFilter()).append(")");
        }
        return text.toString();
    }

    public static class QFilterNest implements Serializable {
        private static final long serialVersionUID = 1L;

        private final String op;
        private final QFilter filter;

        public QFilterNest(String op, QFilter filter) {
            this.op = op;
            this.filter = filter;
        }

        public String getOp() {
            return this.op;
        }

        public QFilter getFilter() {
            return this.filter;
        }
    }
}
