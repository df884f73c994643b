package kd.pmgt.pmbs.common.enums;

/**
 * Completion status of a task (pmpt_task.completionstatus); the value is the combo code.
 */
public enum CompletionStatusEnum {
    ONTIMECOMPLETE("ONTIMECOMPLETE"),
    OVERDUECOMPLETE("OVERDUECOMPLETE");

    /**
     * Codes equal the constant names, so valueOf accepts a stored completionstatus.
     */
    private final String value;

    CompletionStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return this.value;
    }
}
