// Stand-in for the Paper API: an arrow projectile.
package org.bukkit.entity;

import org.bukkit.Location;

public class Arrow extends Projectile {
    public Arrow(Location location) {
        super(location);
    }
}
