package kd.pmgt.pmbs.common.enums;

/**
 * Scope a strategic agreement applies to (pmct_strategicagreement.adaptescope): the whole organisation.
 */
public enum AgreementAdapteScopeEnum {
    WHOLE("WHOLE");

    private final String value;

    AgreementAdapteScopeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return this.value;
    }
}
