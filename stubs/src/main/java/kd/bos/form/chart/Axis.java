// Stand-in of the platform: an axis of a chart: its name, kind and categories.
package kd.bos.form.chart;

import java.util.LinkedHashMap;
import java.util.Map;

public class Axis {
    private final String name;
    private final AxisType type;
    private String[] categorys;
    private final Map<String, Object> props = new LinkedHashMap<>();

    public Axis(String name, AxisType type, String[] categorys) {
        this.name = name;
        this.type = type;
        this.categorys = categorys;
    }

    public String getName() {
        return this.name;
    }

    public AxisType getType() {
        return this.type;
    }

    public String[] getCategorys() {
        return this.categorys;
    }

    public void setCategorys(String[] categorys) {
        this.categorys = categorys;
    }

    public void setPropValue(String key, Object value) {
        this.props.put(key, value);
    }

    public Map<String, Object> getProps() {
        return this.props;
    }
}
