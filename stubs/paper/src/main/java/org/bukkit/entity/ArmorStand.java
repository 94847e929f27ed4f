// Stand-in for the Paper API: an armor stand, used as a floating label.
package org.bukkit.entity;

import org.bukkit.Location;

public class ArmorStand extends LivingEntity {
    public ArmorStand(Location location) {
        super(location);
    }

    /**
     * This setter and the two below ignore their argument here; in Paper they change the stand.
     */
    public void setVisible(boolean visible) {
    }

    public void setMarker(boolean marker) {
    }

    public void setCanPickupItems(boolean canPickup) {
    }
}
