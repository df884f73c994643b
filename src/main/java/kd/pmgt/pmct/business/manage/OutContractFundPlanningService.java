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
 * Fund planning of the pay contracts.
 */
public class OutContractFundPlanningService implements IContractFundPlanningService {

    @Override
    public List<ComboItem> initStaticDimensions() {
        throw new UnsupportedOperationException();
    }

    @Override
    public BigDecimal calculatePeriodPlanAmt(IDataModel model) {
        throw new UnsupportedOperationException();
    }

    @Override
    public BigDecimal calculateNonContractPeriodPlanAmt(IDataModel model) {
        throw new UnsupportedOperationException();
    }

    @Override
    public String dimension2EntryProp(IDataModel model) {
        throw new UnsupportedOperationException();
    }

    @Override
    public List<ItemValue> getChartData(IDataModel model, String entryProp) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void doFundPlanning(BigDecimal target, int[] rows, IDataModel model) {
        throw new UnsupportedOperationException();
    }

    @Override
    public ListShowParameter showContractListView(IFormView view, IDataModel model, CloseCallBack closeCallBack) {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getReturnData(IDataModel model) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void loadPayItemEntry(IFormView view, int row) {
        throw new UnsupportedOperationException();
    }
}
