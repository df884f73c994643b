// Stand-in of the platform: JSON serialization of plain values and of query filters (property, compare operator,
// value and their and/or nests).
package kd.bos.dataentity.serialization;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.orm.query.QFilter;

public class SerializationUtils {

    public static String toJsonString(Object value) {
        return JSON.toJSONString(plain(value));
    }

    @SuppressWarnings("unchecked")
    public static <T> List<T> fromJsonStringToList(String json, Class<T> itemType) {
        if (itemType != QFilter.class) {
            return JSON.parseArray(json, itemType);
        }
        List<T> filters = new ArrayList<>();
        JSONArray items = JSON.parseArray(json);
        for (int i = 0; i < items.size(); i++) {
            filters.add((T) filter(items.getJSONObject(i)));
        }
        return filters;
    }

    private static Object plain(Object value) {
        if (value instanceof QFilter) {
            QFilter filter = (QFilter) value;
            Map<String, Object> map = new LinkedHashMap<>();
            map.put("property", filter.getProperty());
            map.put("cp", filter.getCP());
            map.put("value", plain(filter.getValue()));
            List<Object> nests = new ArrayList<>();
            for (QFilter.QFilterNest nest : filter.getNests(false)) {
                nests.add(Map.of("op", nest.getOp(), "filter", plain(nest.getFilter())));
            }
            map.put("nests", nests);
            return map;
        } else if (value instanceof Collection) {
            List<Object> items = new ArrayList<>();
            ((Collection<?>) value).forEach(item -> items.add(plain(item)));
            return items;
        } else if (value instanceof Map) {
            Map<Object, Object> map = new LinkedHashMap<>();
            ((Map<?, ?>) value).forEach((key, item) -> map.put(key, plain(item)));
            return map;
        }
        return value;
    }

    private static QFilter filter(JSONObject json) {
        QFilter filter = new QFilter(json.getString("property"), json.getString("cp"), json.get("value"));
        JSONArray nests = json.getJSONArray("nests");
        for (int i = 0; nests != null && i < nests.size(); i++) {
            JSONObject nest = nests.getJSONObject(i);
            QFilter nested = filter(nest.getJSONObject("filter"));
            if ("or".equalsIgnoreCase(nest.getString("op"))) {
                filter.or(nested);
            } else {
                filter.and(nested);
            }
        }
        return filter;
    }
}
