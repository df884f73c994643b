package kd.pmgt.pmbs.common.enums;

/**
 * Scope a strategic agreement applies to (pmct_strategicagreement.adaptescope): the whole organisation, or the
 * orgs and projects listed on the agreement.
 */
public enum AgreementAdapteScopeEnum {
    /**
     * The agreement applies to the whole organisation; the code equals the constant's name.
     */
    WHOLE("WHOLE"),
    /** Only the orgs of orgscopeentry and the projects listed under them. */
    SPECIFY("SPECIFY");

    private final String value;

    AgreementAdapteScopeEnum(String value) {
        this.value = value;
    }

    /**
     * The stored combo code; it equals the constant's name, so valueOf of a stored code finds the
     * constant.
     */
    public String getValue() {
        return this.value;
    }
}
