// Stand-in of the platform: base data shared across orgs. The stand-in has no base data control by org: every
// record of the entity may be used by every org.
package kd.bos.servicehelper.basedata;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;
import standin.Store;

public class BaseDataServiceHelper {

    /** A condition letting through the entity's records the org may use (all of them here). */
    public static QFilter getBaseDataIdInFilter(String entityId, Long orgId) {
        List<Object> ids = new ArrayList<>();
        Store.select(entityId, null, null).forEach(record -> ids.add(record.getPkValue()));
        return new QFilter("id", "in", ids);
    }
}
