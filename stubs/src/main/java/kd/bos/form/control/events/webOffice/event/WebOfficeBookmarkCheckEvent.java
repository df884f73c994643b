// Stand-in of the platform: an answer of the online office editor that the stand-in editor never sends.
package kd.bos.form.control.events.webOffice.event;

import java.util.EventObject;

public class WebOfficeBookmarkCheckEvent extends EventObject {
    private static final long serialVersionUID = 1L;

    public WebOfficeBookmarkCheckEvent(Object source) {
        super(source);
    }
}
