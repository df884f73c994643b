package kd.pmgt.pmbs.common.utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * Organisations a user may work on, by permission item and organisation pattern.
 */
public class ProjectPermissionHelper {

    /**
     * The orgs (of the org function) on which the user holds the permission item of the app's entity.
     */
    public static List<Long> getAllPermOrgsByPermItem(String orgFuncId, String userId, String appId, String entityId,
            String permItemId) {
        // userId must be numeric text; a blank or non-numeric id throws NumberFormatException.
        return PermissionServiceHelper.getAllPermOrgs(Long.parseLong(userId), orgFuncId, appId, entityId, permItemId).getHasPermOrgs();
    }

    /**
     * The org pattern set for the org by the parameter of that key (app pmbs); null when none is set.
     */
    public static String getPatternIdByParam(long orgId, String paramKey) {
        Object pattern = SystemParamHelper.getSystemParameter(paramKey, "pmbs", orgId);
        // Any stored value is returned as its text.
        return pattern == null ? null : pattern.toString();
    }

    /**
     * The given orgs and all their descendants, keeping those whose org pattern is the given one (all of them
     * when the pattern is blank). The stand-in holds one org structure, so every view type gives the same tree.
     */
    public static List<Long> getAllSubOrgUnitsByPattern(String pattern, List<Long> orgIds, String viewType) {
        Map<Long, String> patterns = new HashMap<>();
        Map<Long, List<Long>> children = new HashMap<>();
        // Reads every org on each call and groups them under their parent id, 0 for roots.
        for (DynamicObject org : QueryServiceHelper.query("bos_org", "id, parent, orgpattern", new QFilter[0])) {
            patterns.put(org.getLong("id"), org.getString("orgpattern"));
            children.computeIfAbsent(org.getLong("parent"), parent -> new ArrayList<>()).add(org.getLong("id"));
        }
        // Given orgs first, then descendants level by level, each once even if the parents loop.
        Set<Long> units = new LinkedHashSet<>(orgIds);
        List<Long> pending = new ArrayList<>(orgIds);
        while (!pending.isEmpty()) {
            // remove(0) takes the oldest pending org, so the walk goes level by level.
            for (Long child : children.getOrDefault(pending.remove(0), Collections.emptyList())) {
                if (units.add(child)) {
                    pending.add(child);
                }
            }
        }
        List<Long> result = new ArrayList<>();
        for (Long unit : units) {
            // Given orgs are filtered by pattern too, so one of another pattern is dropped.
            if (StringUtils.isBlank(pattern) || pattern.equals(patterns.get(unit))) {
                result.add(unit);
            }
        }
        return result;
    }

    /**
     * Filter "id in" the contracts (pmct_contract) the current user may use: those whose org is one of the given
     * orgs on which the user holds the permission item of the entity, or (with includeSubOrgs) a subordinate of
     * such an org; only the project's contracts when a project (pk or DynamicObject) is given.
     */
    public static QFilter getPermContractFilter(List<Long> orgIds, boolean includeSubOrgs, Object project,
            String entityId, String permItem) {
        Set<Long> contractIds = new LinkedHashSet<>();
        List<Long> permOrgIds = getAllPermOrgsByPermItem("15", String.valueOf(RequestContext.get().getCurrUserId()),
                "pmct", entityId, permItem);
        List<Long> orgs = new ArrayList<>();
        if (orgIds != null) {
            for (Long orgId : orgIds) {
                // Keeps only given orgs the user holds the item on, each once, in the given order;
                // a null permission list keeps none.
                if (permOrgIds != null && permOrgIds.contains(orgId) && !orgs.contains(orgId)) {
                    orgs.add(orgId);
                }
            }
        }
        if (includeSubOrgs && !orgs.isEmpty()) {
            // A blank pattern keeps every subordinate, whatever its own pattern.
            orgs = getAllSubOrgUnitsByPattern(null, orgs, "15");
        }
        if (!orgs.isEmpty()) {
            QFilter filter = new QFilter("org", "in", orgs);
            if (project != null) {
                // A DynamicObject project is reduced to its pk; anything else is taken as the pk
                // itself.
                Object projectPk = project instanceof DynamicObject ? ((DynamicObject) project).getPkValue() : project;
                filter.and(new QFilter("project", "=", projectPk));
            }
            for (DynamicObject contract : QueryServiceHelper.query("pmct_contract", "id", filter.toArray())) {
                contractIds.add(contract.getLong("id"));
            }
        }
        // The ids are fixed here, so the filter carries no org condition; with no matching org or
        // contract the id set is empty.
        return new QFilter("id", "in", contractIds);
    }
}
