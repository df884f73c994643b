package kd.pmgt.pmbs.common.enums.pmct;

/**
 * Kind of a listing row on a change bill (the agreement's subaddtype): an existing listing changed, an existing
 * listing with a new price, a new detail listing, or a new non-detail listing that sums its children.
 */
public enum ChangeTypeEnum {
    CHANGELISTING("0"),
    NEWPRICELISTING("1"),
    DETAILLISTING("2"),
    NOTDETAILLISTING("3");

    private final String value;

    ChangeTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return this.value;
    }
}
