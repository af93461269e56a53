// Stand-in for the platform: entity metadata; other applications' entities as the host registers them, the project's own as named in its entity-tables.properties.
package kd.bos.entity;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.orm.OrmStore;

public class EntityMetadataCache {
    private static final Map<String, MainEntityType> ENTITY_TYPES = new ConcurrentHashMap<>();

    // Host side: the metadata of an entity of another application.
    public static void register(MainEntityType type) {
        ENTITY_TYPES.put(type.getName(), type);
    }

    // Null when the entity is unknown.
    public static MainEntityType getDataEntityType(String entityNumber) {
        MainEntityType type = ENTITY_TYPES.get(entityNumber);
        if (type == null && OrmStore.tables().containsKey(entityNumber)) {
            type = new MainEntityType(entityNumber, null);
        }
        return type;
    }
}
