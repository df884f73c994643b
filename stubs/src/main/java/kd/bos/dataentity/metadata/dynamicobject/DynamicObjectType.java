// Stand-in of the platform: a dynamic entity type built from the form metadata (header, entry or query row).
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class DynamicObjectType {
    private final String name;
    private final Map<String, DynamicProperty> properties = new LinkedHashMap<>();
    private int nextOrdinal;

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public String getName() {
        return this.name;
    }

    /** Adds a property at the next ordinal; a basedata property also takes the next one, for its id. */
    public void addProperty(DynamicProperty property) {
        property.setOrdinal(this.nextOrdinal);
        this.nextOrdinal += property.getKind() == DynamicProperty.Kind.BASEDATA ? 2 : 1;
        this.properties.put(property.getName(), property);
    }

    public DynamicProperty getProperty(String name) {
        return this.properties.get(name);
    }

    public DataEntityPropertyCollection getProperties() {
        return new DataEntityPropertyCollection(this.properties.values());
    }

    public Collection<DynamicProperty> getPropertyList() {
        return Collections.unmodifiableCollection(this.properties.values());
    }

    @Override
    public String toString() {
        return this.name;
    }
}
