package kd.pmgt.pmbs.business.helper;

import kd.bos.form.FormShowParameter;
import kd.pmgt.pmbs.common.utils.DetailBillUtils;

/**
 * Project helpers shared by the contract bills.
 */
public class ProjectHelper {

    /**
     * The show parameter opening a project's detail in view mode.
     */
    public static FormShowParameter getProjectDetailShowParameter(Object projectPk) {
        // The pk is passed through unchanged to open the bd_project form.
        return DetailBillUtils.viewDetail("bd_project", projectPk);
    }
}
