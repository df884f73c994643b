// Stand-in of the platform: an attachment panel; it shows the attachments bound to it.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AttachmentPanel extends Control {
    private List<Map<String, Object>> attachments = new ArrayList<>();

    public void bindData(List<Map<String, Object>> attachments) {
        this.attachments = new ArrayList<>(attachments);
    }

    public List<Map<String, Object>> getAttachmentData() {
        return this.attachments;
    }
}
