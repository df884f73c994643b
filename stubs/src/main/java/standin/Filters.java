// Stand-in of the platform: evaluates QFilter conditions and dotted property paths in memory.
package standin;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.orm.query.QFilter;

public final class Filters {

    private Filters() {
    }

    /** True when the record meets every filter. */
    public static boolean matchesAll(DynamicObject record, QFilter[] filters) {
        if (filters != null) {
            for (QFilter filter : filters) {
                if (filter != null && !matches(record, filter)) {
                    return false;
                }
            }
        }
        return true;
    }

    public static boolean matches(DynamicObject record, QFilter filter) {
        boolean result = "ftlike".equalsIgnoreCase(filter.getCP().trim()) ? search(record, filter)
                : test(values(record, filter.getProperty()), filter.getCP(),
                        filter.isValueField() ? values(record, filter.getValue().toString()).get(0) : filter.getValue());
        for (QFilter.QFilterNest nest : filter.getNests(false)) {
            result = "or".equalsIgnoreCase(nest.getOp()) ? result || matches(record, nest.getFilter())
                    : result && matches(record, nest.getFilter());
        }
        return result;
    }

    /**
     * The values a dotted path reaches: through basedata, and through every row of an entry or multi-basedata
     * field (an empty one gives a single null). A path ending on a basedata or multi-basedata field gives the ids.
     */
    public static List<Object> values(DynamicObject record, String path) {
        List<Object> current = new ArrayList<>();
        current.add(record);
        String[] segments = path.trim().split("\\.");
        for (int i = 0; i < segments.length; i++) {
            List<Object> next = new ArrayList<>();
            for (Object item : current) {
                if (item == null) {
                    next.add(null);
                    continue;
                }
                DynamicObject owner = (DynamicObject) item;
                DynamicProperty property = owner.getDynamicObjectType().getProperty(segments[i]);
                boolean last = i == segments.length - 1;
                // A basedata field left empty reads as id 0, as the database stores it.
                Object value = last && property != null && property.getKind() == DynamicProperty.Kind.BASEDATA
                        ? (owner.getReferenceId(segments[i]) == null ? (Object) 0L : owner.getReferenceId(segments[i]))
                        : owner.get(segments[i]);
                if (value instanceof DynamicObjectCollection) {
                    DynamicObjectCollection rows = (DynamicObjectCollection) value;
                    boolean basedata = last && property.getKind() == DynamicProperty.Kind.MULBASEDATA;
                    if (rows.isEmpty()) {
                        next.add(null);
                    }
                    for (DynamicObject row : rows) {
                        next.add(basedata ? row.getReferenceId("fbasedataid") : row);
                    }
                } else {
                    next.add(value);
                }
            }
            current = next;
        }
        return current;
    }

    /** A list search ("ftlike", value "props#text"): any of the comma-separated properties contains the text. */
    private static boolean search(DynamicObject record, QFilter filter) {
        String value = String.valueOf(filter.getValue());
        String text = value.substring(value.indexOf('#') + 1).toLowerCase(Locale.ROOT);
        for (String property : filter.getProperty().split(",")) {
            for (Object found : values(record, property.trim())) {
                if (found != null && found.toString().toLowerCase(Locale.ROOT).contains(text)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean test(List<Object> values, String cp, Object expected) {
        String op = cp.trim().toLowerCase(Locale.ROOT).replaceAll("\\s+", " ");
        for (Object value : values) {
            if (testOne(value, op, expected)) {
                return true;
            }
        }
        return false;
    }

    private static boolean testOne(Object value, String op, Object expected) {
        switch (op) {
            case "=":
                return same(value, expected);
            case "!=":
            case "<>":
                // A null value counts as unequal here, so the record matches; a database compares
                // null with != as unknown and leaves the row out.
                return !same(value, expected);
            case ">":
                return value != null && compare(value, expected) > 0;
            case ">=":
                return value != null && compare(value, expected) >= 0;
            case "<":
                return value != null && compare(value, expected) < 0;
            case "<=":
                return value != null && compare(value, expected) <= 0;
            case "in":
                return items(expected).stream().anyMatch(item -> same(value, item));
            case "not in":
                // A null value matches "not in" here unless the list holds null; in a database,
                // NOT IN on a null column is unknown and the row is left out.
                return items(expected).stream().noneMatch(item -> same(value, item));
            case "like":
                return value != null && like(value, expected);
            case "not like":
                // A null value matches "not like" here, unlike a database, where NOT LIKE on null
                // is unknown and excludes the row.
                return value == null || !like(value, expected);
            case "is null":
                return isNull(value);
            case "is not null":
                return !isNull(value);
            default:
                throw new IllegalArgumentException("Unsupported compare operator " + op);
        }
    }

    private static boolean isNull(Object value) {
        return normalise(value) == null;
    }

    private static boolean like(Object value, Object pattern) {
        String regex = Pattern.quote(String.valueOf(pattern)).replace("%", "\\E.*\\Q").replace("_", "\\E.\\Q");
        return Pattern.compile(regex, Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(String.valueOf(normalise(value))).matches();
    }

    private static List<Object> items(Object expected) {
        List<Object> items = new ArrayList<>();
        if (expected instanceof Collection) {
            items.addAll((Collection<?>) expected);
        } else if (expected != null && expected.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(expected); i++) {
                items.add(Array.get(expected, i));
            }
        } else {
            items.add(expected);
        }
        return items;
    }

    /**
     * Equality as a database sees it: basedata by id, numbers by value, a numeric text equal to its number, a
     * boolean equal to "1" or "0".
     */
    public static boolean same(Object left, Object right) {
        Object a = normalise(left);
        Object b = normalise(right);
        // Two nulls are equal here, so "=" against a null value matches empty fields; a database
        // never finds null = null true.
        if (a == null || b == null) {
            return a == b;
        }
        if (a instanceof BigDecimal && b instanceof String || a instanceof String && b instanceof BigDecimal) {
            BigDecimal number = a instanceof BigDecimal ? (BigDecimal) a : (BigDecimal) b;
            String text = a instanceof String ? (String) a : (String) b;
            return text.trim().matches("-?\\d+(\\.\\d+)?") && number.compareTo(new BigDecimal(text.trim())) == 0;
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            String flag = String.valueOf(a instanceof Boolean ? b : a);
            Boolean value = (Boolean) (a instanceof Boolean ? a : b);
            return flag.equalsIgnoreCase(String.valueOf(value)) || flag.equals(value ? "1" : "0");
        }
        return compare(a, b) == 0;
    }

    /** Orders two values: numbers and dates by value, the rest as text; null first. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static int compare(Object left, Object right) {
        Object a = normalise(left);
        Object b = normalise(right);
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof BigDecimal && b instanceof BigDecimal || a instanceof Date && b instanceof Date) {
            return ((Comparable) a).compareTo(b);
        }
        if (a instanceof BigDecimal && b instanceof String && ((String) b).trim().matches("-?\\d+(\\.\\d+)?")) {
            return ((BigDecimal) a).compareTo(new BigDecimal(((String) b).trim()));
        }
        if (b instanceof BigDecimal && a instanceof String && ((String) a).trim().matches("-?\\d+(\\.\\d+)?")) {
            return new BigDecimal(((String) a).trim()).compareTo((BigDecimal) b);
        }
        return a.toString().compareTo(b.toString());
    }

    /** A comparator for an order-by text such as "createtime desc, id". */
    public static Comparator<DynamicObject> order(String orderBy) {
        Comparator<DynamicObject> result = (a, b) -> 0;
        if (orderBy == null || orderBy.isBlank()) {
            return result;
        }
        for (String part : orderBy.split(",")) {
            String[] words = part.trim().split("\\s+");
            Comparator<DynamicObject> one = (a, b) -> compare(values(a, words[0]).get(0), values(b, words[0]).get(0));
            result = result.thenComparing(words.length > 1 && "desc".equalsIgnoreCase(words[1]) ? one.reversed() : one);
        }
        return result;
    }

    private static Object normalise(Object value) {
        if (value instanceof DynamicObject) {
            return normalise(((DynamicObject) value).getPkValue());
        }
        if (value instanceof Number) {
            return new BigDecimal(value.toString());
        }
        if (value instanceof String && ((String) value).isEmpty()) {
            return null;
        }
        if (value instanceof Character || value instanceof Enum) {
            return value.toString();
        }
        return value;
    }
}
