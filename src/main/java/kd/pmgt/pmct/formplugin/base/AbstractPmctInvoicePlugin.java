package kd.pmgt.pmct.formplugin.base;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;

/**
 * Base of the invoice edit plug-ins: keeps the amounts of an invoice row and the header totals in step.
 */
public abstract class AbstractPmctInvoicePlugin extends AbstractPmctBillPlugin {

    private static final String ENTRY = "entryentity";
    private static final BigDecimal HUNDRED = new BigDecimal(100);

    /**
     * Recomputes a row from the field just changed, with taxvalue as the rate in percent: prices from each other,
     * amount = qty x price, oftaxamount = qty x oftaxprice, tax = oftaxamount - amount. A changed amount or
     * oftaxamount derives the prices back from it.
     */
    protected void computeEntry(String changedField, int row) {
        IDataModel model = this.getModel();
        BigDecimal qty = decimal(model.getValue("qty", row));
        // The rate is in percent, kept to 10 places. Example: taxvalue 13 gives factor 1.13; an
        // empty rate gives 1.
        BigDecimal factor = BigDecimal.ONE.add(decimal(model.getValue("taxvalue", row)).divide(HUNDRED, 10, RoundingMode.HALF_UP));
        BigDecimal price = decimal(model.getValue("price", row));
        BigDecimal ofTaxPrice = decimal(model.getValue("oftaxprice", row));
        BigDecimal amount;
        BigDecimal ofTaxAmount;
        if ("oftaxamount".equals(changedField) || "amount".equals(changedField)) {
            if ("oftaxamount".equals(changedField)) {
                ofTaxAmount = decimal(model.getValue("oftaxamount", row));
                // Amounts keep 2 places and prices 6. Example: oftaxamount 1130 at 13% gives
                // amount 1000.00.
                amount = ofTaxAmount.divide(factor, 2, RoundingMode.HALF_UP);
            } else {
                amount = decimal(model.getValue("amount", row));
                ofTaxAmount = amount.multiply(factor).setScale(2, RoundingMode.HALF_UP);
            }
            // With zero qty the entered prices are kept, since dividing by zero would throw.
            if (qty.signum() != 0) {
                price = amount.divide(qty, 6, RoundingMode.HALF_UP);
                ofTaxPrice = ofTaxAmount.divide(qty, 6, RoundingMode.HALF_UP);
            }
        } else {
            if ("price".equals(changedField)) {
                // Example: price 100 at 13% gives oftaxprice 113.000000.
                ofTaxPrice = price.multiply(factor).setScale(6, RoundingMode.HALF_UP);
            } else {
                // Any other field, such as qty, taxvalue or oftaxprice, re-derives price from
                // oftaxprice. So when the rate changes, the tax-inclusive price stays fixed.
                price = ofTaxPrice.divide(factor, 6, RoundingMode.HALF_UP);
            }
            amount = qty.multiply(price).setScale(2, RoundingMode.HALF_UP);
            ofTaxAmount = qty.multiply(ofTaxPrice).setScale(2, RoundingMode.HALF_UP);
        }
        // The writes are made as initial data. The grid is then refreshed explicitly.
        model.beginInit();
        model.setValue("price", price, row);
        model.setValue("oftaxprice", ofTaxPrice, row);
        model.setValue("amount", amount, row);
        model.setValue("oftaxamount", ofTaxAmount, row);
        // Tax is the difference of the two rounded amounts, so amount + tax always equals
        // oftaxamount exactly.
        model.setValue("tax", ofTaxAmount.subtract(amount), row);
        model.endInit();
        this.getView().updateView(ENTRY);
    }

    /**
     * Header totalamount, totaltax and totaloftaxamount = the sums of the rows' amount, tax and oftaxamount.
     */
    protected void computeTotal() {
        BigDecimal amount = BigDecimal.ZERO;
        BigDecimal tax = BigDecimal.ZERO;
        BigDecimal ofTaxAmount = BigDecimal.ZERO;
        // Empty values count as zero. With no rows, all three totals are zero.
        for (DynamicObject row : this.getModel().getEntryEntity(ENTRY)) {
            amount = amount.add(decimal(row.getBigDecimal("amount")));
            tax = tax.add(decimal(row.getBigDecimal("tax")));
            ofTaxAmount = ofTaxAmount.add(decimal(row.getBigDecimal("oftaxamount")));
        }
        IDataModel model = this.getModel();
        model.beginInit();
        model.setValue("totalamount", amount);
        model.setValue("totaltax", tax);
        model.setValue("totaloftaxamount", ofTaxAmount);
        model.endInit();
        this.getView().updateView("totalamount");
        this.getView().updateView("totaltax");
        this.getView().updateView("totaloftaxamount");
    }

    private static BigDecimal decimal(Object value) {
        // Null reads as zero. Any value that is not a BigDecimal throws ClassCastException.
        return value == null ? BigDecimal.ZERO : (BigDecimal) value;
    }
}
