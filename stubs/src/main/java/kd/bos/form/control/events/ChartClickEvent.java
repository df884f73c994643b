// Stand-in of the platform: a chart's slice or bar was clicked; its name is the item's (or category's) name.
package kd.bos.form.control.events;

import java.util.EventObject;

public class ChartClickEvent extends EventObject {
    private static final long serialVersionUID = 1L;

    private final String name;

    public ChartClickEvent(Object source, String name) {
        super(source);
        this.name = name;
    }

    public String getName() {
        return this.name;
    }
}
