package kd.pmgt.pmbs.common.utils;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/**
 * Reads the system parameters of the apps.
 */
public class SystemParamHelper {

    /** Organisations: the parent of each one is followed up to the root. */
    private static final String BOS_ORG = "bos_org";

    /**
     * The value of the parameter of the app set for the org, or null when none is set.
     */
    public static Object getSystemParameter(String key, String appNumber, long orgId) {
        return SystemParamServiceHelper.loadAppParameter(appNumber, orgId, key);
    }

    /**
     * The value of a system-wide parameter of the app (such as the contract body password, "textpassword" of
     * "pmct"): the value set for the current org, else the one set for the nearest of its parent orgs that has
     * one; null when none of them has one.
     */
    public static Object getSystemParameter(String key, String appNumber) {
        // Falls back through parent orgs; the three-argument form reads only the given org.
        return getParameterOfOrgOrParents(key, appNumber, RequestContext.get().getOrgId());
    }

    /**
     * The value of an app parameter (such as the contract body password, "textpassword" of "pmct"), read the same
     * way as {@link #getSystemParameter(String, String)}: the current org's value, else its nearest parent org's;
     * null when none is set.
     */
    public static Object getAppParameter(String key, String appNumber) {
        return getParameterOfOrgOrParents(key, appNumber, RequestContext.get().getOrgId());
    }

    private static Object getParameterOfOrgOrParents(String key, String appNumber, long orgId) {
        Object orgPk = orgId;
        while (orgPk != null) {
            // The pk is read through its text, so a Long or a numeric String pk both work.
            long currentOrgId = Long.parseLong(orgPk.toString());
            Object value = getSystemParameter(key, appNumber, currentOrgId);
            // Any non-null value stops the walk; only null moves up to the parent.
            if (value != null) {
                return value;
            }
            // Org 0 is not loaded, so the walk ends there after its own lookup.
            DynamicObject org = currentOrgId == 0L ? null : BusinessDataServiceHelper.loadSingle(currentOrgId, BOS_ORG);
            DynamicObject parent = org == null ? null : org.getDynamicObject("parent");
            // An org with no parent ends the walk with null.
            orgPk = parent == null ? null : parent.getPkValue();
        }
        return null;
    }
}
