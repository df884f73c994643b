/*
 * Maps the three bill states to the one-letter billstatus codes stored on each bill.
 */
package kd.pmgt.pmbs.common.enums;

/**
 * Bill status (billstatus): saved, submitted, audited.
 */
public enum StatusEnum {
    TEMPSAVE("A"),
    UNCHECKED("B"),
    CHECKED("C");

    private final String value;

    StatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return this.value;
    }
}
