package kd.pmgt.pmbs.common.enums;

/**
 * Source of a contract pay item (pmbs_contractpayitem.source).
 */
public enum ContractPayItemSourceEnum {
    /**
     * The only source listed; its code equals the constant's name.
     */
    PAYPLAN("PAYPLAN");

    private final String value;

    ContractPayItemSourceEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return this.value;
    }
}
