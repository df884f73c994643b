package kd.pmgt.pmct.common.enums;

/**
 * Type of a pay item (pmct_payitem.paymentitemtype): FIXED items are put on every new settlement bill.
 */
public enum PayItemTypeEnum {
    FIXED("FIXED");

    private final String value;

    PayItemTypeEnum(String value) {
        this.value = value;
    }

    /**
     * The value stored in paymentitemtype; the same text as the constant's name.
     */
    public String getValue() {
        return this.value;
    }
}
