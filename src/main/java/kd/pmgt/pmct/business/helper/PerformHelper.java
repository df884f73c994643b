/*
 * Sums the perform record's detail rows (entryentity) into its header totals: each pair in TOTALS
 * sends one row amount field to one header field.
 */
package kd.pmgt.pmct.business.helper;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;

/**
 * Helpers of the contract perform record bills.
 */
public class PerformHelper {

    /**
     * Each pair is a row field, then the header field that takes its sum over all rows.
     */
    private static final String[][] TOTALS = {
            {"amount", "totalamount"}, {"notaxamount", "totalnotaxamount"}, {"tax", "totaltax"},
            {"stdamount", "totalstdamount"}, {"stdnotaxamount", "totalstdnotaxamount"}, {"stdtax", "totalstdtax"}};

    /**
     * Sums the detail rows' amounts (and their standard-currency amounts) into the header totals.
     */
    public static void setTotalData(IFormView view) {
        IDataModel model = view.getModel();
        // Init mode keeps the six header writes from firing their change handlers; the view is
        // refreshed only after endInit.
        model.beginInit();
        for (String[] total : TOTALS) {
            BigDecimal sum = BigDecimal.ZERO;
            for (DynamicObject row : model.getEntryEntity("entryentity")) {
                BigDecimal value = row.getBigDecimal(total[0]);
                // A null row amount is skipped, so rows of 100, null and 50 give 150.
                sum = value == null ? sum : sum.add(value);
            }
            model.setValue(total[1], sum);
        }
        model.endInit();
        for (String[] total : TOTALS) {
            view.updateView(total[1]);
        }
    }
}
