// Stand-in of the platform: users' departments and main org, read from bos_user (org; posts in entryentity.dpt).
package kd.bos.servicehelper.user;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import standin.Store;

public class UserServiceHelper {

    /** The departments of the user's posts. */
    public static List<Long> getUserDepartment(long userId, boolean includeSub) {
        List<Long> departments = new ArrayList<>();
        DynamicObject user = Store.find("bos_user", userId);
        if (user != null) {
            user.getDynamicObjectCollection("entryentity").forEach(post -> departments.add(post.getLong("dpt")));
        }
        return departments;
    }

    /** The user's main org: its org, else the department of its first post; 0 when it has neither. */
    public static long getUserMainOrgId(long userId) {
        DynamicObject user = Store.find("bos_user", userId);
        if (user == null) {
            return 0L;
        }
        if (user.getDynamicObject("org") != null) {
            return user.getLong("org_id");
        }
        List<Long> departments = getUserDepartment(userId, false);
        return departments.isEmpty() ? 0L : departments.get(0);
    }
}
