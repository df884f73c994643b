package kd.pmgt.pmbs.common.enums;

/**
 * Keys of the standard bill operations.
 */
public enum OperationEnum {
    /**
     * Saves the bill.
     */
    SAVE("save"),
    /**
     * Submits the bill.
     */
    SUBMIT("submit");

    /**
     * Lower-case keys are not the constant names, so valueOf of an operation key throws.
     */
    private final String value;

    OperationEnum(String value) {
        this.value = value;
    }

    /**
     * The operation key.
     */
    public String getValue() {
        return this.value;
    }
}
