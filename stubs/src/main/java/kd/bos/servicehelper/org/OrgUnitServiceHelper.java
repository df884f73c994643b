// Stand-in of the platform: the organisation structure, held in the store as bos_org records (parent, iscompany);
// the stand-in has one structure, whatever the view type asked for.
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import standin.Store;

public class OrgUnitServiceHelper {

    /** The company an org belongs to: the org itself or its nearest parent marked as a company; empty when none. */
    public static Map<String, Object> getCompanyByOrg(Long orgId, boolean includeParent, boolean onlyCompany) {
        Map<String, Object> company = new HashMap<>();
        DynamicObject org = Store.find("bos_org", orgId);
        while (org != null && !org.getBoolean("iscompany")) {
            org = org.getDynamicObject("parent");
        }
        if (org != null) {
            company.put("id", org.getPkValue());
            company.put("number", org.getString("number"));
            company.put("name", org.getString("name"));
        }
        return company;
    }

    /** The orgs below the given ones, at any depth (and the given ones themselves when includeSelf is set). */
    public static List<Long> getAllSubordinateOrgs(String viewType, List<Long> orgIds, boolean includeSelf) {
        List<Long> result = new ArrayList<>();
        for (DynamicObject org : Store.select("bos_org", null, null)) {
            DynamicObject above = includeSelf ? org : org.getDynamicObject("parent");
            while (above != null && !orgIds.contains((Long) above.getPkValue())) {
                above = above.getDynamicObject("parent");
            }
            if (above != null) {
                result.add((Long) org.getPkValue());
            }
        }
        return result;
    }
}
