// Stand-in of the platform: a split container; it keeps whether each side's panel is collapsed.
package kd.bos.form.control;

import java.util.EnumMap;
import java.util.Map;

public class SplitContainer extends Control {
    private final Map<SplitDirection, Boolean> collapsed = new EnumMap<>(SplitDirection.class);

    public void changeFlexStatus(SplitDirection direction, boolean collapse) {
        this.collapsed.put(direction, collapse);
    }

    /** Whether that side was last collapsed; null when never set. */
    public Boolean isCollapsed(SplitDirection direction) {
        return this.collapsed.get(direction);
    }
}
