// Stand-in for the Paper API: a thrown snowball.
package org.bukkit.entity;

import org.bukkit.Location;

public class Snowball extends Projectile {
    public Snowball(Location location) {
        super(location);
    }
}
