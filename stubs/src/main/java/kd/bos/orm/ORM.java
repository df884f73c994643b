// Stand-in of the platform: the ORM's id generation, from the in-memory store's id sequence.
package kd.bos.orm;

import standin.Store;

public class ORM {

    public static ORM create() {
        return new ORM();
    }

    public long genLongId(String entityName) {
        return Store.newId();
    }
}
