// Stand-in of the platform: a data series of a chart. Its data items are maps (name, value, itemStyle.color) that
// plug-ins may add to (such as labels) before the chart is bound.
package kd.bos.form.chart;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Series {
    private final String name;
    private final List<Object> data = new ArrayList<>();
    private String color;

    public Series(String name) {
        this.name = name;
    }

    public String getName() {
        return this.name;
    }

    public void addData(ItemValue item) {
        this.addData(item.getName(), item.getValue(), item.getColor());
    }

    /** A bare value (null for a gap). */
    public void addData(Object value) {
        Map<String, Object> item = new LinkedHashMap<>();
        item.put("value", value);
        this.data.add(item);
    }

    public void addData(String name, Object value, String color) {
        Map<String, Object> item = new LinkedHashMap<>();
        item.put("name", name);
        item.put("value", value);
        item.put("itemStyle", Map.of("color", color == null ? "" : color));
        this.data.add(item);
    }

    public void setData(ItemValue[] items) {
        this.data.clear();
        for (ItemValue item : items) {
            this.addData(item);
        }
    }

    public List<Object> getData() {
        return this.data;
    }

    public String getColor() {
        return this.color;
    }

    public void setColor(String color) {
        this.color = color;
    }
}
