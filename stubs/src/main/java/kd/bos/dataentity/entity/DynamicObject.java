// Stand-in of the platform: a data entity typed by the form metadata. Reading or writing a property its type
// lacks throws; basedata set by id is loaded from the in-memory store when first read.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import standin.Store;

public class DynamicObject extends DataEntityBase {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new HashMap<>();
    private DynamicObject parent;
    private final DataEntityState dataEntityState = new DataEntityState();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        for (DynamicProperty property : type.getPropertyList()) {
            this.values.put(property.getName(), property.isCollection()
                    ? new DynamicObjectCollection(property.getItemType(), this) : property.getDefaultValue());
        }
    }

    public DynamicObjectType getDynamicObjectType() {
        return this.type;
    }

    public DynamicObjectType getDataEntityType() {
        return this.type;
    }

    public Object getParent() {
        return this.parent;
    }

    void setParent(DynamicObject parent) {
        this.parent = parent;
    }

    @Override
    public Object getPkValue() {
        return this.type.getProperty("id") == null ? null : this.values.get("id");
    }

    public Object get(String name) {
        DynamicProperty property = this.type.getProperty(name);
        if (property == null && name.contains(".")) {
            Object reference = this.get(name.substring(0, name.indexOf('.')));
            return reference == null ? null : ((DynamicObject) reference).get(name.substring(name.indexOf('.') + 1));
        }
        if (property == null) {
            DynamicProperty basedata = this.basedataOfId(name);
            DynamicObject value = (DynamicObject) this.get(basedata.getName());
            return value == null ? 0L : value.getPkValue();
        }
        Object value = this.values.get(property.getName());
        if (value instanceof Ref) {
            String entity = ((Ref) value).entity != null ? ((Ref) value).entity : this.getString(property.getTypeField());
            value = entity == null || entity.isEmpty() ? null : Store.find(entity, ((Ref) value).id);
            this.values.put(property.getName(), value);
        }
        return value;
    }

    /** The value at a property's ordinal; the ordinal after a basedata property's gives its id. */
    public Object get(int ordinal) {
        for (DynamicProperty property : this.type.getPropertyList()) {
            if (property.getOrdinal() == ordinal) {
                return this.get(property.getName());
            } else if (property.getKind() == DynamicProperty.Kind.BASEDATA && property.getOrdinal() + 1 == ordinal) {
                return this.get(property.getName() + "_id");
            }
        }
        throw new IndexOutOfBoundsException("Entity " + this.type.getName() + " has no property at " + ordinal);
    }

    public DataEntityState getDataEntityState() {
        return this.dataEntityState;
    }

    /** A text property in the current language. */
    public LocaleString getLocaleString(String name) {
        return new LocaleString(this.getString(name));
    }

    public void set(String name, Object value) {
        DynamicProperty property = this.type.getProperty(name);
        if (property == null) {
            property = this.basedataOfId(name);
        }
        switch (property.getKind()) {
            case BASEDATA:
                // An item-class reference names its entity when read, by the value of its type field.
                this.values.put(property.getName(), toReference(property.getRefEntity(), value));
                break;
            case MULBASEDATA:
            case ENTRY:
                this.values.put(property.getName(), this.toRows(property, value));
                break;
            default:
                this.values.put(property.getName(), property.convert(value));
        }
    }

    /** The id that a basedata value holds, without loading it. */
    public Object getReferenceId(String name) {
        DynamicProperty property = this.type.getProperty(name);
        Object value = this.values.get(property == null ? name : property.getName());
        if (value instanceof Ref) {
            return ((Ref) value).id;
        }
        return value == null ? null : ((DynamicObject) value).getPkValue();
    }

    public String getString(String name) {
        Object value = this.get(name);
        if (value == null) {
            return null;
        }
        return value instanceof BigDecimal ? ((BigDecimal) value).toPlainString() : value.toString();
    }

    public BigDecimal getBigDecimal(String name) {
        Object value = this.get(name);
        return value == null || value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString());
    }

    public long getLong(String name) {
        Object value = this.get(name);
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        // An empty text reads as 0, as an unset number does.
        return value == null || value.toString().trim().isEmpty() ? 0L
                : value instanceof Number ? ((Number) value).longValue() : Long.parseLong(value.toString().trim());
    }

    public int getInt(String name) {
        Object value = this.get(name);
        return value == null ? 0 : value instanceof Number ? ((Number) value).intValue() : Integer.parseInt(value.toString());
    }

    public boolean getBoolean(String name) {
        Object value = this.get(name);
        return value instanceof Boolean ? (Boolean) value : value != null && "true".equalsIgnoreCase(value.toString());
    }

    public Date getDate(String name) {
        return (Date) this.get(name);
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) this.get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) this.get(name);
    }

    /** Records of one entity with the same saved pk are equal; an unsaved one (no pk) equals only itself. */
    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof DynamicObject) || !this.type.getName().equals(((DynamicObject) other).type.getName())) {
            return false;
        }
        Object pk = this.values.get("id");
        return pk instanceof Long && (Long) pk != 0L && pk.equals(((DynamicObject) other).values.get("id"));
    }

    @Override
    public int hashCode() {
        Object pk = this.values.get("id");
        return pk instanceof Long && (Long) pk != 0L ? this.type.getName().hashCode() * 31 + pk.hashCode() : System.identityHashCode(this);
    }

    @Override
    public String toString() {
        return this.type.getName() + "#" + this.values.get("id");
    }

    private DynamicProperty basedataOfId(String name) {
        DynamicProperty basedata = name.endsWith("_id") ? this.type.getProperty(name.substring(0, name.length() - 3)) : null;
        if (basedata == null || basedata.getKind() != DynamicProperty.Kind.BASEDATA) {
            throw new IllegalArgumentException("Entity " + this.type.getName() + " has no property " + name);
        }
        return basedata;
    }

    private static Object toReference(String entity, Object value) {
        if (value == null || value instanceof DynamicObject) {
            return value;
        }
        String text = value.toString().trim();
        if (text.isEmpty() || "0".equals(text)) {
            return null;
        }
        return new Ref(entity, value instanceof Number ? ((Number) value).longValue() : Long.parseLong(text));
    }

    @SuppressWarnings("unchecked")
    private DynamicObjectCollection toRows(DynamicProperty property, Object value) {
        DynamicObjectCollection rows = new DynamicObjectCollection(property.getItemType(), this);
        Collection<?> items = value == null ? List.of()
                : value instanceof Object[] ? List.of((Object[]) value) : (Collection<?>) value;
        for (Object item : items) {
            if (item instanceof DynamicObject && ((DynamicObject) item).type == property.getItemType()) {
                rows.add((DynamicObject) item);
            } else if (item instanceof Map) {
                DynamicObject row = rows.addNew();
                ((Map<String, Object>) item).forEach(row::set);
            } else {
                rows.addNew().set("fbasedataid", item);
            }
        }
        return rows;
    }

    /** A basedata value given by id, loaded from the store when first read. */
    private static final class Ref {
        private final String entity;
        private final Long id;

        private Ref(String entity, Long id) {
            this.entity = entity;
            this.id = id;
        }
    }
}
