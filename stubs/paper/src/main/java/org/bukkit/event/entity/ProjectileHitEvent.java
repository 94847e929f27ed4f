// Stand-in for the Paper API: a projectile met a block or an entity.
package org.bukkit.event.entity;

import org.bukkit.entity.Projectile;
import org.bukkit.event.Event;

/**
 * Carries no hit block or entity, unlike Paper's getHitEntity and getHitBlock.
 */
public class ProjectileHitEvent extends Event {
    private final Projectile projectile;

    public ProjectileHitEvent(Projectile projectile) {
        this.projectile = projectile;
    }

    public Projectile getEntity() {
        return projectile;
    }

}
