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
 * Fills the pay contract-plan rows.
 */
public class OutContractFillBackService implements IContractFillBackService {

    @Override
    public DynamicObjectCollection fillFundPlanData2BillEntry(IFormView view, IDataModel model, String data) {
        throw new UnsupportedOperationException();
    }

    @Override
    public DynamicObjectCollection fillBillEntryByContractF7(IFormView view, IDataModel model, ListSelectedRowCollection rows) {
        throw new UnsupportedOperationException();
    }

    @Override
    public DynamicObjectCollection fillImportData2BillEntry(IFormView view, IDataModel model, String data) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void updateView(IFormView view) {
        throw new UnsupportedOperationException();
    }
}
