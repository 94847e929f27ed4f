// Stand-in for the Paper API: primed TNT (never spawned by the stand-in itself).
package org.bukkit.entity;

import org.bukkit.Location;

public class TNTPrimed extends Entity {
    public TNTPrimed(Location location) {
        super(location);
    }
}
