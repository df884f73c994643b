// Stand-in of the platform: the online office editor's answer: the bookmarks of the open document.
package kd.bos.form.control.events.webOffice.event;

import java.util.EventObject;
import java.util.List;

public class WebOfficeBookmarkEvent extends EventObject {
    private static final long serialVersionUID = 1L;

    private final List<String> bookmarks;

    public WebOfficeBookmarkEvent(Object source, List<String> bookmarks) {
        super(source);
        this.bookmarks = bookmarks;
    }

    public List<String> getBookmarks() {
        return this.bookmarks;
    }
}
