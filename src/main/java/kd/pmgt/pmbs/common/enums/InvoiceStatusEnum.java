package kd.pmgt.pmbs.common.enums;

/**
 * Status of an incoming invoice (pmct_ininvoice.invoicestatus); CANCEL_2 is the cancelled one.
 */
public enum InvoiceStatusEnum {
    /**
     * Only the cancelled code is listed; other invoice statuses have no constant.
     */
    CANCEL_2("2");

    private final String value;

    InvoiceStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return this.value;
    }
}
