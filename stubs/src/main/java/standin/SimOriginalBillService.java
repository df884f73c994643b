// Stand-in of the invoice app's service that completes original invoice bills (sim_original_bill) pushed from
// contracts: it fills the seller's data from the bill's org and the buyer's data from the buyer's name, both
// looked up in the taxpayer data seeded under "_sim": {"sellers": {orgId: {...}}, "buyers": {name: {...}}}.
package standin;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public final class SimOriginalBillService {
    private static JSONObject sellers = new JSONObject();
    private static JSONObject buyers = new JSONObject();

    static void reset() {
        sellers = new JSONObject();
        buyers = new JSONObject();
    }

    static void seed(JSONObject data) {
        if (data.containsKey("sellers")) {
            sellers = data.getJSONObject("sellers");
        }
        if (data.containsKey("buyers")) {
            buyers = data.getJSONObject("buyers");
        }
    }

    /** A completed copy of each bill, by bill number. */
    public Map<Object, DynamicObject> originalBillsBotpConvert(List<DynamicObject> bills) {
        Map<Object, DynamicObject> result = new HashMap<>();
        for (DynamicObject bill : bills) {
            DynamicObject completed = new DynamicObject(bill.getDynamicObjectType());
            for (DynamicProperty property : bill.getDynamicObjectType().getPropertyList()) {
                if (!property.isCollection()) {
                    completed.set(property.getName(), bill.get(property.getName()));
                }
            }
            Object org = bill.getReferenceId("orgid");
            fill(completed, org == null ? null : sellers.getJSONObject(org.toString()));
            fill(completed, buyers.getJSONObject(bill.getString("buyername")));
            result.put(bill.getString("billno"), completed);
        }
        return result;
    }

    private static void fill(DynamicObject bill, JSONObject data) {
        if (data != null) {
            data.forEach(bill::set);
        }
    }
}
