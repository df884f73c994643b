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
    private String displayName;

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public String getName() {
        return this.name;
    }

    /** The name shown to users; null when the metadata gives none. */
    public String getDisplayName() {
        return this.displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    /** Adds a property at the next ordinal; a basedata property also takes the next one, for its id. */
    public void addProperty(DynamicProperty property) {
        property.setOrdinal(this.nextOrdinal);
        this.nextOrdinal += property.getKind() == DynamicProperty.Kind.BASEDATA ? 2 : 1;
        this.properties.put(property.getName(), property);
    }

    /** The property of that name; names are matched regardless of case, as the platform's are. */
    public DynamicProperty getProperty(String name) {
        DynamicProperty property = this.properties.get(name);
        return property != null || name == null ? property : this.properties.get(ignoringCase(this.properties, name));
    }

    /** The key of the map that equals the name regardless of case; null when none does. */
    public static String ignoringCase(Map<String, ?> map, String name) {
        return map.keySet().stream().filter(name::equalsIgnoreCase).findFirst().orElse(null);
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
