package kd.pmgt.pmbs.common.utils;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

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
        // View status: the record opens without editing.
        parameter.setStatus(OperationStatus.VIEW);
        return parameter;
    }

    /**
     * The show parameter opening in view mode the record of the form whose key field holds the value; its pk is
     * null when the value is null or no record has it.
     */
    public static FormShowParameter viewDetail(String formId, String keyField, Object value) {
        Object pk = value;
        // When the key field is id the value already is the pk, so no query is made; a null value
        // skips the query and passes null as pk.
        if (value != null && !"id".equals(keyField)) {
            DynamicObject row = QueryServiceHelper.queryOne(formId, "id", new QFilter[]{new QFilter(keyField, "=", value)});
            // No record holds the value: the parameter is built with a null pk.
            pk = row == null ? null : row.get("id");
        }
        return viewDetail(formId, pk);
    }
}
