// Stand-in of the platform: the answer to a message box, with its number.
package kd.bos.form;

public enum MessageBoxResult {
    Yes(1), No(2), Cancel(3), OK(4);

    private final int value;

    MessageBoxResult(int value) {
        this.value = value;
    }

    public int getValue() {
        return this.value;
    }
}
