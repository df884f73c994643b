// Stand-in of the platform: the values chosen in a list's filter panel, by field; the stand-in lists open with none
// chosen.
package kd.bos.list;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ControlFilters {
    private final Map<String, List<Object>> filters = new LinkedHashMap<>();

    /** The values chosen for the field; empty when none. */
    public List<Object> getFilter(String fieldName) {
        return this.filters.computeIfAbsent(fieldName, key -> new ArrayList<>());
    }
}
