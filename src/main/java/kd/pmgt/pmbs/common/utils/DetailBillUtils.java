package kd.pmgt.pmbs.common.utils;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.form.FormShowParameter;

/**
 * Opens the detail of a bill or basedata record.
 */
public class DetailBillUtils {

    /**
     * The show parameter opening the record of the form in view mode.
     */
    public static FormShowParameter viewDetail(String formId, Object pk) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(formId);
        parameter.setPkId(pk);
        parameter.setStatus(OperationStatus.VIEW);
        return parameter;
    }
}
