package kd.pmgt.pmct.business.manage;

import kd.pmgt.pmbs.common.enums.PayDirectionEnum;

/**
 * Fills the pay contract-plan rows (outcontractplanentity); the partner is the contract's party B (supplier).
 */
public class OutContractFillBackService extends AbstractContractFillBackService {

    /**
     * The OUT direction goes to the base class and pairs with party B as the partner.
     */
    public OutContractFillBackService() {
        super(PayDirectionEnum.OUT);
    }

    @Override
    protected String partnerKey() {
        return "partb";
    }
}
