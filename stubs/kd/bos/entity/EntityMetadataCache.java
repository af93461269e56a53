// Stand-in for the platform: entity metadata; other applications' entities come from what the host registers,
// the project's own entities are those named in its entity-tables.properties.
package kd.bos.entity;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

public class EntityMetadataCache {
    public static final Map<String, MainEntityType> ENTITY_TYPES = new ConcurrentHashMap<>();

    // Host side: the metadata of an entity of another application.
    public static void register(MainEntityType type) {
        ENTITY_TYPES.put(type.getName(), type);
    }

    // Null when the entity is unknown.
    public static MainEntityType getDataEntityType(String entityNumber) {
        MainEntityType type = ENTITY_TYPES.get(entityNumber);
        if (type == null && ownEntities().containsKey(entityNumber)) {
            type = new MainEntityType(entityNumber, null);
        }
        return type;
    }

    private static Properties ownEntities() {
        Properties entities = new Properties();
        try (InputStream in = EntityMetadataCache.class.getClassLoader().getResourceAsStream("entity-tables.properties")) {
            if (in != null) {
                entities.load(in);
            }
        } catch (IOException e) {
            throw new IllegalStateException("cannot read entity-tables.properties", e);
        }
        return entities;
    }
}
