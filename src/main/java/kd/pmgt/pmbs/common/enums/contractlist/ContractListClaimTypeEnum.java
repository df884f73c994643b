package kd.pmgt.pmbs.common.enums.contractlist;

/**
 * Kind of a listing row a bill adds to a contract's listing: a new detail listing or a new non-detail listing.
 */
public enum ContractListClaimTypeEnum {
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
