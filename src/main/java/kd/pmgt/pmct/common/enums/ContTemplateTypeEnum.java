package kd.pmgt.pmct.common.enums;

/**
 * Kind of a contract body template (pmct_conttemplate.conttemplatetype): the bill whose body it shapes.
 */
public enum ContTemplateTypeEnum {
    /**
     * ContractOfficeUtil.getBillFormId maps each constant to a bill form; a constant added here
     * without a form there maps to null.
     */
    OUT("OUT"),
    IN("IN"),
    STRATEGICAGREEMENT("STRATEGICAGREEMENT"),
    OUTADDAGREEMENT("OUTADDAGREEMENT"),
    INADDAGREEMENT("INADDAGREEMENT");

    private final String value;

    ContTemplateTypeEnum(String value) {
        this.value = value;
    }

    /**
     * The stored combo value, the same as the constant's name.
     */
    public String getValue() {
        return this.value;
    }
}
