// Stand-in of the platform: the session's open pages, so code without a view reaches an open form by its page id.
package kd.bos.mvc;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import kd.bos.form.IFormView;

public class SessionManager {
    private static final SessionManager CURRENT = new SessionManager();
    /** Open views by page id; weakly held, so forms a test or run left open do not pile up. */
    private final Map<String, WeakReference<IFormView>> views = new HashMap<>();

    public static SessionManager getCurrent() {
        return CURRENT;
    }

    /** The open form of that page id; null when none is open under it. */
    public synchronized IFormView getView(String pageId) {
        WeakReference<IFormView> view = pageId == null ? null : this.views.get(pageId);
        return view == null ? null : view.get();
    }

    /** Keeps a view opened (by the stand-in form runtime). */
    public synchronized void put(IFormView view) {
        this.views.values().removeIf(held -> held.get() == null);
        this.views.put(view.getPageId(), new WeakReference<>(view));
    }

    /** Forgets a closed view. */
    public synchronized void remove(String pageId) {
        this.views.remove(pageId);
    }
}
