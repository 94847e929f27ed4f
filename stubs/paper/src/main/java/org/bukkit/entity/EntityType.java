// Stand-in for the Paper API: entity kinds that can be spawned by type.
package org.bukkit.entity;

public enum EntityType {
    /**
     * This is the only kind here; Paper lists every entity type.
     */
    ARMOR_STAND(ArmorStand.class);

    private final Class<? extends Entity> entityClass;

    EntityType(Class<? extends Entity> entityClass) {
        this.entityClass = entityClass;
    }

    public Class<? extends Entity> getEntityClass() {
        return entityClass;
    }
}
