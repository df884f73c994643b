// Stand-in of the platform: the data status of a record; its text is the status code.
package kd.bos.org.model;

public enum StatusEnum {
    TempSave("A"),
    Submit("B"),
    Checked("C");

    private final String value;

    StatusEnum(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return this.value;
    }
}
