// Stand-in of the platform: a combo property of an entity; a list filters it with a combo control.
package kd.bos.entity.property;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.ValueMapItem;

public class ComboProp extends DynamicProperty {

    private final List<ValueMapItem> comboItems = new ArrayList<>();

    public ComboProp(String name, String defaultValue) {
        super(name, Kind.COMBO, null, defaultValue, null);
    }

    /** The items the metadata lists for the field (empty when it lists none). */
    public List<ValueMapItem> getComboItems() {
        return this.comboItems;
    }

    /** The kind of filter control a list shows for the property. */
    public String getFilterControlType() {
        return "combo";
    }
}
