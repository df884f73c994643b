// Stand-in of the platform: a dynamic entity type built from the form metadata (header, entry or query row).
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class DynamicObjectType {
    private final String name;
    private final Map<String, DynamicProperty> properties = new LinkedHashMap<>();

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public String getName() {
        return this.name;
    }

    public void addProperty(DynamicProperty property) {
        this.properties.put(property.getName(), property);
    }

    public DynamicProperty getProperty(String name) {
        return this.properties.get(name);
    }

    public Collection<DynamicProperty> getPropertyList() {
        return Collections.unmodifiableCollection(this.properties.values());
    }

    @Override
    public String toString() {
        return this.name;
    }
}
