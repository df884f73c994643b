// Stand-in of the platform: a user's options of a list (such as merging rows of one bill).
package kd.bos.entity.list.option;

import java.util.LinkedHashMap;
import java.util.Map;

public class ListUserOption {
    private final Map<String, Object> options;

    public ListUserOption(Map<String, Object> options) {
        this.options = options == null ? new LinkedHashMap<>() : new LinkedHashMap<>(options);
    }

    public boolean isMergeRow() {
        return !Boolean.FALSE.equals(this.options.get("mergeRow"));
    }

    public void setMergeRow(boolean mergeRow) {
        this.options.put("mergeRow", mergeRow);
    }
}
