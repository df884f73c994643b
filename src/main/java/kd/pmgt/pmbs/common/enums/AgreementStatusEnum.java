package kd.pmgt.pmbs.common.enums;

/**
 * State of a strategic agreement (pmct_strategicagreement.agreementstate); the value is the combo code, the
 * constant's name.
 */
public enum AgreementStatusEnum {
    EFFECTING("EFFECTING"),
    /** Being drawn up: not submitted yet. */
    DRAFT("DRAFT"),
    /** Audited, waiting to be signed with party B. */
    APPROVAL("APPROVAL"),
    /** Waiting for its audit. */
    PENDING("PENDING"),
    /** Signed, its validity period not begun yet. */
    UNEFFECT("UNEFFECT"),
    /** Voided by a cancel bill or the invalid operation. */
    CANCEL("CANCEL"),
    /** Past its validity period. */
    EXPIRE("EXPIRE"),
    /** Suspended. */
    SUSPEND("SUSPEND");

    /**
     * Codes equal the constant names, so valueOf of a stored agreementstate gives the constant; an
     * unknown code throws IllegalArgumentException.
     */
    private final String value;

    AgreementStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return this.value;
    }
}
