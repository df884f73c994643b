// Stand-in of the platform: loads whole data entities from the in-memory store.
package kd.bos.servicehelper;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import standin.Store;

public class BusinessDataServiceHelper {

    public static DynamicObject loadSingle(Object pk, String entityName) {
        return Store.find(entityName, pk);
    }

    /**
     * selectProperties is ignored here, so the whole record comes back, whereas the platform loads
     * only the listed properties.
     */
    public static DynamicObject loadSingle(Object pk, String entityName, String selectProperties) {
        return Store.find(entityName, pk);
    }

    public static DynamicObject loadSingle(Object pk, DynamicObjectType type) {
        return Store.find(type.getName(), pk);
    }

    /** A new, unsaved object of the entity. */
    public static DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(standin.Metadata.get(entityName).getType());
    }

    public static DynamicObject loadSingle(String entityName, QFilter[] filters) {
        return loadSingle(entityName, "", filters);
    }

    public static DynamicObject loadSingle(String entityName, String selectProperties, QFilter[] filters) {
        List<DynamicObject> found = Store.select(entityName, filters, null);
        return found.isEmpty() ? null : found.get(0);
    }

    /** The records of the type with those pks that exist, in the store's order. */
    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        return Store.select(type.getName(), new QFilter[]{new QFilter("id", "in", pks)}, null).toArray(new DynamicObject[0]);
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        return load(entityName, selectProperties, filters, null);
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy) {
        return Store.select(entityName, filters, orderBy).toArray(new DynamicObject[0]);
    }

    /** One page of the records (pageIndex from 0); an empty array past the last page. */
    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy,
            int pageIndex, int pageSize) {
        List<DynamicObject> found = Store.select(entityName, filters, orderBy);
        int from = Math.min(found.size(), pageIndex * pageSize);
        return found.subList(from, Math.min(found.size(), from + pageSize)).toArray(new DynamicObject[0]);
    }

    /** The stand-in keeps no cache: this reads the store. */
    public static DynamicObject loadSingleFromCache(Object pk, String entityName) {
        return Store.find(entityName, pk);
    }

    /** The records that meet the filters, by primary key; the stand-in keeps no cache: this reads the store. */
    public static Map<Object, DynamicObject> loadFromCache(DynamicObjectType type, QFilter[] filters) {
        Map<Object, DynamicObject> found = new LinkedHashMap<>();
        Store.select(type.getName(), filters, null).forEach(record -> found.put(record.getPkValue(), record));
        return found;
    }
}
