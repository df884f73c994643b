// Stand-in of the platform: the online office editor's answer: whether the open document was changed since it was opened or saved.
package kd.bos.form.control.events.webOffice.event;

import java.util.EventObject;

public class WebOfficeDocChangeEvent extends EventObject {
    private static final long serialVersionUID = 1L;

    private final boolean changed;

    public WebOfficeDocChangeEvent(Object source, boolean changed) {
        super(source);
        this.changed = changed;
    }

    public boolean isChanged() {
        return this.changed;
    }
}
