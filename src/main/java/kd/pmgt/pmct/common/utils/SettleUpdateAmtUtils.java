package kd.pmgt.pmct.common.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.pmgt.pmbs.common.enums.PayDirectionEnum;
import kd.pmgt.pmbs.common.enums.StatusEnum;
import kd.pmgt.pmct.common.enums.DirectionEnum;

/**
 * Header amounts of the settlement bills (pmct_incontract_settle, pmct_outcontract_settle).
 */
public class SettleUpdateAmtUtils {

    /**
     * The settlement-change pay item: its rows count as "cal", every other pay item's as "notcal".
     */
    private static final Long SETTLE_PAY_ITEM_ID = 850444247600913408L;

    /**
     * Number of decimals kept by the ratio divisions (real pay and sup real pay), rounded half up.
     */
    private static final int SCALE = 10;

    /*
     * Each family: tax-inclusive, tax-exclusive and tax field, then their std (standard currency) twins. A null key is
     * a field the forms do not have.
     */
    private static final String[] CAL = {"caloftaxamt", "calofamt", "caltaxamt",
        "stdcaloftaxamt", "stdcalofamt", "stdcaltaxamt"};
    private static final String[] NOT_CAL = {"notcaloftaxamt", "notcalofamt", "notcaltaxamt",
        "stdnotcaloftaxamt", "stdnotcalofamt", "stdnotcaltaxamt"};
    private static final String[] SETTLE = {"settleoftaxamount", "settleamount", "taxamount",
        "stdsettleoftaxamount", "stdsettleamount", "stdtaxamount"};
    /**
     * These are the fields the form writes. The contract's totals are read under other names (see
     * calAllTypeAmount).
     */
    private static final String[] TOTAL_CAL = {"totalcaloftaxamt", "totalcalofamt", "totalcaltaxamt",
        "stdtotalcaloftaxamt", "stdtotalcalofamt", "stdtotalcaltaxamt"};
    private static final String[] TOTAL_NOT_CAL = {"totalnotcaloftaxamt", "totalnotcalofamt", "totalnotcaltaxamt",
        "stdtotalnotcaloftaxamt", "stdtotalnotcalofamt", "stdtotalnotcaltaxamt"};
    private static final String[] TOTAL_SETTLE = {"totalsettleoftaxamount", "totalsettleofamount", "totalsettletaxamount",
        "stdtotalsettleoftaxamount", "stdtotalsettleofamount", "stdtotalsettletaxamount"};
    private static final String[] PLAN_PAY = {"totalplanpayoftaxamt", "totalplanpayofamt", "totalplanpaytaxamt",
        "stdtotalplanpayoftaxamt", "stdtotalplanpayofamt", "stdtotalplanpaytaxamt"};
    private static final String[] REAL_PAY = {"totalrealpayoftaxamt", "totalrealpayofamt", "totalrealpaytaxamt",
        "stdtotalrealpayoftaxamt", "stdtotalrealpayofamt", "stdtotalrealpaytaxamt"};
    /** A bill's own cal / notcal amounts, and its stored running sums of them. */
    private static final String[] OWN_FIELDS = {"caloftaxamt", "calofamt", "notcaloftaxamt", "notcalofamt"};
    private static final String[] SUM_CAL = {"sumamountfield_org_pro", "sumcalofamt", "sumcaltaxamt",
        "stdsumamtfield_org_pro", "stdsumcalofamt", "stdsumcaltaxamt"};
    private static final String[] SUM_NOT_CAL = {"sumnotcaloftaxamt_org_pro", "sumnotcalofamt", "sumnotcaltaxamt",
        "stdsumnotcalamt_org_pro", "stdsumnotcalofamt", "stdsumnotcaltaxamt"};
    private static final String[] SUM_SETTLE = {"sumsettleoftaxamt_org_pro", "sumsettleofamt", "sumsettletaxamt",
        "stdsumsettleamt_org_pro", "stdsumsettleofamt", "stdsumsettletaxamt"};
    private static final String[] SUP_CAL = {"suptotalcaloftaxamt", "suptotalcalofamt", "suptotalcaltaxamt",
        "stdsuptotalcaloftaxamt", "stdsuptotalcalofamt", "stdsuptotalcaltaxamt"};
    private static final String[] SUP_NOT_CAL = {"suptotalnotcaloftaxamt", "suptotalnotcalofamt", "suptotalnotcaltaxamt",
        "stdsuptotalnotcaloftaxamt", "stdsuptotalnotcalofamt", "stdsuptotalnotcaltaxamt"};
    private static final String[] SUP_SETTLE = {"suptotalsettleoftaxamt", "suptotalsettleofamt", "suptotalsettletaxamt",
        "stdsuptotalsettleoftaxamt", "stdsuptotalsettleofamt", "stdsuptotalsettletaxamt"};
    private static final String[] SUP_PLAN_PAY = {"suptotalplanpayoftaxamt", "suptotalplanpayofamt", null,
        "stdsuptplanpayoftaxamt", "stdsuptotalplanpayofamt", "stdsuptplanpaytaxamt"};
    private static final String[] SUP_REAL_PAY = {"suptotalrealpayoftaxamt", "suptotalrealpayofamt", null,
        "stdsuptrealpayoftaxamt", "stdsuptotalrealpayofamt", "stdsuptrealpaytaxamt"};

    /**
     * Recomputes every header amount family of a settlement bill from its pay rows (itementry) and its contract (read
     * as pmct_contract); nothing happens without a contract. Each family has a tax-inclusive and a tax-exclusive
     * amount, its tax is their difference, and its std twins are the three x exchangerate (an empty or zero rate
     * counts as 1).
     * <ul>
     * <li>cal / notcal / settle: this bill. Rows of the settlement-change pay item are cal, the others notcal; an ADD
     * item adds, a SUB item subtracts, any other direction and a row without pay item count nothing; settle = cal +
     * notcal.</li>
     * <li>total cal / notcal / settle: the contract's running totals (totalcaloftaxamt / totalcalofamt,
     * totalnotcaloftaxamt / totalnotcalofamt, totalsettleoftaxamount / totalsettleamount) plus this bill.</li>
     * <li>plan pay: total settle x the contract's payrate / 100; a payrate of 0 means no pay limit (100%).</li>
     * <li>real pay: the contract's totalrealoftaxamount; its tax-exclusive part takes the ratio of total settle excl.
     * to incl. tax (the same amount when total settle incl. tax is 0).</li>
     * <li>sum*_org_pro / sum*: for a multipartsettlement contract, as the settlement form's own total does: this bill's
     * cal / notcal / settle plus the own cal / notcal of the other audited settlement bills of the contract with the same
     * org and project (when set); 0 otherwise.</li>
     * <li>sup* (pay direction out only): party B's running totals, i.e. this bill plus the other audited settlement
     * bills of the contract with the same contpartb; plan pay = sup settle x the pay rate above; real pay = the
     * contract's real pay x (sup settle / total settle, incl. tax). All 0 without contpartb.</li>
     * </ul>
     * conttotaloftaxamount is set to the contract's totaloftaxamount. Divisions keep 10 decimals, rounded half up.
     */
    public static void calAllTypeAmount(IDataModel model) {
        DynamicObject bill = model.getDataEntity();
        DynamicObject contractRef = bill.getDynamicObject("contract");
        if (contractRef == null) {
            return;
        }
        DynamicObject contract = BusinessDataServiceHelper.loadSingle(contractRef.getPkValue(), "pmct_contract");
        if (contract == null) {
            return;
        }
        // Any value other than OUT, including an empty one, is the in direction: it reads
        // pmct_incontract_settle and writes no sup* fields.
        boolean out = PayDirectionEnum.OUT.getValue().equals(bill.getString("paydirection"));
        String settleEntity = out ? "pmct_outcontract_settle" : "pmct_incontract_settle";
        BigDecimal exchangeRate = toDecimal(bill.getBigDecimal("exchangerate"));
        // A rate that is not positive, including an empty one, counts as 1, so the std amounts
        // equal the originals.
        if (exchangeRate.signum() <= 0) {
            exchangeRate = BigDecimal.ONE;
        }

        // This bill: cal incl., cal excl., notcal incl., notcal excl.
        BigDecimal[] own = sumPayItems(bill.getDynamicObjectCollection("itementry"));
        setFamily(model, exchangeRate, CAL, own[0], own[1]);
        setFamily(model, exchangeRate, NOT_CAL, own[2], own[3]);
        // For example, cal 100 / 90 and notcal 50 / 45 give a settle of 150 / 135, with tax 15.
        setFamily(model, exchangeRate, SETTLE, own[0].add(own[2]), own[1].add(own[3]));

        // Null contract totals count as 0. This bill's own amounts are added once, on top of the
        // stored totals.
        BigDecimal totalCalOfTax = toDecimal(contract.getBigDecimal("totalcaloftaxamt")).add(own[0]);
        BigDecimal totalCalOfAmt = toDecimal(contract.getBigDecimal("totalcalofamt")).add(own[1]);
        BigDecimal totalNotCalOfTax = toDecimal(contract.getBigDecimal("totalnotcaloftaxamt")).add(own[2]);
        BigDecimal totalNotCalOfAmt = toDecimal(contract.getBigDecimal("totalnotcalofamt")).add(own[3]);
        BigDecimal totalSettleOfTax = toDecimal(contract.getBigDecimal("totalsettleoftaxamount")).add(own[0]).add(own[2]);
        BigDecimal totalSettleOfAmt = toDecimal(contract.getBigDecimal("totalsettleamount")).add(own[1]).add(own[3]);
        setFamily(model, exchangeRate, TOTAL_CAL, totalCalOfTax, totalCalOfAmt);
        setFamily(model, exchangeRate, TOTAL_NOT_CAL, totalNotCalOfTax, totalNotCalOfAmt);
        setFamily(model, exchangeRate, TOTAL_SETTLE, totalSettleOfTax, totalSettleOfAmt);

        // payrate is a percent, for example 80 gives 0.80. Only exactly 0 (or empty) becomes 1.
        BigDecimal payRatio = toDecimal(contract.getBigDecimal("payrate")).movePointLeft(2);
        if (payRatio.signum() == 0) {
            payRatio = BigDecimal.ONE;
        }
        // For example, a total settle of 1100 incl. tax at payrate 80 gives a plan pay of 880.
        setFamily(model, exchangeRate, PLAN_PAY, totalSettleOfTax.multiply(payRatio), totalSettleOfAmt.multiply(payRatio));
        BigDecimal realPayOfTax = toDecimal(contract.getBigDecimal("totalrealoftaxamount"));
        // For example, a real pay of 500 with a total settle of 1100 incl. / 1000 excl. gives 500
        // x 1000 / 1100 = 454.5454545455 excl.
        BigDecimal realPayOfAmt = totalSettleOfTax.signum() == 0 ? realPayOfTax
                : realPayOfTax.multiply(totalSettleOfAmt).divide(totalSettleOfTax, SCALE, RoundingMode.HALF_UP);
        setFamily(model, exchangeRate, REAL_PAY, realPayOfTax, realPayOfAmt);

        // The sums stay all zero unless the contract has multipartsettlement.
        BigDecimal[] sum = new BigDecimal[]{BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO};
        if (contract.getBoolean("multipartsettlement")) {
            QFilter filter = new QFilter("contract", "=", contract.getPkValue());
            DynamicObject org = bill.getDynamicObject("org");
            // An unset org or project does not narrow the filter, so the other bills are matched
            // on that dimension without restriction.
            if (org != null) {
                filter.and("org", "=", org.getPkValue());
            }
            DynamicObject project = bill.getDynamicObject("project");
            if (project != null) {
                filter.and("project", "=", project.getPkValue());
            }
            // This bill's amounts come from the model, so unsaved edits count. The other bills
            // come from their stored audited values. sumOtherAuditedBills adds conditions to the
            // filter it is given, so each call needs a filter of its own.
            sum = add(own, sumOtherAuditedBills(settleEntity, filter, bill.getPkValue(), OWN_FIELDS));
        }
        setFamily(model, exchangeRate, SUM_CAL, sum[0], sum[1]);
        setFamily(model, exchangeRate, SUM_NOT_CAL, sum[2], sum[3]);
        setFamily(model, exchangeRate, SUM_SETTLE, sum[0].add(sum[2]), sum[1].add(sum[3]));

        if (out) {
            BigDecimal[] sup = new BigDecimal[]{BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO};
            DynamicObject partB = bill.getDynamicObject("contpartb");
            if (partB != null) {
                QFilter filter = new QFilter("contract", "=", contract.getPkValue()).and("contpartb", "=", partB.getPkValue());
                // Same rule: this bill from the model, the other audited bills of the same
                // contpartb from storage, on a filter built for this call only.
                sup = add(own, sumOtherAuditedBills(settleEntity, filter, bill.getPkValue(), OWN_FIELDS));
            }
            BigDecimal supSettleOfTax = sup[0].add(sup[2]);
            BigDecimal supSettleOfAmt = sup[1].add(sup[3]);
            setFamily(model, exchangeRate, SUP_CAL, sup[0], sup[1]);
            setFamily(model, exchangeRate, SUP_NOT_CAL, sup[2], sup[3]);
            setFamily(model, exchangeRate, SUP_SETTLE, supSettleOfTax, supSettleOfAmt);
            setFamily(model, exchangeRate, SUP_PLAN_PAY, supSettleOfTax.multiply(payRatio), supSettleOfAmt.multiply(payRatio));
            BigDecimal supRealOfTax = BigDecimal.ZERO;
            BigDecimal supRealOfAmt = BigDecimal.ZERO;
            // With no total settle incl. tax, the sup real pay stays 0 instead of dividing by
            // zero.
            if (totalSettleOfTax.signum() != 0) {
                supRealOfTax = realPayOfTax.multiply(supSettleOfTax).divide(totalSettleOfTax, SCALE, RoundingMode.HALF_UP);
                // The excl. part is also scaled by the incl.-tax share. For example,
                // 454.5454545455 x 550 / 1100 = 227.2727272728.
                supRealOfAmt = realPayOfAmt.multiply(supSettleOfTax).divide(totalSettleOfTax, SCALE, RoundingMode.HALF_UP);
            }
            setFamily(model, exchangeRate, SUP_REAL_PAY, supRealOfTax, supRealOfAmt);
        }
        // A single field with no std twin, so setFamily is not used.
        model.setValue("conttotaloftaxamount", toDecimal(contract.getBigDecimal("totaloftaxamount")));
    }

    /**
     * The pay rows' cal incl. / excl. tax and notcal incl. / excl. tax, by the rules of calAllTypeAmount.
     */
    private static BigDecimal[] sumPayItems(DynamicObjectCollection items) {
        BigDecimal[] result = new BigDecimal[]{BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO};
        if (items == null) {
            return result;
        }
        for (DynamicObject item : items) {
            DynamicObject payItem = item.getDynamicObject("payitem");
            // A pay row without a pay item counts nothing.
            if (payItem == null) {
                continue;
            }
            String direction = payItem.getString("direction");
            BigDecimal sign;
            if (DirectionEnum.ADD.getValue().equals(direction)) {
                sign = BigDecimal.ONE;
            } else if (DirectionEnum.SUB.getValue().equals(direction)) {
                sign = BigDecimal.ONE.negate();
            } else {
                // A direction that is neither ADD nor SUB, including an empty one, counts nothing.
                continue;
            }
            // Long.equals matches only a Long pk of that value. Every other row goes to notcal, at
            // indices 2 and 3.
            int at = SETTLE_PAY_ITEM_ID.equals(payItem.getPkValue()) ? 0 : 2;
            result[at] = result[at].add(toDecimal(item.getBigDecimal("oftaxamount")).multiply(sign));
            result[at + 1] = result[at + 1].add(toDecimal(item.getBigDecimal("amount")).multiply(sign));
        }
        return result;
    }

    /**
     * Four amounts (cal incl. / excl. tax, notcal incl. / excl. tax, under the given field names) summed over the
     * audited settlement bills meeting the filter, the bill being edited left out.
     */
    private static BigDecimal[] sumOtherAuditedBills(String settleEntity, QFilter filter, Object billPk, String[] fields) {
        // Only audited bills count. This adds to the caller's filter in place.
        filter.and("billstatus", "=", StatusEnum.CHECKED.getValue());
        // The bill being edited is already counted through its own amounts, so its stored copy is
        // left out. A pk of 0 or a pk that is not a number adds no exclusion.
        if (billPk instanceof Number && ((Number) billPk).longValue() != 0L) {
            filter.and("id", "!=", billPk);
        }
        BigDecimal[] result = new BigDecimal[]{BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO};
        // The result follows the order of fields, which is also the select list.
        DynamicObject[] bills = BusinessDataServiceHelper.load(settleEntity, String.join(",", fields), filter.toArray());
        for (DynamicObject other : bills) {
            for (int i = 0; i < fields.length; i++) {
                result[i] = result[i].add(toDecimal(other.getBigDecimal(fields[i])));
            }
        }
        return result;
    }

    private static BigDecimal[] add(BigDecimal[] left, BigDecimal[] right) {
        BigDecimal[] result = new BigDecimal[left.length];
        for (int i = 0; i < left.length; i++) {
            result[i] = left[i].add(right[i]);
        }
        return result;
    }

    /**
     * Writes one family: incl., excl. and tax (incl. - excl.), then the three x the exchange rate.
     */
    private static void setFamily(IDataModel model, BigDecimal exchangeRate, String[] keys, BigDecimal ofTax,
                                  BigDecimal amount) {
        // Tax is incl. minus excl. The std tax is taken from the std incl. and std excl.; for
        // example 100 / 90 at a rate of 7 gives 700 / 630 / 70.
        BigDecimal[] values = {ofTax, amount, ofTax.subtract(amount), ofTax.multiply(exchangeRate),
            amount.multiply(exchangeRate), ofTax.multiply(exchangeRate).subtract(amount.multiply(exchangeRate))};
        for (int i = 0; i < keys.length; i++) {
            // A null key is a field the form does not have, such as the tax field of SUP_PLAN_PAY.
            // Its value is computed but not written.
            if (keys[i] != null) {
                model.setValue(keys[i], values[i]);
            }
        }
    }

    private static BigDecimal toDecimal(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }
}
