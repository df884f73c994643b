// Stand-in of the platform: the org service, over the one org structure the store holds.
package kd.bos.servicehelper.org;

import java.util.List;

public class OrgServiceHelper {

    /** The orgs below the given one, at any depth (and the org itself when includeSelf is set). */
    public static List<Long> getAllSubordinateOrgs(long orgId, boolean includeSelf) {
        return OrgUnitServiceHelper.getAllSubordinateOrgs(null, List.of(orgId), includeSelf);
    }
}
