package kd.pmgt.pmbs.common.enums;

/**
 * Status of an outgoing invoice (pmct_outinvoice.invoicestatus, as the invoice service reports it); CANCEL_6 is the
 * voided one.
 */
public enum OutInvoiceStatusEnum {
    /**
     * Only the voided code is listed; compare the stored status with getValue.
     */
    CANCEL_6("6");

    private final String value;

    OutInvoiceStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return this.value;
    }
}
