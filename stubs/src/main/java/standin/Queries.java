// Stand-in of the platform: builds the flat rows of QueryServiceHelper from the in-memory store.
package standin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty.Kind;
import kd.bos.orm.query.QFilter;

public final class Queries {

    private Queries() {
    }

    /**
     * Rows here come from Store.select and are assembled field by field in memory, while the
     * platform's QueryServiceHelper.query runs its query against the database through the ORM.
     */
    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters, String orderBy) {
        DynamicObjectType entityType = Metadata.get(entity).getType();
        DynamicObjectType rowType = new DynamicObjectType(entity);
        List<String[]> columns = new ArrayList<>();
        String collection = null;
        for (String item : selectFields.split(",")) {
            String[] words = item.trim().split("\\s+(?i:as\\s+)?");
            String path = words[0];
            String alias = words.length > 1 ? words[1] : path;
            columns.add(new String[]{path, alias});
            if (path.startsWith("'")) {
                rowType.addProperty(new DynamicProperty(alias, Kind.TEXT, null, null, null));
                continue;
            }
            Kind kind = Kind.TEXT;
            DynamicObjectType type = entityType;
            String[] segments = path.split("\\.");
            for (int i = 0; i < segments.length; i++) {
                DynamicProperty property = type.getProperty(segments[i]);
                if (property == null) {
                    if (segments[i].endsWith("_id")) {
                        kind = Kind.LONG;
                        break;
                    }
                    throw new IllegalArgumentException("Entity " + type.getName() + " has no property " + segments[i]);
                }
                kind = property.getKind();
                if (property.isCollection()) {
                    collection = collection == null && i == 0 ? segments[0] : collection;
                    type = property.getItemType();
                    if (i == segments.length - 1) {
                        kind = Kind.LONG;
                    }
                } else if (property.getKind() == Kind.BASEDATA) {
                    type = Metadata.get(property.getRefEntity()).getType();
                }
            }
            rowType.addProperty(new DynamicProperty(alias, kind == Kind.BASEDATA ? Kind.LONG : kind, null, null, null));
        }
        DynamicObjectCollection rows = new DynamicObjectCollection(rowType, null);
        for (DynamicObject record : Store.select(entity, filters, orderBy)) {
            List<DynamicObject> sources = new ArrayList<>();
            if (collection != null && !record.getDynamicObjectCollection(collection).isEmpty()) {
                sources.addAll(record.getDynamicObjectCollection(collection));
            } else {
                sources.add(null);
            }
            for (DynamicObject source : sources) {
                DynamicObject row = new DynamicObject(rowType);
                for (String[] column : columns) {
                    String path = column[0];
                    Object value;
                    if (path.startsWith("'")) {
                        value = path.substring(1, path.length() - 1);
                    } else if (collection != null && path.startsWith(collection + ".")) {
                        value = source == null ? null : Filters.values(source, path.substring(collection.length() + 1)).get(0);
                    } else {
                        value = Filters.values(record, path).get(0);
                    }
                    if (value instanceof DynamicObject) {
                        DynamicObject object = (DynamicObject) value;
                        value = object.getDynamicObjectType().getProperty("fbasedataid") != null
                                ? object.getReferenceId("fbasedataid") : object.getPkValue();
                    }
                    row.set(column[1], value);
                }
                rows.add(row);
            }
        }
        return rows;
    }
}
