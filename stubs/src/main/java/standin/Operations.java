// Stand-in of the platform: the plain operations on a bill or basedata record (save, submit, audit, unsubmit,
// unaudit, delete) against the in-memory store.
package standin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;

public final class Operations {

    private Operations() {
    }

    /** Runs a plain data operation; false when the key is none of them. */
    public static boolean apply(String operateKey, DynamicObject dataEntity, OperationResult result) {
        String entity = dataEntity.getDynamicObjectType().getName();
        switch (operateKey) {
            case "save":
                break;
            case "submit":
            case "unaudit":
                dataEntity.set("billstatus", "B");
                break;
            case "audit":
                dataEntity.set("billstatus", "C");
                break;
            case "unsubmit":
                dataEntity.set("billstatus", "A");
                break;
            case "delete":
                Store.delete(entity, dataEntity.getPkValue());
                result.getSuccessPkIds().add(dataEntity.getPkValue());
                return true;
            default:
                return false;
        }
        save(dataEntity);
        result.getSuccessPkIds().add(dataEntity.getPkValue());
        return true;
    }

    /** Saves a record; an empty bill number comes from the code rule (entity id and record id). */
    public static void save(DynamicObject dataEntity) {
        if (dataEntity.getDynamicObjectType().getProperty("billno") != null) {
            Object pk = dataEntity.getPkValue();
            if (pk == null || ((Number) pk).longValue() == 0L) {
                dataEntity.set("id", Store.newId());
            }
            if (dataEntity.getString("billno").isEmpty()) {
                dataEntity.set("billno", dataEntity.getDynamicObjectType().getName().toUpperCase() + "-" + dataEntity.getPkValue());
            }
        }
        Store.save(dataEntity);
    }
}
