// Stand-in of the platform: a combo property of an entity; a list filters it with a combo control.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class ComboProp extends DynamicProperty {

    public ComboProp(String name, String defaultValue) {
        super(name, Kind.COMBO, null, defaultValue, null);
    }

    /** The kind of filter control a list shows for the property. */
    public String getFilterControlType() {
        return "combo";
    }
}
