/*
 * Gives the shared non-contract planning logic the field keys of the pay side: the plan entry, its
 * currency, exchange-rate table, exchange date and period plan amount.
 */
package kd.pmgt.pmct.business.manage;

/**
 * The pay non-contract plan rows.
 */
public class OutNonContractFundPlanningService extends AbstractNonContractFundPlanningService {

    @Override
    protected String getEntryKey() {
        return "outnoncontractplanentity";
    }

    @Override
    protected String getCurrencyKey() {
        return "outnoncurrency";
    }

    @Override
    protected String getExRateTableKey() {
        return "nonoutexratetable";
    }

    @Override
    protected String getExchangeDateKey() {
        return "nonoutexchangedate";
    }

    @Override
    protected String getPeriodPlanAmtKey() {
        return "nonoutperiodplanamt";
    }
}
