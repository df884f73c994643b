package kd.pmgt.pmct.business.service;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.pmgt.pmbs.business.service.BudgetPrePayService;
import kd.pmgt.pmbs.common.enums.ContractPayTypeEnum;
import kd.pmgt.pmbs.common.enums.StatusEnum;

/**
 * Prepayments of a contract and their deduction on the payment applications (pmct_paymentapply).
 */
public class PrePayService {

    /** Key of the prepayment deducted on a budget item. */
    public static final String PRE_PAY_DEDUCTION = "prepaydeduction";

    /** The key under which split rows without a budget item are gathered. */
    private static final Long NO_BUDGET_ITEM = 0L;

    /**
     * The prepayment of the contract still to deduct, for the rows of one project (any project when projectId is
     * null) on payment applications of one org (any org when orgId is null): the amount applied
     * (applyoftaxamount) on the prepayment rows (paymenttype PREPAYMENT) of audited applications, less the
     * prepayment deducted (thisprepaydeduction) on the other rows of submitted or audited applications; an
     * application still being edited (saved only) counts neither way. 0 for a null contract.
     */
    public BigDecimal getDeductibleAmountByContract(DynamicObject contract, Object projectId, Object orgId) {
        BigDecimal prePaid = BigDecimal.ZERO;
        BigDecimal deducted = BigDecimal.ZERO;
        if (contract == null) {
            return prePaid;
        }
        Object contractId = contract.getPkValue();
        // Without orgId, applications of every org on the contract are loaded.
        DynamicObject[] applies = BudgetPrePayService.loadContractApplies(contractId, orgId,
                "entryentity.applyoftaxamount,entryentity.thisprepaydeduction");
        for (DynamicObject apply : applies) {
            // The audit status only gates prepayments; deductions count on every loaded
            // application.
            boolean audited = StatusEnum.CHECKED.getValue().equals(apply.getString("billstatus"));
            for (DynamicObject row : apply.getDynamicObjectCollection("entryentity")) {
                // An application may carry rows of other contracts or projects, so they are
                // skipped here.
                if (!BudgetPrePayService.isRowOf(row, contractId, projectId)) {
                    continue;
                }
                if (isPrePayment(row)) {
                    if (audited) {
                        prePaid = prePaid.add(zeroIfNull(row.getBigDecimal("applyoftaxamount")));
                    }
                } else {
                    deducted = deducted.add(zeroIfNull(row.getBigDecimal("thisprepaydeduction")));
                }
            }
        }
        // The result can be negative: 100 prepaid and 120 deducted give -20.
        return prePaid.subtract(deducted);
    }

    /**
     * The prepayment this bill deducts from the contract: the deduction (thisprepaydeduction) of the given bill
     * rows that are on the contract and, when projectId is given, on that project (contpro), prepayment rows left
     * out; an empty deduction counts 0. 0 for a null contract or no rows.
     */
    public BigDecimal getThisDeductionAmountByContract(DynamicObject contract, Object projectId,
            DynamicObjectCollection rows) {
        BigDecimal total = BigDecimal.ZERO;
        if (contract == null || rows == null) {
            return total;
        }
        for (DynamicObject row : rows) {
            // Prepayment rows are what gets deducted, not a deduction, so they are left out.
            if (BudgetPrePayService.isRowOf(row, contract.getPkValue(), projectId) && !isPrePayment(row)) {
                total = total.add(zeroIfNull(row.getBigDecimal("thisprepaydeduction")));
            }
        }
        return total;
    }

    /**
     * The prepayment this bill deducts from the contract by budget item id: under "prepaydeduction", the split
     * amounts (cursplitamt) of the prepayment split rows (payapplysplitentry rows marked prepaysplit) of the given
     * bill rows that are on the contract and, when projectId is given, on that project; split rows without a budget
     * item are gathered under id 0. Only budget items with such split rows are there; empty for a null contract or
     * no rows.
     */
    public Map<Object, Map<String, Object>> getThisPrePaySplitBudgetData(DynamicObject contract, Object projectId,
            DynamicObjectCollection rows) {
        Map<Object, Map<String, Object>> result = new LinkedHashMap<>();
        if (contract == null || rows == null) {
            return result;
        }
        for (DynamicObject row : rows) {
            // Prepayment rows are skipped here as in getThisDeductionAmountByContract.
            if (!BudgetPrePayService.isRowOf(row, contract.getPkValue(), projectId) || isPrePayment(row)) {
                continue;
            }
            DynamicObjectCollection splits = row.getDynamicObjectCollection("payapplysplitentry");
            // A row without a split entry adds nothing.
            if (splits == null) {
                continue;
            }
            for (DynamicObject split : splits) {
                // Only split rows marked as prepayment go into the deduction.
                if (!split.getBoolean("prepaysplit")) {
                    continue;
                }
                DynamicObject budgetItem = split.getDynamicObject("bugdetitem");
                // The id is parsed from its string form, so any numeric pk type gives the same
                // Long key; "123" becomes 123L.
                Object budgetItemId = budgetItem == null ? NO_BUDGET_ITEM
                        : Long.valueOf(budgetItem.getPkValue().toString());
                // The LinkedHashMap keeps budget items in the order they are first seen.
                Map<String, Object> itemData = result.computeIfAbsent(budgetItemId, key -> {
                    Map<String, Object> data = new HashMap<>(2);
                    data.put(PRE_PAY_DEDUCTION, BigDecimal.ZERO);
                    return data;
                });
                // Two split rows of 30 and 20 on the same item give 50; an empty split amount adds
                // 0.
                itemData.put(PRE_PAY_DEDUCTION, ((BigDecimal) itemData.get(PRE_PAY_DEDUCTION))
                        .add(zeroIfNull(split.getBigDecimal("cursplitamt"))));
            }
        }
        return result;
    }

    private static boolean isPrePayment(DynamicObject row) {
        return ContractPayTypeEnum.PREPAYMENT.getValue().equals(row.getString("paymenttype"));
    }

    private static BigDecimal zeroIfNull(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }
}
