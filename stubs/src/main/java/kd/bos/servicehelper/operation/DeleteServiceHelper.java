// Stand-in of the platform: deletes records from the in-memory store.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import standin.Metadata;
import standin.Store;

public class DeleteServiceHelper {

    /** Deletes records of the type by pk; for an entry's row type, those rows from the records holding them. */
    public static void delete(DynamicObjectType type, Object[] pks) {
        if (Metadata.exists(type.getName())) {
            for (Object pk : pks) {
                Store.delete(type.getName(), pk);
            }
        } else {
            Store.deleteEntryRows(type.getName(), pks);
        }
    }

    public static int delete(String entityName, QFilter[] filters) {
        int count = 0;
        for (DynamicObject found : Store.select(entityName, filters, null)) {
            count += Store.delete(entityName, found.getPkValue()) ? 1 : 0;
        }
        return count;
    }
}
