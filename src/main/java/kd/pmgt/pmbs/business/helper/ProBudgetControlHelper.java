package kd.pmgt.pmbs.business.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Helpers of the project budget control a project runs under.
 */
public class ProBudgetControlHelper {

    /**
     * Flag on the project approval (pmas_pro_approval) marking a project that runs the new project budget control.
     */
    private static final String NEW_BUDGET_CTRL = "isnewbudgetctrl";

    /**
     * Whether the project runs the new project budget control: its project approval (pmas_pro_approval, pro = the
     * project; the first one when there are several) has the flag isnewbudgetctrl on. No project or no approval means
     * the older control (false).
     */
    public static boolean checkIsNewProBudgetCtrl(Long projectId) {
        // A zero id is treated like a missing project.
        if (projectId == null || projectId == 0L) {
            return false;
        }
        DynamicObject approval = BusinessDataServiceHelper.loadSingle("pmas_pro_approval", "pro," + NEW_BUDGET_CTRL,
                new QFilter[]{new QFilter("pro", "=", projectId)});
        // The flag is read only when an approval is found; with no approval the result is false
        // without reading any field.
        return approval != null && approval.getBoolean(NEW_BUDGET_CTRL);
    }
}
