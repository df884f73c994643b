package kd.pmgt.pmbs.business.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Contract type helpers.
 */
public class ContractTypeUtils {

    /**
     * The listing-model configs of a contract type, one row per listing model (the row id is the listing model's
     * id) with its tab name and compute rule; null without a type.
     */
    public static DynamicObjectCollection getListConfigs(DynamicObject contractType) {
        if (contractType == null) {
            return null;
        }
        DynamicObject type = BusinessDataServiceHelper.loadSingle(contractType.getPkValue(), "pmct_conttype");
        return type == null ? null : type.getDynamicObjectCollection("listconfigs");
    }
}
