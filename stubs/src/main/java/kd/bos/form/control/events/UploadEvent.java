// Stand-in of the platform: files were uploaded; each URL entry is a map holding the file's "url" and "name".
package kd.bos.form.control.events;

import java.util.EventObject;

public class UploadEvent extends EventObject {
    private static final long serialVersionUID = 1L;

    private final Object[] urls;
    private final String callbackKey;

    public UploadEvent(Object source, Object[] urls) {
        this(source, urls, null);
    }

    public UploadEvent(Object source, Object[] urls, String callbackKey) {
        super(source);
        this.urls = urls;
        this.callbackKey = callbackKey;
    }

    /** The key of the control the files went to (or came from). */
    public String getCallbackKey() {
        return this.callbackKey;
    }

    public Object[] getUrls() {
        return this.urls;
    }
}
