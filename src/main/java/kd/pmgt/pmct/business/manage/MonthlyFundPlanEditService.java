package kd.pmgt.pmct.business.manage;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.pmgt.pmbs.common.enums.StatusEnum;
import kd.pmgt.pmct.common.utils.InComeUtils;

/**
 * Monthly fund plans (pmct_monthlyfundplan) as the contract bills read them.
 */
public class MonthlyFundPlanEditService {

    /**
     * The same entity as AbstractContractFundPlanningService.MONTHLY_FUND_PLAN.
     */
    private static final String MONTHLY_FUND_PLAN = "pmct_monthlyfundplan";

    /**
     * The audited (billstatus C) monthly fund plan of the org and period, and of the project when one is given, that
     * plans the contract: the first such plan with a plan row of the contract on the contract's side (the
     * outcontractplanentity row naming it in outcontract for a pay contract, the incontractplanentity row naming it
     * in incontract for an income contract); when none plans the contract, the first plan of that org, period
     * (and project). Null without an org or a period, or when there is no such plan.
     */
    public DynamicObject getPeriodFundPlanAmount(DynamicObject period, DynamicObject contract, DynamicObject org,
            DynamicObject project) {
        // Without an org or a period there is nothing to match, so no plan is looked up.
        if (period == null || org == null) {
            return null;
        }
        QFilter filter = new QFilter("org", "=", org.getPkValue());
        filter.and(new QFilter("period", "=", period.getPkValue()));
        filter.and(new QFilter("billstatus", "=", StatusEnum.CHECKED.getValue()));
        if (project != null) {
            filter.and(new QFilter("project", "=", project.getPkValue()));
        }
        // Sorted by id, so "first" means the plan with the lowest id. Only the contract fields of
        // both entries are loaded for matching.
        DynamicObject[] plans = BusinessDataServiceHelper.load(MONTHLY_FUND_PLAN,
                "id,org,period,project,billstatus,incontractplanentity.incontract,outcontractplanentity.outcontract",
                filter.toArray(), "id");
        // No audited plan for the org and period (and project).
        if (plans.length == 0) {
            return null;
        }
        if (contract != null) {
            boolean income = InComeUtils.isIncome(contract);
            String entryKey = income ? "incontractplanentity" : "outcontractplanentity";
            String contractKey = income ? "incontract" : "outcontract";
            // Keys are compared as text, so a number key and a text key of the same record match.
            String contractId = contract.getPkValue().toString();
            for (DynamicObject plan : plans) {
                DynamicObjectCollection planRows = plan.getDynamicObjectCollection(entryKey);
                // A plan loaded without that entry's rows is skipped.
                if (planRows == null) {
                    continue;
                }
                for (DynamicObject planRow : planRows) {
                    DynamicObject planContract = planRow.getDynamicObject(contractKey);
                    if (planContract != null && contractId.equals(planContract.getPkValue().toString())) {
                        return plan;
                    }
                }
            }
        }
        // With no contract, or no plan naming it, the lowest-id plan is returned.
        return plans[0];
    }

    /**
     * The monthly fund plans of the org and period (none without either).
     */
    public DynamicObject[] getSameOrgAndPeriodBill(DynamicObject org, DynamicObject period) {
        if (org == null || period == null) {
            return new DynamicObject[0];
        }
        // Every bill status counts here. Only id, org and period are loaded.
        QFilter filter = new QFilter("org", "=", org.getPkValue()).and(new QFilter("period", "=", period.getPkValue()));
        return BusinessDataServiceHelper.load(MONTHLY_FUND_PLAN, "id,org,period", filter.toArray());
    }
}
