package kd.pmgt.pmbs.common.enums;

/**
 * Yes/no flag as the database stores a boolean field ("1"/"0"), for filters on such fields.
 */
public enum DefaultEnum {
    /**
     * Text codes "0" and "1", not the constant names; match them through getValue.
     */
    NO("0"),
    YES("1");

    private final String value;

    DefaultEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return this.value;
    }
}
