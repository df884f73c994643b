// Stand-in of the platform: code rules, held in the store as bos_coderule records (bizobject = entity id, org;
// a rule without org serves every org).
package kd.bos.servicehelper.coderule;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import standin.Store;

public class CodeRuleServiceHelper {

    /** Whether a code rule numbers the entity's bills of the org. */
    public static boolean isExist(String entityId, DynamicObject dataEntity, String orgId) {
        QFilter filter = new QFilter("bizobject", "=", entityId)
                .and(new QFilter("org", "=", orgId).or(new QFilter("org", "is null", null)));
        return !Store.select("bos_coderule", new QFilter[]{filter}, null).isEmpty();
    }
}
