package kd.pmgt.pmct.business.manage;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.pmgt.pmct.common.utils.InComeUtils;

/**
 * Cumulative amounts of a contract settled by several parties and paid per party (multipartsettlement with
 * multipaytype "separatepay"), for one org and project: each org and project settles, applies for and pays or
 * receives its own part.
 */
public class MultiSettleAmtService {

    /**
     * The tax-inclusive amount settled (settleoftaxamount) on the contract's audited settlement bills of the org
     * and project up to the period, narrowed to the party (contpartb) when a supplier is given. A bill counts up to
     * the period when its period begins on or before the period's end, or it has no period; all periods when no
     * period is given. No org or no project: not narrowed by it. 0 for a null contract.
     */
    public BigDecimal getMultiSettleAmount(DynamicObject org, DynamicObject project, DynamicObject contract,
            DynamicObject period, DynamicObject supplier) {
        // Same sum as getMultiTotalSettleOfTaxAmt when both period and supplier are null.
        return InComeUtils.sumSettled(org, project, contract, period, supplier);
    }

    /**
     * The tax-inclusive amount paid (thispaymentoftaxamount) on the contract's rows of audited payment registers
     * (pmct_paymentregister) of the org, on rows of the project (contpro) and, when a supplier is given, of that
     * party (contpartb), dated (bizdate) on or before the period's last day (undated registers count; all dates when
     * no period is given). No org or no project: not narrowed by it. 0 for a null contract.
     */
    public BigDecimal getMultiPayAmount(DynamicObject org, DynamicObject project, DynamicObject contract,
            DynamicObject period, DynamicObject supplier) {
        // Same sum as getMultiTotalPayOfTaxAmt when both period and supplier are null.
        return InComeUtils.sumPaid(org, project, contract, period, supplier);
    }

    /**
     * The tax-inclusive amount settled on the contract's audited settlement bills of the org and project, all
     * periods and parties.
     */
    public BigDecimal getMultiTotalSettleOfTaxAmt(DynamicObject org, DynamicObject project, DynamicObject contract) {
        // Null period and null supplier widen the sum to every period and party.
        return InComeUtils.sumSettled(org, project, contract, null, null);
    }

    /**
     * The tax-inclusive amount paid on the contract's rows of audited payment registers of the org and project, all
     * periods and parties.
     */
    public BigDecimal getMultiTotalPayOfTaxAmt(DynamicObject org, DynamicObject project, DynamicObject contract) {
        return InComeUtils.sumPaid(org, project, contract, null, null);
    }

    /**
     * The tax-inclusive amount received (receiptoftaxamount) on the contract's rows of audited income registers
     * (pmct_incomeregister) of the org, on rows of the project (contpro), dated (bizdate) on or before the period's
     * last day (undated registers count; all dates when no period is given). No org or no project: not narrowed by
     * it. 0 for a null contract.
     */
    public BigDecimal getMultiIncomeAmount(DynamicObject org, DynamicObject project, DynamicObject contract,
            DynamicObject period) {
        return InComeUtils.sumReceived(org, project, contract, period);
    }

    /**
     * The tax-inclusive amount applied for (applyoftaxamount) on the contract's rows of audited income applications
     * (pmct_incomeapply) of the org, on rows of the project (contpro), up to the period: an application counts when
     * its period begins on or before the period's end, or it has no period; all periods when no period is given. No
     * org or no project: not narrowed by it. 0 for a null contract.
     */
    public BigDecimal getMultiIncomeApplyAmount(DynamicObject org, DynamicObject project, DynamicObject contract,
            DynamicObject period) {
        // Income applications are never narrowed by party, so the supplier slot is null.
        return InComeUtils.sumApplied(InComeUtils.INCOME_APPLY, org, project, contract, period, null);
    }

    /**
     * The tax-inclusive amount applied for (applyoftaxamount) on the contract's rows of audited payment applications
     * (pmct_paymentapply) of the org, on rows of the project (contpro) and, when a supplier is given, of that party
     * (contpartb), up to the period (by the application's period, as getMultiIncomeApplyAmount). No org or no
     * project: not narrowed by it. 0 for a null contract.
     */
    public BigDecimal getMultiPayApplyAmount(DynamicObject org, DynamicObject project, DynamicObject contract,
            DynamicObject period, DynamicObject supplier) {
        return InComeUtils.sumApplied(InComeUtils.PAYMENT_APPLY, org, project, contract, period, supplier);
    }

    /**
     * The tax-inclusive amount applied for on the contract's rows of audited applications of the org and project,
     * all periods and parties: income applications (pmct_incomeapply) for an income contract, payment applications
     * (pmct_paymentapply) for a pay contract.
     */
    public BigDecimal getMultiTotalApplyOfTaxAmount(DynamicObject org, DynamicObject project, DynamicObject contract) {
        // Checked first so isIncome is never asked about a null contract; the 0 matches what the
        // other totals give.
        if (contract == null) {
            return BigDecimal.ZERO;
        }
        // Any contract that is not income is treated as a pay contract.
        String applyEntity = InComeUtils.isIncome(contract) ? InComeUtils.INCOME_APPLY : InComeUtils.PAYMENT_APPLY;
        return InComeUtils.sumApplied(applyEntity, org, project, contract, null, null);
    }

    /**
     * The tax-inclusive amount actually received or paid on the contract's rows of audited registers of the org and
     * project, all periods and parties: income registers (pmct_incomeregister) for an income contract, payment
     * registers (pmct_paymentregister) for a pay contract.
     */
    public BigDecimal getTotalRealOfTaxAmount(DynamicObject org, DynamicObject project, DynamicObject contract) {
        if (contract == null) {
            return BigDecimal.ZERO;
        }
        // Receipts take no party argument; for pay contracts period and supplier are null, so all
        // periods and parties count.
        return InComeUtils.isIncome(contract) ? InComeUtils.sumReceived(org, project, contract, null)
                : InComeUtils.sumPaid(org, project, contract, null, null);
    }
}
