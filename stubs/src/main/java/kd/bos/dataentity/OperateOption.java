// Stand-in of the platform: the option variables an operation carries to its server-side services.
package kd.bos.dataentity;

import java.util.LinkedHashMap;
import java.util.Map;

public class OperateOption {
    private final Map<String, String> variables = new LinkedHashMap<>();

    public static OperateOption create() {
        return new OperateOption();
    }

    public void setVariableValue(String name, String value) {
        this.variables.put(name, value);
    }

    public String getVariableValue(String name) {
        return this.variables.get(name);
    }

    /** Whether the variable is set; its value goes into the holder. */
    public boolean tryGetVariableValue(String name, RefObject<String> value) {
        value.setValue(this.variables.get(name));
        return this.variables.containsKey(name);
    }

    public Map<String, String> getVariables() {
        return this.variables;
    }
}
