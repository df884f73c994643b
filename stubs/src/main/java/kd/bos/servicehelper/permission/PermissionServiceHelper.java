// Stand-in of the platform: the orgs a user is granted per permission item, held by the stand-in's seeded context
// ("_permissions").
package kd.bos.servicehelper.permission;

import java.util.List;

import standin.Context;

public class PermissionServiceHelper {

    /** The ids of the orgs on which the user holds the permission item; empty when none. */
    public static List<Long> getPermOrgs(long userId, String permItemId) {
        return Context.getPermOrgs(userId, permItemId);
    }
}
