package kd.pmgt.pmbs.business.helper.project;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Project F7 filters: the projects a user may pick.
 */
public class ProjectF7FilterHelper {

    /**
     * The ids of the projects (bd_project) whose org is one of the given orgs; empty when no org is given.
     */
    public static Set<Long> loadHasPermProjectList(IFormView view, List<Long> orgIds) {
        // A LinkedHashSet drops duplicate ids and keeps the order the query returns.
        Set<Long> projectIds = new LinkedHashSet<>();
        // Returning early skips the query that an empty "in" list would need.
        if (orgIds == null || orgIds.isEmpty()) {
            return projectIds;
        }
        for (DynamicObject project : QueryServiceHelper.query("bd_project", "id",
                new QFilter[]{new QFilter("org", "in", orgIds)})) {
            projectIds.add(project.getLong("id"));
        }
        return projectIds;
    }

    /**
     * Limits a project (bd_project) F7 to the projects whose org is one of the given orgs (the projects of
     * loadHasPermProjectList): adds an "id in" filter to the list's filters; it matches nothing when no org is given.
     */
    public static void setProjectF7QFilter(IFormView view, ListShowParameter param, List<Long> orgIds) {
        Set<Long> projectIds = loadHasPermProjectList(view, orgIds);
        // The filter is added even for an empty set, so the F7 shows no project at all instead of
        // every project. It is added to the existing filters, so calling this again stacks another
        // filter.
        param.getListFilterParameter().getQFilters().add(new QFilter("id", "in", projectIds));
    }
}
