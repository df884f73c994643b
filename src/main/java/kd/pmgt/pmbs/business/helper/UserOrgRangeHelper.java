package kd.pmgt.pmbs.business.helper;

import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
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
        if (projectId == 0L) {
            return null;
        }
        DynamicObject project = QueryServiceHelper.queryOne("bd_project", "org", new QFilter[]{new QFilter("id", "=", projectId)});
        if (project == null || project.getLong("org") == 0L) {
            return null;
        }
        List<Long> orgIds = ProjectPermissionHelper.getAllSubOrgUnitsByPattern(null,
                Collections.singletonList(project.getLong("org")), "10");
        return new QFilter("org", "in", orgIds);
    }
}
