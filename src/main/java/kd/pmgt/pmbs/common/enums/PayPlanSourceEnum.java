package kd.pmgt.pmbs.common.enums;

/**
 * Source bill type of a contract collect item (pmbs_contractcollectitem.sourcebilltype), and the change type a plan
 * change compares against.
 */
public enum PayPlanSourceEnum {
    /**
     * Codes equal the constant names, so valueOf of a stored sourcebilltype gives the constant.
     */
    PERFORM("PERFORM"),
    ADDITION("ADDITION"),
    CLAIM("CLAIM"),
    MODIFY("MODIFY"),
    REVISE("REVISE");

    private final String value;

    PayPlanSourceEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return this.value;
    }
}
