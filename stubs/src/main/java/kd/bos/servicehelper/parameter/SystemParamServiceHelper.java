// Stand-in of the platform: app parameters of an org, held by the stand-in's seeded context ("_parameters").
package kd.bos.servicehelper.parameter;

import standin.Context;

public class SystemParamServiceHelper {

    /** The value of the parameter of the app for the org, or null when none is set. */
    public static Object loadAppParameter(String appNumber, long orgId, String key) {
        return Context.getParameter(appNumber, orgId, key);
    }
}
