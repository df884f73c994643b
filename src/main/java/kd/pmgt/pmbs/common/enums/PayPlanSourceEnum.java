package kd.pmgt.pmbs.common.enums;

/**
 * Source bill type of a contract collect item (pmbs_contractcollectitem.sourcebilltype).
 */
public enum PayPlanSourceEnum {
    PERFORM("PERFORM");

    private final String value;

    PayPlanSourceEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return this.value;
    }
}
