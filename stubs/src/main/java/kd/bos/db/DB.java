// Stand-in of the platform: database id generation, from the in-memory store's id sequence.
package kd.bos.db;

import standin.Store;

public class DB {

    public static long genLongId(String tableName) {
        return Store.newId();
    }

    public static long[] genLongIds(String tableName, int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = Store.newId();
        }
        return ids;
    }
}
