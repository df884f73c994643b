package kd.pmgt.pmct.common.enums;

/**
 * Source bill of a settlement pay item detail row (referbilltype): a claim bill or a performance record.
 */
public enum ReferBillTypeEnum {
    CLAIM("CLAIM"),
    PERFORM("PERFORM");

    private final String value;

    ReferBillTypeEnum(String value) {
        this.value = value;
    }

    /**
     * The value stored in referbilltype; the same text as the constant's name.
     */
    public String getValue() {
        return this.value;
    }
}
