package kd.pmgt.pmbs.common.enums.contractlist;

/**
 * Kind of a listing row on a claim or addition bill: a quantity change ("0") or a price change ("1") of an existing
 * listing of the contract, or a new detail listing ("2") or a new non-detail listing ("3") added to it.
 */
public enum ContractListClaimTypeEnum {
    /**
     * Digit codes, not names; they line up with ChangeTypeEnum's first four codes, 0 to 3, and
     * their meanings.
     */
    COUNT_CHANGE("0"),
    PRICE_CHANGE("1"),
    NEW_DETAIL_LIST("2"),
    NEW_NON_DETAIL_LIST("3");

    private final String value;

    ContractListClaimTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return this.value;
    }
}
