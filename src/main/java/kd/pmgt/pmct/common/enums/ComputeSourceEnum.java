package kd.pmgt.pmct.common.enums;

/**
 * Where a pay item takes its amounts from (pmct_payitem.computesource): CLAIM items take them from the audited claim
 * bill of the contract and period.
 */
public enum ComputeSourceEnum {
    CLAIM("CLAIM");

    private final String value;

    ComputeSourceEnum(String value) {
        this.value = value;
    }

    /**
     * The value stored in computesource; the same text as the constant's name.
     */
    public String getValue() {
        return this.value;
    }
}
