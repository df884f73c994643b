// Stand-in of the platform: the organisation structure, held in the store as bos_org records (parent, iscompany).
package kd.bos.servicehelper.org;

import java.util.HashMap;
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
}
