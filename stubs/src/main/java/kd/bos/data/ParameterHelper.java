// Stand-in of the platform: saved user parameters; no user has saved list options here, so the defaults given are
// returned.
package kd.bos.data;

import java.util.LinkedHashMap;
import java.util.Map;

public class ParameterHelper {

    public static Map<String, Object> getListOptions(long userId, String formId, Map<String, Object> defaults, Object unused) {
        return defaults == null ? new LinkedHashMap<>() : new LinkedHashMap<>(defaults);
    }
}
