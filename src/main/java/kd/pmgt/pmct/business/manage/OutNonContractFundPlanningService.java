package kd.pmgt.pmct.business.manage;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.chart.ItemValue;
import kd.bos.form.field.ComboItem;
import kd.bos.list.ListShowParameter;

/**
 * The pay non-contract plan rows.
 */
public class OutNonContractFundPlanningService implements INonContractFundPlanningService {

    @Override
    public void setDefaultExchangeFields(IDataModel model) {
        throw new UnsupportedOperationException();
    }

    @Override
    public BigDecimal calculateNonPeriodPlanAmtStd(IDataModel model) {
        throw new UnsupportedOperationException();
    }

    @Override
    public DynamicObjectCollection setImportData(IDataModel model, String data) {
        throw new UnsupportedOperationException();
    }
}
