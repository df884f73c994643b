/*
 * Supplies the income side of the base fund planning: the IN direction gives the field prefix, the
 * partner dimension is captioned as customer, and a contract row's income items are reloaded
 * through FundPlanPayItemService.
 */
package kd.pmgt.pmct.business.manage;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.pmgt.pmbs.common.enums.PayDirectionEnum;

/**
 * Fund planning of the income contracts (the in* fields of incontractplanentity), their income items in
 * subincomeitementity.
 */
public class InContractFundPlanningService extends AbstractContractFundPlanningService {

    public InContractFundPlanningService() {
        super(PayDirectionEnum.IN);
    }

    @Override
    protected String partnerCaption() {
        return ResManager.loadKDString("客户", "ContractFundPlanningService_2", "pmgt-pmct-business");
    }

    @Override
    protected String itemEntryKey() {
        return "subincomeitementity";
    }

    @Override
    protected void loadItems(DynamicObject contract, DynamicObjectCollection items) {
        // A new helper is made per call; without a contract it adds nothing, so the sub-entry the
        // base class has just cleared stays empty.
        new FundPlanPayItemService().loadIncomeItemEntry(contract, items);
    }
}
