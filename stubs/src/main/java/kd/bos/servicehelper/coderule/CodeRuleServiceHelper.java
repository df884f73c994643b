// Stand-in of the platform: code rules, held in the store as bos_coderule records (bizobject = entity id, org;
// a rule without org serves every org; its number prefixes the numbers it gives: <number>-<n>, n counting on from
// the highest number of the stored bills numbered so and from the numbers already given).
package kd.bos.servicehelper.coderule;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import standin.Store;

public class CodeRuleServiceHelper {
    /** The last number given by each rule, by its prefix. */
    private static final Map<String, Integer> GIVEN = new HashMap<>();

    /** Whether a code rule numbers the entity's bills of the org. */
    public static boolean isExist(String entityId, DynamicObject dataEntity, String orgId) {
        return getCodeRule(entityId, dataEntity, orgId) != null;
    }

    /** The code rule numbering the entity's bills of the org; null when none. */
    public static CodeRuleInfo getCodeRule(String entityId, DynamicObject dataEntity, String orgId) {
        QFilter filter = new QFilter("bizobject", "=", entityId)
                .and(new QFilter("org", "=", orgId).or(new QFilter("org", "=", 0L)));
        List<DynamicObject> rules = Store.select("bos_coderule", new QFilter[]{filter}, null);
        return rules.isEmpty() ? null : new CodeRuleInfo(rules.get(0));
    }

    /** The next number of the rule for the bill: never one given before, even to a bill not saved yet. */
    public static String getNumber(CodeRuleInfo codeRule, DynamicObject dataEntity) {
        String prefix = codeRule.getRule().getString("number") + "-";
        QFilter numbered = new QFilter("billno", "like", prefix + "%");
        int highest = GIVEN.getOrDefault(prefix, 0);
        for (DynamicObject bill : Store.select(codeRule.getRule().getString("bizobject"), new QFilter[]{numbered}, null)) {
            String number = bill.getString("billno").substring(prefix.length());
            highest = number.matches("\\d{1,9}") ? Math.max(highest, Integer.parseInt(number)) : highest;
        }
        int next = highest + 1;
        GIVEN.put(prefix, next);
        return prefix + next;
    }

    /** Forgets the numbers given (the store was emptied). */
    public static void reset() {
        GIVEN.clear();
    }
}
