// Stand-in of the platform: a code rule (a bos_coderule record: bizobject, org, number as the prefix of its numbers).
package kd.bos.coderule.api;

import kd.bos.dataentity.entity.DynamicObject;

public class CodeRuleInfo {
    private final DynamicObject rule;

    public CodeRuleInfo(DynamicObject rule) {
        this.rule = rule;
    }

    public DynamicObject getRule() {
        return this.rule;
    }
}
