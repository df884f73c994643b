// Stand-in of the platform: user permissions. The orgs a user is granted per permission item are held by the
// stand-in's seeded context ("_permissions"); a super user is a bos_user marked "superuser".
package kd.bos.servicehelper.permission;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.permission.api.HasPermOrgResult;
import standin.Context;
import standin.Store;

public class PermissionServiceHelper {

    /** The orgs on which the user holds the permission item (the stand-in grants by item, whatever the app or form). */
    public static HasPermOrgResult getAllPermOrgs(long userId, String orgFuncType, String appId, String entityId, String permItemId) {
        return new HasPermOrgResult(Context.getPermOrgs(userId, permItemId));
    }

    public static boolean isSuperUser(long userId) {
        DynamicObject user = Store.find("bos_user", userId);
        return user != null && user.getBoolean("superuser");
    }
}
