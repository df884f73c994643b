// Stand-in of the platform: the plain operations on a bill or basedata record (save, submit, audit, unsubmit,
// unaudit, delete, and conversions the metadata declares as set <field=value ...>) against the in-memory
// store, and the entry operations of a form's entry toolbar.
package standin;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;

public final class Operations {

    private Operations() {
    }

    /**
     * Runs a plain data operation; false when the key is none of them. A value written $name in a set operation
     * is the operation's option variable of that name, empty when it has none.
     */
    public static boolean apply(String operateKey, DynamicObject dataEntity, OperateOption option, OperationResult result) {
        String entity = dataEntity.getDynamicObjectType().getName();
        switch (operateKey) {
            case "save":
                break;
            // Submit and audit here only set the status and check nothing, unlike the platform's
            // operations, which refuse a bill in the wrong status.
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
                String[] operation = Metadata.get(entity).getOperation(operateKey);
                if (operation == null || !"set".equals(operation[0])) {
                    return false;
                }
                // An operation that sets fields: each takes the value the metadata gives.
                for (String setting : operation[1].split("\\s+")) {
                    String[] assignment = setting.split("=", 2);
                    dataEntity.set(assignment[0], assignment[1].startsWith("$")
                            ? option.getVariables().getOrDefault(assignment[1].substring(1), "") : assignment[1]);
                }
        }
        save(dataEntity);
        result.getSuccessPkIds().add(dataEntity.getPkValue());
        return true;
    }

    /**
     * Runs an entry operation: "new" adds a row at the end, "insert" before the focused row (at the end when none),
     * "child" (a tree entry) a child row of the selected row after its last descendant, with pid = the parent's id;
     * the new row takes the focus and the selection. "delete" removes the entry's selected rows.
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
        if ("child".equals(kind)) {
            int[] selected = grid.getSelectRows();
            int parent = selected.length > 0 ? selected[0] : focused;
            grid.selectRows(parent < 0 ? model.insertEntryRow(entryKey, -1) : child(model, entryKey, parent));
            return;
        }
        grid.selectRows(model.insertEntryRow(entryKey, "insert".equals(kind) ? focused : -1));
    }

    /** Adds a child row under a tree row, after the rows that descend from it, and gives its index. */
    private static int child(IDataModel model, String entryKey, int parent) {
        Set<Object> family = new HashSet<>();
        family.add(model.getEntryRowEntity(entryKey, parent).getPkValue());
        int at = parent + 1;
        while (at < model.getEntryRowCount(entryKey)
                && family.contains(model.getEntryRowEntity(entryKey, at).get("pid"))) {
            family.add(model.getEntryRowEntity(entryKey, at).getPkValue());
            at++;
        }
        int row = model.insertEntryRow(entryKey, at);
        model.getEntryRowEntity(entryKey, row).set("pid", model.getEntryRowEntity(entryKey, parent).getPkValue());
        return row;
    }

    /**
     * Saves a record; an empty bill number comes from the code rule of its entity and org (the bill's org, else
     * the current one), else from the entity id and record id.
     */
    public static void save(DynamicObject dataEntity) {
        if (dataEntity.getDynamicObjectType().getProperty("billno") != null) {
            Object pk = dataEntity.getPkValue();
            if (pk == null || ((Number) pk).longValue() == 0L) {
                dataEntity.set("id", Store.newId());
            }
            if (dataEntity.getString("billno").isEmpty()) {
                String entity = dataEntity.getDynamicObjectType().getName();
                Object org = dataEntity.getDynamicObjectType().getProperty("org") != null && dataEntity.get("org") instanceof DynamicObject
                        ? dataEntity.getDynamicObject("org").getPkValue() : Context.getOrgId();
                CodeRuleInfo rule = CodeRuleServiceHelper.getCodeRule(entity, dataEntity, String.valueOf(org));
                dataEntity.set("billno", rule != null ? CodeRuleServiceHelper.getNumber(rule, dataEntity)
                        : entity.toUpperCase() + "-" + dataEntity.getPkValue());
            }
        }
        Store.save(dataEntity);
    }
}
