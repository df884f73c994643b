// Stand-in of the platform: null-safe object helpers.
package kd.bos.dataentity.utils;

public class ObjectUtils {

    /** The text of the value; "null" for null. */
    public static String nullSafeToString(Object value) {
        return String.valueOf(value);
    }
}
