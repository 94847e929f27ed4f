/*
 * Describes one bomb site as a zone plus an optional plant point, saved into and loaded from the
 * config section Arena gives it under "bombsites". The zone starts as an empty Zone, so getZone
 * and isInSite work before anything is loaded. The plant point keeps world, x, y and z but not yaw
 * or pitch.
 */
package com.cyrevo.sitezero.arena;

import com.cyrevo.sitezero.model.Zone;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.configuration.ConfigurationSection;

public class BombSite {
    private final String id;
    private Zone zone;
    private Location plantLocation;

    public BombSite(String id) {
        this.id = id;
        this.zone = new Zone();
    }

    /**
     * A null section is a no-op; a null zone or a plant point without a world is left out.
     */
    public void save(ConfigurationSection section) {
        if (section == null) {
            return;
        }

        if (zone != null) {
            ConfigurationSection zoneSection = section.createSection("zone");
            if (zoneSection != null) {
                zone.save(zoneSection);
            }
        }

        if (plantLocation != null && plantLocation.getWorld() != null) {
            section.set("plant.world", plantLocation.getWorld().getName());
            section.set("plant.x", plantLocation.getX());
            section.set("plant.y", plantLocation.getY());
            section.set("plant.z", plantLocation.getZ());
        }
    }

    /**
     * Expects a non-null section, since contains is called on it without a check.
     */
    public void load(ConfigurationSection section) {
        if (section.contains("zone")) {
            zone = new Zone();
            zone.load(section.getConfigurationSection("zone"));
        }

        if (section.contains("plant")) {
            String worldName = section.getString("plant.world");
            // A plant point whose world is not loaded is not created, so the field keeps its
            // previous value.
            if (worldName != null && Bukkit.getWorld(worldName) != null) {
                plantLocation = new Location(
                    Bukkit.getWorld(worldName),
                    section.getDouble("plant.x"),
                    section.getDouble("plant.y"),
                    section.getDouble("plant.z")
                );
            }
        }
    }

    /**
     * False when the zone has been set to null; otherwise Zone.contains decides.
     */
    public boolean isInSite(Location location) {
        return zone != null && zone.contains(location);
    }

    public String getId() {
        return id;
    }

    public Zone getZone() {
        return zone;
    }

    public void setZone(Zone zone) {
        this.zone = zone;
    }

    public Location getPlantLocation() {
        return plantLocation;
    }

    public void setPlantLocation(Location plantLocation) {
        this.plantLocation = plantLocation;
    }
}
