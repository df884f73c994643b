package kd.pmgt.pmbs.common.enums;

/**
 * Where a strategic agreement bill comes from (pmct_strategicagreement.agreementbillfrom): the combo code, the
 * constant's name. The name keeps the product's spelling.
 */
public enum AgreementSrouceEnum {
    /** Entered as a new agreement. */
    NORMAL("NORMAL"),
    /** A change of an audited agreement: a later version with the same bill number. */
    CHANGED("CHANGED"),
    /** The cancellation (voiding) of an audited agreement. */
    CANCEL("CANCEL"),
    /** The suspension of an agreement. */
    SUSPEND("SUSPEND");

    /**
     * Each code equals its constant's name, so valueOf of a stored agreementbillfrom gives the
     * constant; renaming a constant would break that.
     */
    private final String value;

    AgreementSrouceEnum(String value) {
        this.value = value;
    }

    /**
     * The stored combo code.
     */
    public String getValue() {
        return this.value;
    }
}
