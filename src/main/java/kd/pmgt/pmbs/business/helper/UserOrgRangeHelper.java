package kd.pmgt.pmbs.business.helper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.pmgt.pmbs.common.utils.ProjectPermissionHelper;

/**
 * The range of users (bos_user) offered when picking a person on a project's bill.
 */
public class UserOrgRangeHelper {

    /**
     * A filter on bos_user keeping the users of the project's org and of its descendants; null (no limit)
     * without a project or when the project has no org.
     */
    public static QFilter loadUserOrgRanges(long userId, long projectId) {
        // A zero id means no project. The null result tells the caller to add no limit on users.
        if (projectId == 0L) {
            return null;
        }
        DynamicObject project = QueryServiceHelper.queryOne("bd_project", "org", new QFilter[]{new QFilter("id", "=", projectId)});
        // A project with no org is also treated as no limit, rather than as a filter that matches
        // nobody.
        if (project == null || project.getLong("org") == 0L) {
            return null;
        }
        List<Long> orgIds = ProjectPermissionHelper.getAllSubOrgUnitsByPattern(null,
                Collections.singletonList(project.getLong("org")), "10");
        // The filter is on an entry field, so it keeps a user with any one post in these orgs.
        return new QFilter("entryentity.dpt", "in", orgIds);
    }

    /**
     * The user's org range: the departments of the user's posts (bos_user.entryentity.dpt) and all their
     * descendants, each once, in that order; empty for an unknown user or one without a department.
     */
    public static List<Long> getUserOrgRanges(long userId) {
        DynamicObject user = BusinessDataServiceHelper.loadSingle(userId, "bos_user");
        if (user == null) {
            return new ArrayList<>();
        }
        List<Long> deptIds = new ArrayList<>();
        DynamicObjectCollection posts = user.getDynamicObjectCollection("entryentity");
        // A user with no posts collection gives an empty range.
        for (int i = 0; posts != null && i < posts.size(); i++) {
            DynamicObject dpt = posts.get(i).getDynamicObject("dpt");
            long deptId = dpt == null ? 0L : dpt.getLong("id");
            // Posts without a department are skipped, and a department held by several posts is
            // kept once, in first-seen order.
            if (deptId != 0L && !deptIds.contains(deptId)) {
                deptIds.add(deptId);
            }
        }
        // The sub-org lookup is never called with an empty list.
        if (deptIds.isEmpty()) {
            return deptIds;
        }
        return ProjectPermissionHelper.getAllSubOrgUnitsByPattern(null, deptIds, "10");
    }
}
