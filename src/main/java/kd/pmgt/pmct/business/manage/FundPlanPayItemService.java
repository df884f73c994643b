package kd.pmgt.pmct.business.manage;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * The income and pay items of a contract, as the fund plans show them under a contract-plan row.
 */
public class FundPlanPayItemService {

    public void loadIncomeItemEntry(DynamicObject contract, DynamicObjectCollection target) {
        throw new UnsupportedOperationException();
    }

    public void loadPayItemEntry(DynamicObject contract, DynamicObjectCollection target) {
        throw new UnsupportedOperationException();
    }
}
