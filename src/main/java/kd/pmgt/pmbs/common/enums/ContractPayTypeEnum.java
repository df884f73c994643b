package kd.pmgt.pmbs.common.enums;

/**
 * Pay type of a contract payment (the paymenttype combo of a payment application row).
 */
public enum ContractPayTypeEnum {
    /**
     * A prepayment: paid ahead of settlement, later deducted from the other payments of the contract.
     */
    PREPAYMENT("prepayment");

    /**
     * The lower-case "prepayment" is not the constant's name, so compare against getValue; valueOf
     * of the stored code throws.
     */
    private final String value;

    ContractPayTypeEnum(String value) {
        this.value = value;
    }

    /**
     * The combo value stored on the row.
     */
    public String getValue() {
        return this.value;
    }
}
