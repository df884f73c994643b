package kd.pmgt.pmbs.common.enums;

/**
 * Source of the node setting of a plan row; the value is the id of the entity the node setting is loaded from.
 */
public enum NodeSettingSourceEnum {
    /**
     * The value is an entity id to load the node setting from, not a combo code.
     */
    PMBS_TASK("pmpt_task");

    private final String value;

    NodeSettingSourceEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return this.value;
    }
}
