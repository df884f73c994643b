package kd.pmgt.pmbs.common.enums;

/**
 * Completion state of the node-setting task of a plan row (taskcompletestate); the value is the combo code.
 */
public enum TaskCompleteStateEnum {
    COMPLETE("COMPLETE"),
    INCOMPLETE("INCOMPLETE");

    /**
     * Codes equal the constant names, so valueOf accepts a stored taskcompletestate.
     */
    private final String value;

    TaskCompleteStateEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return this.value;
    }
}
