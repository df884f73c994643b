/*
 * Adapts the shared contract fund-planning logic to the OUT pay direction, which is passed to the
 * base constructor, and fills in the protected hooks the base class declares: the partner caption,
 * the key of the item entry and how item rows are loaded.
 */
package kd.pmgt.pmct.business.manage;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.pmgt.pmbs.common.enums.PayDirectionEnum;

/**
 * Fund planning of the pay contracts (the out* fields of outcontractplanentity), their pay items in
 * payitementry.
 */
public class OutContractFundPlanningService extends AbstractContractFundPlanningService {

    public OutContractFundPlanningService() {
        super(PayDirectionEnum.OUT);
    }

    @Override
    protected String partnerCaption() {
        return ResManager.loadKDString("供应商", "ContractFundPlanningService_3", "pmgt-pmct-business");
    }

    @Override
    protected String itemEntryKey() {
        return "payitementry";
    }

    @Override
    protected void loadItems(DynamicObject contract, DynamicObjectCollection items) {
        // Uses a new FundPlanPayItemService on each call, passing it the contract and the rows to
        // load into.
        new FundPlanPayItemService().loadPayItemEntry(contract, items);
    }
}
