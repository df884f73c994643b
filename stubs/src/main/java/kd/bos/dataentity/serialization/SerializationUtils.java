// Stand-in of the platform: JSON serialization of plain values.
package kd.bos.dataentity.serialization;

import java.util.List;

import com.alibaba.fastjson.JSON;

public class SerializationUtils {

    public static String toJsonString(Object value) {
        return JSON.toJSONString(value);
    }

    public static <T> List<T> fromJsonStringToList(String json, Class<T> itemType) {
        return JSON.parseArray(json, itemType);
    }
}
