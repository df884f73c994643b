package kd.pmgt.pmbs.common.enums;

/**
 * Project status: the value is the number of its bd_projectstatus record, the id that record's id. The records
 * are fixed: 1001 "01" business close, 1002 "02" financial close, 1003 "03" suspended, 1004 "04" quit.
 */
public enum ProjectStatusEnum {
    BUSSINESS_CLOSE("01", "1001"),
    FINANCIAL_CLOSE("02", "1002"),
    SUSPEND("03", "1003"),
    QUIT("04", "1004");

    private final String value;
    private final String id;

    ProjectStatusEnum(String value, String id) {
        this.value = value;
        this.id = id;
    }

    public String getValue() {
        return this.value;
    }

    /**
     * Match a status reference by getId (the record pk) and a number field by getValue; the two
     * differ.
     */
    public String getId() {
        return this.id;
    }
}
