package kd.pmgt.pmct.business.helper;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.pmgt.pmct.common.enums.DirectionEnum;

/**
 * Helpers of the settlement bills (pmct_incontract_settle, pmct_outcontract_settle): editability of the pay item rows
 * (itementry) and the amounts of the computed pay items (pmct_payitem.iscompute).
 */
public class ContractSettleHelper {

    /**
     * The itementry amount cells whose editability setEnableItementry sets.
     */
    private static final String[] AMOUNT_KEYS = {"oftaxamount", "amount", "taxamt", "itemrate"};

    /**
     * Locks the amount cells (oftaxamount, amount, taxamt, itemrate) of each itementry row whose amounts are not
     * typed in: a row fed by list rows (a listentry row of any card has payitemid = the row's id), a row fed by
     * detail rows (a payitemdetailentry row has itemid = the row's id), or a row whose pay item does not allow
     * amount changes (isupdateamount false). Every other row, and a row with no pay item yet, gets them enabled.
     */
    public static void setEnableItementry(IFormView view) {
        IDataModel model = view.getModel();
        // These are the ids of itementry rows whose amounts come from list or detail rows.
        Set<Long> fedRowIds = new HashSet<>();
        DynamicObjectCollection cards = model.getEntryEntity("listmodelentry");
        if (cards != null) {
            for (DynamicObject card : cards) {
                DynamicObjectCollection lists = card.getDynamicObjectCollection("listentry");
                if (lists != null) {
                    for (DynamicObject list : lists) {
                        addRowId(fedRowIds, list.get("payitemid"));
                    }
                }
            }
        }
        DynamicObjectCollection details = model.getEntryEntity("payitemdetailentry");
        if (details != null) {
            for (DynamicObject detail : details) {
                addRowId(fedRowIds, detail.get("itemid"));
            }
        }
        DynamicObjectCollection items = model.getEntryEntity("itementry");
        if (items == null) {
            return;
        }
        for (int row = 0; row < items.size(); row++) {
            DynamicObject item = items.get(row);
            Object rowId = item.getPkValue();
            DynamicObject payItem = item.getDynamicObject("payitem");
            // A row whose pk is not a number is never counted as fed.
            boolean fed = rowId instanceof Number && fedRowIds.contains(((Number) rowId).longValue());
            boolean fixedAmount = payItem != null && !payItem.getBoolean("isupdateamount");
            // The row index follows itementry's order, the same order the loop walks.
            view.setEnable(!(fed || fixedAmount), row, AMOUNT_KEYS);
        }
    }

    /**
     * After pay row {@code row} changed, refreshes the computed pay rows that depend on it: when the row's pay item is
     * not itself computed, every other row whose pay item has iscompute is recomputed with reComputePayItem. A change
     * on a computed row (or an unknown row) changes nothing else. No row colour is set: the dependent rows are brought
     * up to date at once instead of being marked.
     */
    public static void checkNeedReComputeItem(int row, IFormView view) {
        IDataModel model = view.getModel();
        int rowCount = model.getEntryRowCount("itementry");
        // Computed rows never enter another computed row's base, so a change on one needs nothing
        // else recomputed. An out-of-range row is ignored as well.
        if (row < 0 || row >= rowCount || isCompute(model.getEntryRowEntity("itementry", row))) {
            return;
        }
        for (int index = 0; index < rowCount; index++) {
            // Each recompute reads only non-computed rows, so the order of these recomputes does
            // not change the result.
            if (index != row && isCompute(model.getEntryRowEntity("itementry", index))) {
                reComputePayItem(index, view);
            }
        }
    }

    /**
     * Fills oftaxamount, amount and taxamt of the computed pay row {@code row} (its pay item has iscompute) as a
     * percentage of the other rows: base = the sum over the other rows whose pay item is not computed, ADD direction
     * added and SUB direction subtracted (NON, no direction or no pay item left out); oftaxamount = base oftaxamount
     * x computerate / 100, amount = base amount x computerate / 100, taxamt = oftaxamount - amount, where computerate
     * is the pay item's percentage. For example a 5% SUB retention item next to an ADD row of 1130 / 1000 gets 56.5 /
     * 50 / 6.5. Written in init mode, so the row's amount handlers do not fire; a row that is not computed is left as
     * it is.
     */
    public static void reComputePayItem(int row, IFormView view) {
        IDataModel model = view.getModel();
        DynamicObject target = model.getEntryRowEntity("itementry", row);
        if (!isCompute(target)) {
            return;
        }
        BigDecimal baseOfTaxAmount = BigDecimal.ZERO;
        BigDecimal baseAmount = BigDecimal.ZERO;
        int rowCount = model.getEntryRowCount("itementry");
        for (int index = 0; index < rowCount; index++) {
            DynamicObject item = model.getEntryRowEntity("itementry", index);
            DynamicObject payItem = item.getDynamicObject("payitem");
            // Skipping computed rows keeps one computed item from feeding another.
            if (index == row || payItem == null || payItem.getBoolean("iscompute")) {
                continue;
            }
            String direction = payItem.getString("direction");
            if (DirectionEnum.ADD.getValue().equals(direction)) {
                baseOfTaxAmount = baseOfTaxAmount.add(toDecimal(item.getBigDecimal("oftaxamount")));
                baseAmount = baseAmount.add(toDecimal(item.getBigDecimal("amount")));
            } else if (DirectionEnum.SUB.getValue().equals(direction)) {
                baseOfTaxAmount = baseOfTaxAmount.subtract(toDecimal(item.getBigDecimal("oftaxamount")));
                baseAmount = baseAmount.subtract(toDecimal(item.getBigDecimal("amount")));
            }
        }
        // movePointLeft is exact: a rate of 5 gives 0.05 with no rounding. The computed row's own
        // direction plays no part in the formula.
        BigDecimal percent = toDecimal(target.getDynamicObject("payitem").getBigDecimal("computerate")).movePointLeft(2);
        // The products are not rounded to the currency's precision, and their scale grows with the
        // operands: 1130.00 x 0.05 gives 56.5000.
        BigDecimal ofTaxAmount = baseOfTaxAmount.multiply(percent);
        BigDecimal amount = baseAmount.multiply(percent);
        model.beginInit();
        model.setValue("oftaxamount", ofTaxAmount, row);
        model.setValue("amount", amount, row);
        model.setValue("taxamt", ofTaxAmount.subtract(amount), row);
        model.endInit();
        // Init mode leaves the screen as it was, so the row is refreshed after endInit.
        view.updateView("itementry", row);
    }

    private static boolean isCompute(DynamicObject item) {
        DynamicObject payItem = item == null ? null : item.getDynamicObject("payitem");
        return payItem != null && payItem.getBoolean("iscompute");
    }

    private static void addRowId(Set<Long> rowIds, Object rowId) {
        // 0 stands for no link and is skipped, as is any value that is not a number.
        if (rowId instanceof Number && ((Number) rowId).longValue() != 0L) {
            rowIds.add(((Number) rowId).longValue());
        }
    }

    private static BigDecimal toDecimal(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }
}
