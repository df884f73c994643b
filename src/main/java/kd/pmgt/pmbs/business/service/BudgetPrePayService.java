package kd.pmgt.pmbs.business.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.pmgt.pmbs.common.enums.ContractPayTypeEnum;
import kd.pmgt.pmbs.common.enums.StatusEnum;

/**
 * Prepayments of a contract by project budget item, as booked on the payment applications (pmct_paymentapply).
 */
public class BudgetPrePayService {

    /** Key of the prepaid amount of a budget item. */
    public static final String PRE_PAY_AMOUNT = "prepayamount";

    /** Key of the prepayment already deducted on a budget item. */
    public static final String PRE_PAY_DEDUCTION = "prepaydeduction";

    /** The key under which split rows without a budget item are gathered. */
    private static final Long NO_BUDGET_ITEM = 0L;

    private static final String PAYMENT_APPLY = "pmct_paymentapply";

    /**
     * The prepayment of a contract on each budget item, for the rows of one project (any project when projectId is
     * null) on payment applications of one org (any org when orgId is null), by budget item id:
     * <ul>
     * <li>"prepayamount": the split amounts (payapplysplitentry.cursplitamt) of the prepayment rows (paymenttype
     * PREPAYMENT) on audited applications;</li>
     * <li>"prepaydeduction": the prepayment split amounts (split rows marked prepaysplit) of the other rows on
     * submitted or audited applications, i.e. what other bills deduct; an application still being edited (saved
     * only) reserves nothing.</li>
     * </ul>
     * Every budget item the contract may book on is there, at 0 when nothing was booked: the items of the contract's
     * budgets (pmbs_contractbudget), those of the project (or, without one, of the contract's project and shared
     * projects), and those met on the split rows; split rows without a budget item are gathered under id 0, which
     * is always there. Empty for a null contract.
     */
    public Map<Object, Map<String, Object>> getPrePaySplitBudgetData(DynamicObject contract, Object projectId,
            Object orgId) {
        Map<Object, Map<String, Object>> result = new LinkedHashMap<>();
        if (contract == null) {
            return result;
        }
        Object contractId = contract.getPkValue();
        // These items are seeded first, so the ones with nothing booked still appear at zero, in
        // the order they were found.
        for (Object budgetItemId : getBookableBudgetItemIds(contract, projectId)) {
            getOrCreate(result, budgetItemId);
        }
        // Id 0 is added even when every split row has a budget item.
        getOrCreate(result, NO_BUDGET_ITEM);

        DynamicObject[] applies = loadContractApplies(contractId, orgId,
                "payapplysplitentry.bugdetitem,payapplysplitentry.cursplitamt,payapplysplitentry.prepaysplit");
        for (DynamicObject apply : applies) {
            boolean audited = StatusEnum.CHECKED.getValue().equals(apply.getString("billstatus"));
            for (DynamicObject row : apply.getDynamicObjectCollection("entryentity")) {
                // The load matches an application through any of its rows, so rows of other
                // contracts or projects on the same application are dropped here.
                if (!isRowOf(row, contractId, projectId)) {
                    continue;
                }
                boolean prePayment = ContractPayTypeEnum.PREPAYMENT.getValue().equals(row.getString("paymenttype"));
                // A prepayment row counts only once its application is audited. A submitted
                // application's other rows still count towards deductions.
                if (prePayment && !audited) {
                    continue;
                }
                for (DynamicObject split : row.getDynamicObjectCollection("payapplysplitentry")) {
                    // A split whose item is not among the bookable items gets a new key with zero
                    // totals before its amount is added.
                    Map<String, Object> itemData = getOrCreate(result, getBudgetItemId(split));
                    BigDecimal amount = zeroIfNull(split.getBigDecimal("cursplitamt"));
                    if (prePayment) {
                        itemData.put(PRE_PAY_AMOUNT, ((BigDecimal) itemData.get(PRE_PAY_AMOUNT)).add(amount));
                    } else if (split.getBoolean("prepaysplit")) {
                        itemData.put(PRE_PAY_DEDUCTION, ((BigDecimal) itemData.get(PRE_PAY_DEDUCTION)).add(amount));
                    }
                }
            }
        }
        return result;
    }

    /**
     * The ids of the budget items the contract may book on for the project: those of its contract budgets, and the
     * items of the project, or without one of the contract's own and shared projects.
     */
    private Set<Object> getBookableBudgetItemIds(DynamicObject contract, Object projectId) {
        Set<Object> budgetItemIds = new LinkedHashSet<>();
        QFilter budgetFilter = new QFilter("contract", "=", contract.getPkValue());
        for (DynamicObject contractBudget : BusinessDataServiceHelper.load("pmbs_contractbudget", "budgetitem",
                budgetFilter.toArray())) {
            DynamicObject budgetItem = contractBudget.getDynamicObject("budgetitem");
            if (budgetItem != null) {
                // Ids are made Long, the type the other sources give, so one item met in several
                // places lands on one map key. A Long 5 and a String "5" would be two keys.
                budgetItemIds.add(toLong(budgetItem.getPkValue()));
            }
        }
        List<Object> projectIds = new ArrayList<>();
        if (projectId != null) {
            projectIds.add(projectId);
        } else {
            // The contract is reloaded by pk so that project and contproscope are present even if
            // the passed object was loaded with fewer fields. The passed object is used when no
            // stored contract is found.
            DynamicObject fullContract = BusinessDataServiceHelper.loadSingle(contract.getPkValue(),
                    contract.getDataEntityType().getName());
            DynamicObject source = fullContract == null ? contract : fullContract;
            DynamicObject contractProject = source.getDynamicObject("project");
            if (contractProject != null) {
                projectIds.add(contractProject.getPkValue());
            }
            DynamicObjectCollection scope = source.getDynamicObjectCollection("contproscope");
            if (scope != null) {
                for (DynamicObject scopeRow : scope) {
                    DynamicObject sharedProject = scopeRow.getDynamicObject("multisettlepro");
                    if (sharedProject != null) {
                        projectIds.add(sharedProject.getPkValue());
                    }
                }
            }
        }
        // There is no query when no project is known, which leaves only the contract budget items.
        if (!projectIds.isEmpty()) {
            QFilter itemFilter = new QFilter("project", "in", projectIds);
            for (DynamicObject budgetItem : QueryServiceHelper.query("pmas_projectbudget", "id",
                    itemFilter.toArray())) {
                budgetItemIds.add(budgetItem.getLong("id"));
            }
        }
        return budgetItemIds;
    }

    /**
     * The submitted and audited payment applications with a row on the contract (of the org, when given), with
     * their status, org, the rows' contract, project and payment type, and the extra fields asked for.
     */
    public static DynamicObject[] loadContractApplies(Object contractId, Object orgId, String extraFields) {
        // This matches an application with at least one row on the contract, and its other rows
        // are loaded too.
        QFilter filter = new QFilter("entryentity.entrycontract", "=", contractId);
        filter.and(new QFilter("billstatus", "in",
                new String[]{StatusEnum.UNCHECKED.getValue(), StatusEnum.CHECKED.getValue()}));
        if (orgId != null) {
            filter.and(new QFilter("org", "=", orgId));
        }
        return BusinessDataServiceHelper.load(PAYMENT_APPLY,
                "id,billstatus,org,entryentity.entrycontract,entryentity.contpro,entryentity.paymenttype," + extraFields,
                filter.toArray());
    }

    /**
     * Whether an application row is on the contract and, when a project is given, on that project.
     */
    public static boolean isRowOf(DynamicObject row, Object contractId, Object projectId) {
        DynamicObject rowContract = row.getDynamicObject("entrycontract");
        // Ids are compared as text, so a Long pk and the same id given as a String or Integer are
        // equal.
        if (rowContract == null || !sameId(rowContract.getPkValue(), contractId)) {
            return false;
        }
        if (projectId == null) {
            return true;
        }
        DynamicObject rowProject = row.getDynamicObject("contpro");
        return rowProject != null && sameId(rowProject.getPkValue(), projectId);
    }

    private static Object getBudgetItemId(DynamicObject split) {
        DynamicObject budgetItem = split.getDynamicObject("bugdetitem");
        return budgetItem == null ? NO_BUDGET_ITEM : toLong(budgetItem.getPkValue());
    }

    private static Map<String, Object> getOrCreate(Map<Object, Map<String, Object>> result, Object budgetItemId) {
        return result.computeIfAbsent(budgetItemId, key -> {
            // Both keys start at zero, so the sums in the caller never meet a null.
            Map<String, Object> itemData = new HashMap<>(4);
            itemData.put(PRE_PAY_AMOUNT, BigDecimal.ZERO);
            itemData.put(PRE_PAY_DEDUCTION, BigDecimal.ZERO);
            return itemData;
        });
    }

    private static boolean sameId(Object left, Object right) {
        return left != null && right != null && left.toString().equals(right.toString());
    }

    private static Long toLong(Object id) {
        // This throws NumberFormatException for a pk that is not a whole number.
        return Long.valueOf(id.toString());
    }

    private static BigDecimal zeroIfNull(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }
}
