// Stand-in of the platform: an entry property of an entity, holding rows of its own type.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class EntryProp extends DynamicProperty {

    public EntryProp(String name, DynamicObjectType rowType) {
        super(name, Kind.ENTRY, null, null, rowType);
    }

    /** The type of the entry's rows. */
    public DynamicObjectType getDynamicCollectionItemPropertyType() {
        return this.getItemType();
    }
}
