// Stand-in of the platform: entity types read from the metadata files under metadata/.
package kd.bos.entity;

import standin.Metadata;

public class EntityMetadataCache {

    public static MainEntityType getDataEntityType(String entityId) {
        return Metadata.get(entityId).getType();
    }
}
