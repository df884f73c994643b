package kd.pmgt.pmct.common.utils;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.pmgt.pmbs.common.enums.PayDirectionEnum;
import kd.pmgt.pmbs.common.enums.StatusEnum;

/**
 * Cumulative amounts of a contract up to a period, contract-wide or for one org and project, read from its
 * settlement bills, its payment or income applications and its payment or income registers.
 */
public class InComeUtils {

    private static final String OUT_SETTLE = "pmct_outcontract_settle";
    private static final String IN_SETTLE = "pmct_incontract_settle";
    private static final String PAYMENT_REGISTER = "pmct_paymentregister";
    private static final String INCOME_REGISTER = "pmct_incomeregister";
    public static final String PAYMENT_APPLY = "pmct_paymentapply";
    public static final String INCOME_APPLY = "pmct_incomeapply";

    /**
     * The tax-inclusive amount settled (settleoftaxamount) on the contract's audited settlement bills
     * (pmct_outcontract_settle for a pay contract, pmct_incontract_settle for an income one) up to the period,
     * narrowed to the party (contpartb) when one is given. A bill counts up to the period when its period begins on
     * or before the period's end, or it has no period; all periods when no period is given. 0 for a null contract.
     */
    public BigDecimal totalsettleoftaxamount(DynamicObject contract, DynamicObject period, DynamicObject supplier) {
        // No org and no project are passed, so the sum is contract-wide.
        return sumSettled(null, null, contract, period, supplier);
    }

    /**
     * The tax-inclusive amount paid or received on the contract's rows of audited registers dated (bizdate) on or
     * before the period's last day (undated registers count; all dates when no period is given): for a pay
     * contract the payment registers (pmct_paymentregister, thispaymentoftaxamount), narrowed to the rows of the
     * party (contpartb) when one is given; for an income contract the income registers (pmct_incomeregister,
     * receiptoftaxamount), whose rows name no party. 0 for a null contract.
     */
    public BigDecimal totalrealoftaxamount(DynamicObject contract, DynamicObject period, DynamicObject supplier) {
        if (contract == null) {
            return BigDecimal.ZERO;
        }
        // Income registers are summed without a party, so the supplier is dropped for an income
        // contract.
        return isIncome(contract) ? sumReceived(null, null, contract, period)
                : sumPaid(null, null, contract, period, supplier);
    }

    /**
     * The tax-inclusive amount applied for (applyoftaxamount) on the contract's rows of audited applications up to
     * the period: for an income contract the income applications (pmct_incomeapply), whose rows name no party; for a
     * pay contract the payment applications (pmct_paymentapply), narrowed to the rows of the party (contpartb) when
     * one is given. An application counts up to the period when its period begins on or before the period's end, or
     * it has no period; all periods when no period is given. 0 for a null contract.
     */
    public BigDecimal totalApplyOfTaxAmount(DynamicObject contract, DynamicObject period, DynamicObject supplier) {
        if (contract == null) {
            return BigDecimal.ZERO;
        }
        // On income applications sumApplied ignores the supplier, because only payment application
        // rows carry a party.
        return sumApplied(isIncome(contract) ? INCOME_APPLY : PAYMENT_APPLY, null, null, contract, period, supplier);
    }

    /**
     * The tax-inclusive amount settled (settleoftaxamount) on the contract's audited settlement bills (income or pay
     * by the contract) of the org and project, narrowed to the party (contpartb) when one is given, up to the period:
     * a bill counts when its period begins on or before the period's end, or it has no period; all periods when no
     * period is given. No org or no project: not narrowed by it. 0 for a null contract.
     */
    public static BigDecimal sumSettled(DynamicObject org, DynamicObject project, DynamicObject contract,
            DynamicObject period, DynamicObject supplier) {
        BigDecimal total = BigDecimal.ZERO;
        if (contract == null) {
            return total;
        }
        // The contract is a header field of settlement bills, so each matching bill's whole amount
        // counts.
        QFilter filter = new QFilter("contract", "=", contract.getPkValue());
        filter.and(new QFilter("billstatus", "=", StatusEnum.CHECKED.getValue()));
        if (org != null) {
            filter.and(new QFilter("org", "=", org.getPkValue()));
        }
        if (project != null) {
            filter.and(new QFilter("project", "=", project.getPkValue()));
        }
        if (supplier != null) {
            filter.and(new QFilter("contpartb", "=", supplier.getPkValue()));
        }
        // isIncome reads paydirection or, failing that, the entity name, so the contract must be
        // loaded with one of them.
        String settleEntity = isIncome(contract) ? IN_SETTLE : OUT_SETTLE;
        for (DynamicObject settle : BusinessDataServiceHelper.load(settleEntity,
                "id,contract,org,project,contpartb,period,settleoftaxamount", filter.toArray())) {
            // The period test runs after loading because it compares the dates of the bill's
            // period, not period ids.
            if (isUpToPeriod(settle.getDynamicObject("period"), period)) {
                total = total.add(zeroIfNull(settle.getBigDecimal("settleoftaxamount")));
            }
        }
        return total;
    }

    /**
     * The tax-inclusive amount paid (thispaymentoftaxamount) on the contract's rows of audited payment registers of
     * the org, on rows of the project (contpro) and of the party (contpartb) when given, dated (bizdate) on or before
     * the period's last day (undated registers count; all dates when no period is given). 0 for a null contract.
     */
    public static BigDecimal sumPaid(DynamicObject org, DynamicObject project, DynamicObject contract,
            DynamicObject period, DynamicObject supplier) {
        return sumRegistered(PAYMENT_REGISTER, "thispaymentoftaxamount", org, project, contract, period, supplier);
    }

    /**
     * The tax-inclusive amount received (receiptoftaxamount) on the contract's rows of audited income registers of
     * the org, on rows of the project (contpro), dated up to the period as sumPaid. 0 for a null contract.
     */
    public static BigDecimal sumReceived(DynamicObject org, DynamicObject project, DynamicObject contract,
            DynamicObject period) {
        return sumRegistered(INCOME_REGISTER, "receiptoftaxamount", org, project, contract, period, null);
    }

    /**
     * Sums the amount field over the contract's rows of the audited registers of the given entity (header org, row
     * contpro and row contpartb when a party is given), dated up to the period. 0 for a null contract.
     */
    private static BigDecimal sumRegistered(String registerEntity, String amountField, DynamicObject org,
            DynamicObject project, DynamicObject contract, DynamicObject period, DynamicObject supplier) {
        BigDecimal total = BigDecimal.ZERO;
        if (contract == null) {
            return total;
        }
        // Row contracts are matched by the string form of their keys, so keys held as different
        // types still compare equal.
        String contractId = contract.getPkValue().toString();
        // This only picks registers with at least one row of the contract; their other rows are
        // dropped by the row test below.
        QFilter filter = new QFilter("entryentity.entrycontract", "=", contract.getPkValue());
        filter.and(new QFilter("billstatus", "=", StatusEnum.CHECKED.getValue()));
        if (org != null) {
            filter.and(new QFilter("org", "=", org.getPkValue()));
        }
        String selectFields = "id,org,bizdate,entryentity.entrycontract,entryentity.contpro,"
                + (supplier != null ? "entryentity.contpartb," : "") + "entryentity." + amountField;
        for (DynamicObject register : BusinessDataServiceHelper.load(registerEntity, selectFields, filter.toArray())) {
            // The date is the register's header date, so a register's rows count all together or
            // not at all.
            if (!isDatedUpToPeriod(register.getDate("bizdate"), period)) {
                continue;
            }
            for (DynamicObject row : register.getDynamicObjectCollection("entryentity")) {
                // When the contract, project or party is compared, a row with that field empty
                // never matches.
                if (isSame(row.getDynamicObject("entrycontract"), contractId)
                        && (project == null || isSame(row.getDynamicObject("contpro"), project.getPkValue().toString()))
                        && (supplier == null
                                || isSame(row.getDynamicObject("contpartb"), supplier.getPkValue().toString()))) {
                    total = total.add(zeroIfNull(row.getBigDecimal(amountField)));
                }
            }
        }
        return total;
    }

    /**
     * Sums applyoftaxamount over the contract's rows of the audited applications of the given entity (header org
     * and period, row contpro and, on payment applications, row contpartb), up to the period as sumSettled. 0 for a
     * null contract.
     */
    public static BigDecimal sumApplied(String applyEntity, DynamicObject org, DynamicObject project,
            DynamicObject contract, DynamicObject period, DynamicObject supplier) {
        BigDecimal total = BigDecimal.ZERO;
        if (contract == null) {
            return total;
        }
        // Only payment application rows have contpartb, so the party narrows nothing on any other
        // entity.
        boolean withParty = PAYMENT_APPLY.equals(applyEntity);
        String contractId = contract.getPkValue().toString();
        QFilter filter = new QFilter("entryentity.entrycontract", "=", contract.getPkValue());
        filter.and(new QFilter("billstatus", "=", StatusEnum.CHECKED.getValue()));
        if (org != null) {
            filter.and(new QFilter("org", "=", org.getPkValue()));
        }
        String selectFields = "id,org,period,entryentity.entrycontract,entryentity.contpro,"
                + "entryentity.applyoftaxamount" + (withParty ? ",entryentity.contpartb" : "");
        for (DynamicObject apply : BusinessDataServiceHelper.load(applyEntity, selectFields, filter.toArray())) {
            if (!isUpToPeriod(apply.getDynamicObject("period"), period)) {
                continue;
            }
            for (DynamicObject row : apply.getDynamicObjectCollection("entryentity")) {
                if (isSame(row.getDynamicObject("entrycontract"), contractId)
                        && (project == null || isSame(row.getDynamicObject("contpro"), project.getPkValue().toString()))
                        && (!withParty || supplier == null
                                || isSame(row.getDynamicObject("contpartb"), supplier.getPkValue().toString()))) {
                    total = total.add(zeroIfNull(row.getBigDecimal("applyoftaxamount")));
                }
            }
        }
        return total;
    }

    /**
     * Whether a bill of the given period counts up to the period: always without a period to stop at or when the
     * bill has none (or its period no dates), else when the bill's period begins (or, without a begin date, ends) on
     * or before the period's end.
     */
    private static boolean isUpToPeriod(DynamicObject billPeriod, DynamicObject period) {
        // Bills with no period, and every bill when no period is given, count.
        if (period == null || billPeriod == null) {
            return true;
        }
        Date end = period.getDate("enddate");
        // Example: for a period ending 31 March, a bill period of 1–31 March counts, but one
        // beginning 1 April doesn't.
        Date billStart = billPeriod.getDate("begindate") != null ? billPeriod.getDate("begindate")
                : billPeriod.getDate("enddate");
        return end == null || billStart == null || !billStart.after(end);
    }

    /**
     * Whether a register dated bizDate counts up to the period: always without a period to stop at (or one without
     * an end date) or for an undated register, else when it is dated on or before the period's last day.
     */
    private static boolean isDatedUpToPeriod(Date bizDate, DynamicObject period) {
        Date end = period == null ? null : period.getDate("enddate");
        // An undated register, or a period without an end date, doesn't exclude anything.
        if (end == null || bizDate == null) {
            return true;
        }
        // The end date is moved to the start of the next day so that any time on the last day
        // counts. Example: end 31 March gives 1 April 00:00, and a bizdate of 31 March 18:00
        // counts. The calendar uses the default time zone.
        Calendar dayAfterEnd = Calendar.getInstance();
        dayAfterEnd.setTime(end);
        dayAfterEnd.set(Calendar.HOUR_OF_DAY, 0);
        dayAfterEnd.set(Calendar.MINUTE, 0);
        dayAfterEnd.set(Calendar.SECOND, 0);
        dayAfterEnd.set(Calendar.MILLISECOND, 0);
        dayAfterEnd.add(Calendar.DAY_OF_MONTH, 1);
        return bizDate.before(dayAfterEnd.getTime());
    }

    /**
     * Whether the contract is an income contract: its pay direction (paydirection) is "in", or, on an entity without
     * one, the entity is the income contract.
     */
    public static boolean isIncome(DynamicObject contract) {
        // The property check picks the rule; paydirection is compared ignoring case, and a null
        // value counts as pay.
        if (contract.getDataEntityType().getProperty("paydirection") != null) {
            return PayDirectionEnum.IN.getValue().equalsIgnoreCase(contract.getString("paydirection"));
        }
        return "pmct_incontract".equals(contract.getDataEntityType().getName());
    }

    private static boolean isSame(DynamicObject value, String id) {
        // An empty reference never matches; id must not be null.
        return value != null && id.equals(value.getPkValue().toString());
    }

    private static BigDecimal zeroIfNull(BigDecimal value) {
        // An empty amount adds 0, so a blank row doesn't stop the sum.
        return value == null ? BigDecimal.ZERO : value;
    }
}
