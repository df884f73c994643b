// Stand-in of the platform: an attachment panel; it shows the attachments bound to it and tells its upload
// listeners of uploaded files.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.events.UploadListener;

public class AttachmentPanel extends Control {
    private List<Map<String, Object>> attachments = new ArrayList<>();
    private final List<UploadListener> uploadListeners = new ArrayList<>();

    public void addUploadListener(UploadListener listener) {
        this.uploadListeners.add(listener);
    }

    public List<UploadListener> getUploadListeners() {
        return this.uploadListeners;
    }

    public void bindData(List<Map<String, Object>> attachments) {
        this.attachments = new ArrayList<>(attachments);
    }

    public List<Map<String, Object>> getAttachmentData() {
        return this.attachments;
    }
}
