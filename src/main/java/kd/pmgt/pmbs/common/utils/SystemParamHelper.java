package kd.pmgt.pmbs.common.utils;

import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/**
 * Reads the system parameters of the apps.
 */
public class SystemParamHelper {

    /**
     * The value of the parameter of the app set for the org, or null when none is set.
     */
    public static Object getSystemParameter(String key, String appNumber, long orgId) {
        return SystemParamServiceHelper.loadAppParameter(appNumber, orgId, key);
    }
}
