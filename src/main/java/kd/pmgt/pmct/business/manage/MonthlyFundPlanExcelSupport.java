package kd.pmgt.pmct.business.manage;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * Excel export and import of the plan entries of a monthly fund plan.
 */
public class MonthlyFundPlanExcelSupport {

    public String executeExportTask(Map<String, Object> params) {
        throw new UnsupportedOperationException();
    }

    public DynamicObjectCollection executeImportTask(Map<String, Object> params) {
        throw new UnsupportedOperationException();
    }
}
