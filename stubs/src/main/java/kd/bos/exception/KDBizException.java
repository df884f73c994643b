// Stand-in of the platform: a business rule refused what the user did; its message is shown as an error.
package kd.bos.exception;

public class KDBizException extends KDException {
    private static final long serialVersionUID = 1L;

    public KDBizException(String message) {
        super(message);
    }
}
