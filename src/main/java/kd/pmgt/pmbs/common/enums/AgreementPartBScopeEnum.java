package kd.pmgt.pmbs.common.enums;

/**
 * Party-B scope of a strategic agreement (pmct_strategicagreement.partbscope). The value is the combo code that
 * the outsourcing contract also reads: "B" is the suppliers listed in partbscopeentry.
 */
public enum AgreementPartBScopeEnum {
    /** The suppliers listed in partbscopeentry (row 0 the signed party B) may use the agreement. */
    SIGNBSCOPE("B");

    /**
     * The code "B" is not the constant's name, so look the constant up through getValue, not
     * valueOf.
     */
    private final String value;

    AgreementPartBScopeEnum(String value) {
        this.value = value;
    }

    /**
     * The stored combo code.
     */
    public String getValue() {
        return this.value;
    }
}
