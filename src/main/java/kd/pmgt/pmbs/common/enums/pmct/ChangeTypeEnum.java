package kd.pmgt.pmbs.common.enums.pmct;

/**
 * Kind of a listing row on a change bill (an agreement's subaddtype, a revision's subchangetype): an existing
 * listing's quantity or price changed, a new detail listing, a new non-detail listing that sums its children, or an
 * existing listing moved to a new tax rate.
 */
public enum ChangeTypeEnum {
    NUMBERCHANGE("0"),
    PRICECHANGE("1"),
    DETAILLISTING("2"),
    NOTDETAILLISTING("3"),
    /**
     * Code 4 has no counterpart in ContractListClaimTypeEnum, which stops at 3; codes 0 to 3 match
     * it.
     */
    TAXRATECHGANGE("4");

    private final String value;

    ChangeTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return this.value;
    }
}
