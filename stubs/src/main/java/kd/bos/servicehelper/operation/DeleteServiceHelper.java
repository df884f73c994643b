// Stand-in of the platform: deletes records from the in-memory store.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import standin.Store;

public class DeleteServiceHelper {

    public static int delete(String entityName, QFilter[] filters) {
        int count = 0;
        for (DynamicObject found : Store.select(entityName, filters, null)) {
            count += Store.delete(entityName, found.getPkValue()) ? 1 : 0;
        }
        return count;
    }
}
