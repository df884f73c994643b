package kd.pmgt.pmct.business.manage;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;

/**
 * Fills the contract-plan rows of one pay direction from planned, picked or imported contracts.
 */
public interface IContractFillBackService {

    /**
     * Fills the rows from planned contracts passed as serialized data.
     */
    DynamicObjectCollection fillFundPlanData2BillEntry(IFormView view, IDataModel model, String data);

    /**
     * Fills the rows from the contracts picked in the contract list.
     */
    DynamicObjectCollection fillBillEntryByContractF7(IFormView view, IDataModel model, ListSelectedRowCollection rows);

    /**
     * Fills the rows from imported, serialized data.
     */
    DynamicObjectCollection fillImportData2BillEntry(IFormView view, IDataModel model, String data);

    void updateView(IFormView view);
}
