package kd.pmgt.pmbs.common.enums.pmct;

/**
 * What a contract's tax-rate change is measured against (the contract's changestandard): the amounts already
 * settled, applied for or invoiced.
 */
public enum ContractChangeStandardEnum {
    /**
     * Digit codes stored in changestandard; look constants up through getValue, since valueOf
     * takes names.
     */
    CONTRACTSETTLE("0"),
    CONTRACTAPPLY("1"),
    CONTRACTINVOICE("2");

    private final String value;

    ContractChangeStandardEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return this.value;
    }
}
