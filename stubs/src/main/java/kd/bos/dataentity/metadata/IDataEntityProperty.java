// Stand-in of the platform: the property of a data entity type that an event names.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;

public interface IDataEntityProperty {

    String getName();

    /** The name shown to users; null when the metadata gives none. */
    LocaleString getDisplayName();
}
