/*
 * Stand-in for the platform's metadata cache: the type of an entity lists the fields the program
 * declares for it (metadata/entities.properties) and the properties that rows saved to the store
 * have held.
 */
package kd.bos.entity;

public class EntityMetadataCache {
    private EntityMetadataCache() {
    }

    public static MainEntityType getDataEntityType(String entityName) {
        return new MainEntityType(entityName, null);
    }
}
