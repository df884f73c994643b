package kd.pmgt.pmbs.common.enums;

/**
 * State of a strategic agreement (pmct_strategicagreement.agreementstate).
 */
public enum AgreementStatusEnum {
    EFFECTING("EFFECTING");

    private final String value;

    AgreementStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return this.value;
    }
}
