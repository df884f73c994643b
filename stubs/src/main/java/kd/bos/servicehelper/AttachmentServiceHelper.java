// Stand-in of the platform: the attachments of a record's attachment panel, held in the store as bos_attachment
// records (fbilltype = the form, finterid = the record's pk, fattachmentpanel, fattachmentname, ffileid = the path).
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import standin.Store;

public class AttachmentServiceHelper {

    /** Adds the attachments (name, path) to the record's attachment panel. */
    public static void upload(String formId, Object pkId, String attachKey, List<Map<String, Object>> attachments) {
        for (Map<String, Object> attachment : attachments) {
            DynamicObject record = new DynamicObject(EntityMetadataCache.getDataEntityType("bos_attachment"));
            record.set("fbilltype", formId);
            record.set("finterid", String.valueOf(pkId));
            record.set("fattachmentpanel", attachKey);
            record.set("fattachmentname", attachment.get("name"));
            record.set("ffileid", attachment.get("path"));
            Store.save(record);
        }
    }

    public static List<Map<String, Object>> getAttachments(String formId, Object pkId, String attachKey) {
        QFilter filter = new QFilter("fbilltype", "=", formId).and("finterid", "=", String.valueOf(pkId))
                .and("fattachmentpanel", "=", attachKey);
        List<Map<String, Object>> attachments = new ArrayList<>();
        for (DynamicObject record : Store.select("bos_attachment", new QFilter[]{filter}, null)) {
            Map<String, Object> attachment = new LinkedHashMap<>();
            attachment.put("uid", record.getPkValue());
            attachment.put("name", record.getString("fattachmentname"));
            attachment.put("path", record.getString("ffileid"));
            attachments.add(attachment);
        }
        return attachments;
    }
}
