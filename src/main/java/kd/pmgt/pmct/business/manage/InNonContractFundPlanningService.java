/*
 * Names the income non-contract entry and its fields, from which the base class defaults a focused
 * row's currency, rate table and exchange date and converts its plan amount into the bill
 * currency.
 */
package kd.pmgt.pmct.business.manage;

/**
 * The income non-contract plan rows.
 */
public class InNonContractFundPlanningService extends AbstractNonContractFundPlanningService {

    @Override
    protected String getEntryKey() {
        return "innoncontractplanentity";
    }

    @Override
    protected String getCurrencyKey() {
        return "innoncurrency";
    }

    @Override
    protected String getExRateTableKey() {
        return "noninexratetable";
    }

    @Override
    protected String getExchangeDateKey() {
        return "noninexchangedate";
    }

    @Override
    protected String getPeriodPlanAmtKey() {
        return "noninperiodplanamt";
    }
}
