package kd.pmgt.pmct.business.manage;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.chart.ItemValue;
import kd.bos.form.field.ComboItem;
import kd.bos.list.ListShowParameter;

/**
 * Fund planning of the contract-plan rows of one pay direction: totals, the chart, the spreading of a target, the
 * contract picker and the rows handed back to the monthly fund plan.
 */
public interface IContractFundPlanningService {

    /**
     * The combo items whose values are entry field keys.
     */
    List<ComboItem> initStaticDimensions();

    /**
     * Sum of the contract rows' std plan amounts.
     */
    BigDecimal calculatePeriodPlanAmt(IDataModel model);

    /**
     * Sum of the non-contract rows' std plan amounts.
     */
    BigDecimal calculateNonContractPeriodPlanAmt(IDataModel model);

    String dimension2EntryProp(IDataModel model);

    List<ItemValue> getChartData(IDataModel model, String entryProp);

    /**
     * Spreads the target over the given row indexes.
     */
    void doFundPlanning(BigDecimal target, int[] rows, IDataModel model);

    ListShowParameter showContractListView(IFormView view, IDataModel model, CloseCallBack closeCallBack);

    /**
     * The contract rows, serialized for the monthly fund plan.
     */
    String getReturnData(IDataModel model);

    void loadPayItemEntry(IFormView view, int row);
}
