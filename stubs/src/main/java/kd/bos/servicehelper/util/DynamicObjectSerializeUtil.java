// Stand-in of the platform: data entities to text and back (JSON of their properties: basedata as ids, entries as
// rows), so forms can pass rows to each other in custom params.
package kd.bos.servicehelper.util;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class DynamicObjectSerializeUtil {

    public static String serialize(Object[] dataEntities, DynamicObjectType type) {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Object dataEntity : dataEntities) {
            rows.add(toMap((DynamicObject) dataEntity));
        }
        return JSON.toJSONString(rows);
    }

    public static Object[] deserialize(String text, DynamicObjectType type) {
        JSONArray rows = JSON.parseArray(text);
        Object[] dataEntities = new Object[rows.size()];
        for (int i = 0; i < rows.size(); i++) {
            DynamicObject dataEntity = new DynamicObject(type);
            rows.getJSONObject(i).forEach(dataEntity::set);
            dataEntities[i] = dataEntity;
        }
        return dataEntities;
    }

    private static Map<String, Object> toMap(DynamicObject dataEntity) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (DynamicProperty property : dataEntity.getDynamicObjectType().getPropertyList()) {
            String name = property.getName();
            switch (property.getKind()) {
                case BASEDATA:
                    map.put(name, dataEntity.getReferenceId(name));
                    break;
                case MULBASEDATA:
                    List<Object> ids = new ArrayList<>();
                    dataEntity.getDynamicObjectCollection(name).forEach(row -> ids.add(row.getReferenceId("fbasedataid")));
                    map.put(name, ids);
                    break;
                case ENTRY:
                    List<Map<String, Object>> rows = new ArrayList<>();
                    dataEntity.getDynamicObjectCollection(name).forEach(row -> rows.add(toMap(row)));
                    map.put(name, rows);
                    break;
                case DATE:
                    Date date = dataEntity.getDate(name);
                    map.put(name, date == null ? null : date.getTime());
                    break;
                default:
                    map.put(name, dataEntity.get(name));
            }
        }
        return map;
    }
}
