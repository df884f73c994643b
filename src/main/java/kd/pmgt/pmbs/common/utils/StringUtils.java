package kd.pmgt.pmbs.common.utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Text helpers.
 */
public class StringUtils {

    /**
     * The ids given as text as Long values, for an "in" or "not in" filter; blank entries are skipped.
     */
    public static Long[] stringArrToLongArr(String[] values) {
        List<Long> ids = new ArrayList<>();
        if (values != null) {
            for (String value : values) {
                if (value != null && !value.trim().isEmpty()) {
                    // Entries are trimmed; a non-numeric one throws NumberFormatException.
                    // Example: {" 7", "", null} gives [7].
                    ids.add(Long.valueOf(value.trim()));
                }
            }
        }
        return ids.toArray(new Long[0]);
    }
}
