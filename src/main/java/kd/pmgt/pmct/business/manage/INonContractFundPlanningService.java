package kd.pmgt.pmct.business.manage;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;

/**
 * The non-contract plan rows of one pay direction: their exchange defaults, standard-currency amounts and imports.
 */
public interface INonContractFundPlanningService {

    /**
     * Defaults the focused row's exchange fields.
     */
    void setDefaultExchangeFields(IDataModel model);

    /**
     * The focused row's amount in the bill currency.
     */
    BigDecimal calculateNonPeriodPlanAmtStd(IDataModel model);

    /**
     * Appends imported rows.
     */
    DynamicObjectCollection setImportData(IDataModel model, String data);
}
