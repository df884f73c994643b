package kd.pmgt.pmct.business.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.pmgt.pmbs.business.helper.ContractHelper;
import kd.pmgt.pmbs.business.utils.ContractTypeUtils;

/**
 * Helpers of the incoming and outgoing contract edit forms: listing-model cards and the pay plan.
 */
public class ContractEditHelper {

    private static final BigDecimal HUNDRED = BigDecimal.valueOf(100L);

    /**
     * Adds a card row for each listing model the contract's listing (pmct_contractlist) uses and no card has yet;
     * its tab name and compute sign come from the contract type's listing config when it has one.
     */
    public static void setNewListModel(Object contractPk, DynamicObjectCollection listModelEntry) {
        // The contract pk is compared as a string.
        QFilter contractFilter = new QFilter("contractid", "=", String.valueOf(contractPk));
        // Insertion order keeps the query order for the models appended last, and the set holds a
        // model used by several listing rows only once.
        Set<Long> usedModelIds = new LinkedHashSet<>();
        for (DynamicObject list : QueryServiceHelper.query("pmct_contractlist", "listingmodel", new QFilter[]{contractFilter})) {
            // 0 stands for a listing row with no model.
            if (list.getLong("listingmodel") != 0L) {
                usedModelIds.add(list.getLong("listingmodel"));
            }
        }
        for (DynamicObject card : listModelEntry) {
            String cardModelId = card.getString("listmodelid");
            // Ids are compared as text, the form getString gives. A model that already has a card
            // gets no second one.
            usedModelIds.removeIf(modelId -> modelId.toString().equals(cardModelId));
        }
        if (usedModelIds.isEmpty()) {
            return;
        }
        // With no parent contract there are no configs, and every model gets a bare card below.
        DynamicObject contract = (DynamicObject) listModelEntry.getParent();
        DynamicObjectCollection listConfigs = contract == null ? null
                : ContractTypeUtils.getListConfigs(contract.getDynamicObject("contracttype"));
        // Cards follow the order of the type's configs; models the type does not configure come last.
        if (listConfigs != null) {
            for (DynamicObject listConfig : listConfigs) {
                // The config's pk must parse as a long, or this throws NumberFormatException.
                Long modelId = Long.valueOf(listConfig.getPkValue().toString());
                // remove succeeds only once per model, so a model configured twice still gets one
                // card.
                if (usedModelIds.remove(modelId)) {
                    DynamicObject card = listModelEntry.addNew();
                    card.set("listmodelid", modelId);
                    card.set("modelname", listConfig.getString("tabname"));
                    card.set("cmptype", ContractHelper.getCmpType(listConfig.getString("computerule")));
                }
            }
        }
        for (Long modelId : usedModelIds) {
            // These cards carry only the model id, with no tab name or compute sign.
            listModelEntry.addNew().set("listmodelid", modelId);
        }
    }

    /**
     * Brings each pay plan row in line with the contract total: with the percent model on, amount = total x
     * percent / 100; otherwise percent = amount / total x 100 (0 for a zero total). The params name the form's
     * fields: planEntry, percentModel, payPercent, payAmount and Originaloftaxamount (the total).
     */
    public static void recountPayPlan(IFormView view, Map<String, String> params) {
        IDataModel model = view.getModel();
        String entryKey = params.get("planEntry");
        String percentKey = params.get("payPercent");
        String amountKey = params.get("payAmount");
        // A null or non-Boolean value counts as off.
        boolean percentModel = Boolean.TRUE.equals(model.getValue(params.get("percentModel")));
        BigDecimal total = toDecimal(model.getValue(params.get("Originaloftaxamount")));
        int rowCount = model.getEntryRowCount(entryKey);
        for (int row = 0; row < rowCount; row++) {
            // Init mode keeps setValue from firing the field's change handlers, which could start
            // another recount. Because it also leaves the screen as it was, each row is refreshed
            // below.
            model.beginInit();
            if (percentModel) {
                BigDecimal percent = toDecimal(model.getValue(percentKey, row));
                // Kept at 10 decimals: a total of 1000 at 30 percent gives 300.0000000000.
                model.setValue(amountKey, total.multiply(percent).divide(HUNDRED, 10, RoundingMode.HALF_UP), row);
            } else {
                BigDecimal amount = toDecimal(model.getValue(amountKey, row));
                // An amount of 250 out of a total of 1000 gives 25.0000000000.
                model.setValue(percentKey, getPercent(amount, total), row);
            }
            model.endInit();
            view.updateView(percentModel ? amountKey : percentKey, row);
        }
    }

    /**
     * Recounts the pay plan, then makes it add up to the contract total: the last row takes what the others
     * leave, of the percent (percent model) or of the amount, and its other value follows. Same params as
     * recountPayPlan.
     */
    public static void adjustPayPlan(IFormView view, Map<String, String> params) {
        IDataModel model = view.getModel();
        String entryKey = params.get("planEntry");
        int rowCount = model.getEntryRowCount(entryKey);
        // With no rows there is no last row to adjust, and last would be -1.
        if (rowCount == 0) {
            return;
        }
        // Recounted first, so the sums below read the amounts and percents just written.
        recountPayPlan(view, params);
        String percentKey = params.get("payPercent");
        String amountKey = params.get("payAmount");
        boolean percentModel = Boolean.TRUE.equals(model.getValue(params.get("percentModel")));
        BigDecimal total = toDecimal(model.getValue(params.get("Originaloftaxamount")));
        BigDecimal otherPercents = BigDecimal.ZERO;
        BigDecimal otherAmounts = BigDecimal.ZERO;
        for (int row = 0; row < rowCount - 1; row++) {
            otherPercents = otherPercents.add(toDecimal(model.getValue(percentKey, row)));
            otherAmounts = otherAmounts.add(toDecimal(model.getValue(amountKey, row)));
        }
        int last = rowCount - 1;
        // The last row always takes the remaining amount. With three rows of 33.33% on 1000, the
        // first two hold 333.3 each, and the last gets 333.4 and 33.34%.
        BigDecimal lastAmount = total.subtract(otherAmounts);
        // Outside the percent model, the last percent follows from its amount, and it is 0 for a
        // zero total.
        BigDecimal lastPercent = percentModel ? HUNDRED.subtract(otherPercents) : getPercent(lastAmount, total);
        model.beginInit();
        model.setValue(percentKey, lastPercent, last);
        model.setValue(amountKey, lastAmount, last);
        model.endInit();
        view.updateView(percentKey, last);
        view.updateView(amountKey, last);
    }

    /**
     * With amount adjustment on, a typed amount of a listing tree row (net or incl. tax) may only adjust the
     * rounding of price x quantity: one that departs from it by a whole currency unit or more is refused, the row
     * keeps price x quantity and the user is told. True when the typed value was refused.
     */
    public static boolean amountRollback(IFormView view, DynamicObject treeRow, Object newValue, BigDecimal oldAmount,
            String fieldKey, int rowIndex) {
        // The text of newValue must parse as a decimal, or this throws NumberFormatException.
        BigDecimal typed = newValue == null ? BigDecimal.ZERO : new BigDecimal(newValue.toString());
        BigDecimal expected = oldAmount == null ? BigDecimal.ZERO : oldAmount;
        // A difference strictly under 1 passes: against 100.00, a typed 100.99 is kept and 101.00
        // is refused.
        if (typed.subtract(expected).abs().compareTo(BigDecimal.ONE) < 0) {
            return false;
        }
        view.getModel().setValue(fieldKey, expected, rowIndex);
        view.updateView(fieldKey, rowIndex);
        // The message numbers rows from 1.
        view.showTipNotification(String.format(ResManager.loadKDString("第%s行的金额只能在单价×数量的基础上调整尾差（小于1）。",
                "ContractEditHelper_0", "pmgt-pmct-business", new Object[0]), rowIndex + 1));
        return true;
    }

    /**
     * Rebuilds the amounts of each listing row from its quantity, price and tax rate (a percent): from the price incl.
     * tax on a contract priced incl. tax, else from the net price; where amounts are entered rather than priced, from
     * the entered amount incl. tax (or net). Prices round to the currency's price precision, amounts to its amount
     * precision.
     */
    public static void resetEntryAmountField(DynamicObjectCollection rows, boolean isEnterAmount, boolean isOfTaxContract,
            DynamicObject currency, String qtyKey, String ofTaxKey, String amountKey, String taxRateKey, String priceOfTaxKey,
            String priceKey, String taxKey) {
        // Without a currency, both precisions default to 2.
        int pricePrecision = currency == null ? 2 : currency.getInt("priceprecision");
        int amountPrecision = currency == null ? 2 : currency.getInt("amtprecision");
        for (DynamicObject row : rows) {
            BigDecimal qty = toDecimal(row.get(qtyKey));
            // The tax rate is a percent: 13 gives a factor of 1.13.
            BigDecimal rate = BigDecimal.ONE.add(toDecimal(row.get(taxRateKey)).divide(HUNDRED, 10, RoundingMode.HALF_UP));
            BigDecimal ofTax;
            BigDecimal amount;
            if (isOfTaxContract) {
                ofTax = isEnterAmount ? toDecimal(row.get(ofTaxKey))
                        : qty.multiply(toDecimal(row.get(priceOfTaxKey))).setScale(amountPrecision, RoundingMode.HALF_UP);
                BigDecimal price = toDecimal(row.get(priceOfTaxKey)).divide(rate, pricePrecision, RoundingMode.HALF_UP);
                // Example at 2 places: quantity 2, price incl. tax 113 and rate 13 give 226.00
                // incl. tax, price 100.00, amount 200.00 and tax 26.00.
                amount = isEnterAmount ? ofTax.divide(rate, amountPrecision, RoundingMode.HALF_UP)
                        : qty.multiply(price).setScale(amountPrecision, RoundingMode.HALF_UP);
                row.set(priceKey, price);
            } else {
                amount = isEnterAmount ? toDecimal(row.get(amountKey))
                        : qty.multiply(toDecimal(row.get(priceKey))).setScale(amountPrecision, RoundingMode.HALF_UP);
                // On this side the amount incl. tax comes from the net amount, not from the price
                // incl. tax.
                ofTax = amount.multiply(rate).setScale(amountPrecision, RoundingMode.HALF_UP);
                row.set(priceOfTaxKey, toDecimal(row.get(priceKey)).multiply(rate).setScale(pricePrecision, RoundingMode.HALF_UP));
            }
            row.set(ofTaxKey, ofTax);
            row.set(amountKey, amount);
            // Tax is the difference, so amount plus tax always equals the amount incl. tax
            // exactly.
            row.set(taxKey, ofTax.subtract(amount));
        }
    }

    /**
     * Hands the server-side plan check, through the operation's option variables, whether the bill's plan panel
     * (planPanelKey) is shown: "visible", as the form left it in its page cache; a form that keeps no such mark
     * always shows its plan ("true").
     */
    public static void setCheckParameter(BeforeDoOperationEventArgs args, String entityId, String planPanelKey) {
        FormOperate operate = (FormOperate) args.getSource();
        String visible = operate.getView().getPageCache().get("visible");
        // The page cache holds text, so the mark is passed on as stored.
        operate.getOption().setVariableValue("visible", visible == null ? String.valueOf(Boolean.TRUE) : visible);
    }

    private static BigDecimal getPercent(BigDecimal amount, BigDecimal total) {
        // A zero total gives 0 instead of the ArithmeticException of a division by zero.
        return total.signum() == 0 ? BigDecimal.ZERO : amount.multiply(HUNDRED).divide(total, 10, RoundingMode.HALF_UP);
    }

    private static BigDecimal toDecimal(Object value) {
        // A value that is not a BigDecimal throws ClassCastException.
        return value == null ? BigDecimal.ZERO : (BigDecimal) value;
    }
}
