// Stand-in of the platform: a holder a call fills with a value.
package kd.bos.dataentity;

public class RefObject<T> {
    private T value;

    public T getValue() {
        return this.value;
    }

    public void setValue(T value) {
        this.value = value;
    }
}
