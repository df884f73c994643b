package kd.pmgt.pmct.business.manage;

import kd.pmgt.pmbs.common.enums.PayDirectionEnum;

/**
 * Fills the income contract-plan rows (incontractplanentity); the partner is the contract's party A (customer).
 */
public class InContractFillBackService extends AbstractContractFillBackService {

    public InContractFillBackService() {
        super(PayDirectionEnum.IN);
    }

    @Override
    protected String partnerKey() {
        // Party A is copied into the partner field; the Excel import uses the same field for
        // incoming contracts.
        return "parta";
    }
}
