package kd.pmgt.pmbs.business.helper;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import kd.bos.form.IFormView;
import kd.bos.servicehelper.AttachmentServiceHelper;

/**
 * Helpers of the attachments shown on the contract forms.
 */
public class FileAttachmentHelper {

    /**
     * Copies the attachments of one record's attachment panel to another record's panel (the view is the form
     * showing the target).
     */
    public static void copyFileFromAToB(String srcFormId, Object srcBillId, String srcPanel, String destFormId,
            Object destBillId, String destPanel, IFormView view) {
        List<Map<String, Object>> attachments = AttachmentServiceHelper.getAttachments(srcFormId, srcBillId, srcPanel);
        if (!attachments.isEmpty()) {
            AttachmentServiceHelper.upload(destFormId, destBillId, destPanel, attachments);
        }
    }

    /**
     * Puts into each attachment its download address ("url"), relative to the server and built from its file
     * path; attachments without a path get none.
     */
    public static void setAttachmentUrl(List<Map<String, Object>> attachments) {
        for (Map<String, Object> attachment : attachments) {
            Object path = attachment.get("path");
            if (path != null) {
                attachment.put("url", "attachment/download.do?path=" + URLEncoder.encode(path.toString(), StandardCharsets.UTF_8));
            }
        }
    }
}
