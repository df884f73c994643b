package kd.pmgt.pmbs.common.enums;

/**
 * Source type of a project budget item (pmas_projectbudget.sourcetype); IN marks the income budget items.
 */
public enum BudgetSourceTypeEnum {
    /**
     * An income budget item.
     */
    IN("IN");

    /**
     * Compare sourcetype against getValue; here the code equals the constant's name.
     */
    private final String value;

    BudgetSourceTypeEnum(String value) {
        this.value = value;
    }

    /**
     * The sourcetype value stored on the budget item.
     */
    public String getValue() {
        return this.value;
    }
}
