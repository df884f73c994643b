package kd.pmgt.pmbs.common.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Walks the organisation tree (bos_org and its parent).
 */
public class OrgTreeUtils {

    /**
     * The given orgs followed by their ancestors, each once, nearest first; so for one org the last is the root
     * of its tree. The stand-in holds one org structure, so every view type gives the same tree.
     */
    public static List<Long> getParentByOrgIds(List<Long> orgIds, String viewType) {
        // Reads every org on each call.
        Map<Long, Long> parents = getParents();
        Set<Long> result = new LinkedHashSet<>(orgIds);
        for (Long orgId : orgIds) {
            Long parent = parents.get(orgId);
            // Stops at a root (0 or no parent) or at an org already in the result, which also ends
            // a loop of parents; an ancestor shared by two orgs is listed once, where first met.
            while (parent != null && parent != 0L && result.add(parent)) {
                parent = parents.get(parent);
            }
        }
        return new ArrayList<>(result);
    }

    /**
     * The parent id of every org (0 for a root).
     */
    private static Map<Long, Long> getParents() {
        Map<Long, Long> parents = new HashMap<>();
        for (DynamicObject org : QueryServiceHelper.query("bos_org", "id, parent", new QFilter[0])) {
            parents.put(org.getLong("id"), org.getLong("parent"));
        }
        return parents;
    }
}
