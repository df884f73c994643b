// Stand-in of the platform: a property of a dynamic entity type, typed by the form metadata; it converts what is set to its type.
package kd.bos.dataentity.metadata.dynamicobject;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;

import kd.bos.dataentity.entity.LocaleDynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicProperty implements IDataEntityProperty {

    /** The field types of the metadata. */
    public enum Kind { TEXT, MULTILANG, DECIMAL, INTEGER, LONG, BOOLEAN, DATE, COMBO, BASEDATA, MULBASEDATA, ENTRY }

    private final String name;
    private final Kind kind;
    private final String refEntity;
    private final String defaultText;
    private final DynamicObjectType itemType;
    private int ordinal;
    private String displayName;
    private String typeField;

    public DynamicProperty(String name, Kind kind, String refEntity, String defaultText, DynamicObjectType itemType) {
        this.name = name;
        this.kind = kind;
        this.refEntity = refEntity;
        this.defaultText = defaultText;
        this.itemType = itemType;
    }

    @Override
    public String getName() {
        return this.name;
    }

    @Override
    public LocaleString getDisplayName() {
        return this.displayName == null ? null : new LocaleString(this.displayName);
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    /** The position of the property in its type. */
    public int getOrdinal() {
        return this.ordinal;
    }

    void setOrdinal(int ordinal) {
        this.ordinal = ordinal;
    }

    public Kind getKind() {
        return this.kind;
    }

    /** The entity a basedata or multi-basedata property refers to; null for an item-class property. */
    public String getRefEntity() {
        return this.refEntity;
    }

    /** For an item-class basedata property: the field of the same object naming the entity it refers to. */
    public String getTypeField() {
        return this.typeField;
    }

    public void setTypeField(String typeField) {
        this.typeField = typeField;
    }

    /** The row type of an entry or a multi-basedata property. */
    public DynamicObjectType getItemType() {
        return this.itemType;
    }

    public boolean isCollection() {
        return this.kind == Kind.ENTRY || this.kind == Kind.MULBASEDATA;
    }

    public Object getDefaultValue() {
        switch (this.kind) {
            case TEXT:
            case MULTILANG:
                return "";
            case DECIMAL:
                return this.defaultText == null ? BigDecimal.ZERO : new BigDecimal(this.defaultText);
            case INTEGER:
                return 0;
            case LONG:
                return 0L;
            case BOOLEAN:
                return Boolean.FALSE;
            case COMBO:
                return this.defaultText == null ? "" : this.defaultText;
            default:
                return null;
        }
    }

    /** Converts a simple value to this property's type; null gives the default. */
    public Object convert(Object value) {
        if (value == null || (value instanceof String && ((String) value).isEmpty() && this.kind != Kind.TEXT
                && this.kind != Kind.MULTILANG)) {
            return this.getDefaultValue();
        }
        switch (this.kind) {
            case MULTILANG:
                if (value instanceof LocaleDynamicObjectCollection) {
                    return this.convert(((LocaleDynamicObjectCollection) value).get(0).get(this.name));
                }
                return value.toString();
            case TEXT:
            case COMBO:
                return value instanceof BigDecimal ? ((BigDecimal) value).toPlainString() : value.toString();
            case DECIMAL:
                return value instanceof BigDecimal ? value : new BigDecimal(value.toString().trim());
            case INTEGER:
                return value instanceof Number ? ((Number) value).intValue() : Integer.parseInt(value.toString().trim());
            case LONG:
                return value instanceof Number ? ((Number) value).longValue() : Long.parseLong(value.toString().trim());
            case BOOLEAN:
                if (value instanceof Boolean) {
                    return value;
                }
                String text = value.toString().trim();
                return "true".equalsIgnoreCase(text) || "1".equals(text);
            case DATE:
                return toDate(value);
            default:
                throw new IllegalArgumentException(this.name + " is not a simple property");
        }
    }

    private Date toDate(Object value) {
        if (value instanceof Date) {
            return new Date(((Date) value).getTime());
        }
        if (value instanceof Number) {
            return new Date(((Number) value).longValue());
        }
        if (value instanceof LocalDate) {
            return Date.from(((LocalDate) value).atStartOfDay(ZoneId.systemDefault()).toInstant());
        }
        String text = value.toString().trim();
        try {
            return new SimpleDateFormat(text.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException(this.name + ": not a date: " + text, e);
        }
    }

    @Override
    public String toString() {
        return this.name;
    }
}
