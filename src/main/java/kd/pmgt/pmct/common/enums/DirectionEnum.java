package kd.pmgt.pmct.common.enums;

/**
 * Direction of a contract pay item (pmct_payitem.direction): adds to, deducts from, or does not count in the
 * settled amount.
 */
public enum DirectionEnum {
    ADD("ADD"),
    SUB("SUB"),
    NON("NON");

    private final String value;

    DirectionEnum(String value) {
        this.value = value;
    }

    /**
     * The value stored in direction; the same text as the constant's name.
     */
    public String getValue() {
        return this.value;
    }
}
