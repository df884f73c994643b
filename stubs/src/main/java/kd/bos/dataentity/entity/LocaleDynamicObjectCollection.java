// Stand-in of the platform: the texts of a multi-language field, one row per language (the stand-in holds one);
// a row holds the text under the field's key.
package kd.bos.dataentity.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class LocaleDynamicObjectCollection extends DynamicObjectCollection {
    private static final long serialVersionUID = 1L;

    public LocaleDynamicObjectCollection(String fieldKey, Object text) {
        super(localeType(fieldKey), null);
        this.addNew().set(fieldKey, text);
    }

    private static DynamicObjectType localeType(String fieldKey) {
        DynamicObjectType type = new DynamicObjectType(fieldKey + "_locale");
        type.addProperty(new DynamicProperty(fieldKey, DynamicProperty.Kind.TEXT, null, null, null));
        return type;
    }
}
