// Stand-in of the platform: the plain operations on a bill or basedata record (save, submit, audit, unsubmit,
// unaudit, delete) against the in-memory store, and the entry operations of a form's entry toolbar.
package standin;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;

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

    /**
     * Runs an entry operation: "new" adds a row at the end, "insert" before the focused row (at the end when none),
     * and the new row takes the focus and the selection; "delete" removes the entry's selected rows.
     */
    public static void entry(IFormView view, String kind, String entryKey) {
        IDataModel model = view.getModel();
        EntryGrid grid = view.getControl(entryKey);
        if ("delete".equals(kind)) {
            int[] selected = grid.getSelectRows();
            Arrays.sort(selected);
            for (int i = selected.length - 1; i >= 0; i--) {
                if (selected[i] < model.getEntryRowCount(entryKey)) {
                    model.deleteEntryRow(entryKey, selected[i]);
                }
            }
            grid.selectRows(-1);
            return;
        }
        int focused = model.getEntryCurrentRowIndex(entryKey);
        grid.selectRows(model.insertEntryRow(entryKey, "insert".equals(kind) ? focused : -1));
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
