// Stand-in of the platform: a basedata property of an entity, naming the entity it refers to.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class BasedataProp extends DynamicProperty {

    public BasedataProp(String name, String baseEntityId) {
        super(name, Kind.BASEDATA, baseEntityId, null, null);
    }

    public String getBaseEntityId() {
        return this.getRefEntity();
    }
}
