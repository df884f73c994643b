package kd.pmgt.pmbs.common.enums;

/**
 * Contract status; the value is the number of its pmct_contractstatus record.
 */
public enum ContractStatusEnum {
    /**
     * Values are pmct_contractstatus numbers, not constant names, so match them through getValue.
     */
    INDRAFT("01"),
    INAUDIT("02"),
    APPROVED("03"),
    RUNNING("04"),
    CLOSED("05");

    private final String value;

    ContractStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return this.value;
    }
}
