package kd.pmgt.pmbs.common.utils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;

/**
 * Operations on the rows of a tree entry (rows linked by {@code pid}, the pk of the parent row; 0 for a root row)
 * that holds amounts, such as a budget or a price detail.
 */
public class BudgetEntryOperateHelper {

    /**
     * Rolls an amount column of the tree entry up: every row that has child rows gets the sum of its children's
     * values, deepest rows first, so a grandparent sums its children's new totals. Rows without children keep their
     * own value; an empty value counts as 0. A row is a parent by the rows that name it in their pid, whatever its
     * leaf flag says; a row whose pid names no row is a root. In a loop of pids the row met again counts with its own
     * value. The values are set without change events, then the entry is shown again.
     */
    public static void setAmountColumnValue(IFormView view, String entryKey, String fieldKey) {
        IDataModel model = view.getModel();
        DynamicObjectCollection rows = model.getEntryEntity(entryKey);
        // No entry or no rows: nothing is rolled up and the view is not refreshed.
        if (rows == null || rows.isEmpty()) {
            return;
        }
        Map<Long, Integer> indexOfPk = new HashMap<>();
        for (int i = 0; i < rows.size(); i++) {
            Object pk = rows.get(i).getPkValue();
            // A null or blank pk reads as 0, which is left out of the map, so such a row is never
            // a parent.
            long id = pk == null || pk.toString().trim().isEmpty() ? 0L : Long.parseLong(pk.toString().trim());
            if (id != 0L) {
                // With duplicate pks the first row keeps the pk, so children attach to it.
                indexOfPk.putIfAbsent(id, i);
            }
        }
        Map<Integer, List<Integer>> children = new HashMap<>();
        for (int i = 0; i < rows.size(); i++) {
            Integer parentIndex = indexOfPk.get(rows.get(i).getLong("pid"));
            // A row naming itself as parent is skipped, so it stays a leaf unless other rows name
            // it.
            if (parentIndex != null && parentIndex != i) {
                children.computeIfAbsent(parentIndex, parent -> new ArrayList<>()).add(i);
            }
        }
        // No parent rows: no value changes and the view is not refreshed.
        if (children.isEmpty()) {
            return;
        }
        BigDecimal[] totals = new BigDecimal[rows.size()];
        boolean[] visiting = new boolean[rows.size()];
        // beginInit keeps setValue from firing change events; endInit in finally takes the model
        // out of init mode even when the roll-up throws.
        model.beginInit();
        try {
            // Keys come in any order; the memo in totals makes each parent summed only once.
            for (Integer parentIndex : children.keySet()) {
                total(model, rows, fieldKey, parentIndex, children, totals, visiting);
            }
        } finally {
            model.endInit();
        }
        // Refreshes the entry so the rolled-up values show.
        view.updateView(entryKey);
    }

    /** The row's value after the roll-up; a parent row's sum is set on it once computed. */
    private static BigDecimal total(IDataModel model, DynamicObjectCollection rows, String fieldKey, int index,
            Map<Integer, List<Integer>> children, BigDecimal[] totals, boolean[] visiting) {
        // A parent reached both as someone's child and from the outer loop is summed only once.
        if (totals[index] != null) {
            return totals[index];
        }
        List<Integer> childIndexes = children.get(index);
        if (childIndexes == null || visiting[index]) {
            // A leaf, or a row met again in a loop of pids: its own value.
            BigDecimal own = rows.get(index).getBigDecimal(fieldKey);
            return own == null ? BigDecimal.ZERO : own;
        }
        // Marks the row as on the current path, so a loop of pids ends at the row met again.
        visiting[index] = true;
        BigDecimal sum = BigDecimal.ZERO;
        for (Integer child : childIndexes) {
            sum = sum.add(total(model, rows, fieldKey, child, children, totals, visiting));
        }
        visiting[index] = false;
        // Example: a parent with children 100 and 250.5 gets 350.5; its root, with that parent and
        // a leaf of 50, gets 400.5.
        totals[index] = sum;
        model.setValue(fieldKey, sum, index);
        return sum;
    }
}
