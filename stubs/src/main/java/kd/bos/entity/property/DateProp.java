// Stand-in of the platform: a date property of an entity; a list filters it with a date control.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class DateProp extends DynamicProperty {

    public DateProp(String name) {
        super(name, Kind.DATE, null, null, null);
    }

    /** The kind of filter control a list shows for the property. */
    public String getFilterControlType() {
        return "date";
    }
}
