package com.cyrevo.sitezero.model;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.configuration.ConfigurationSection;

/**
 * A box between two corners set by the setup commands; usable once both corners are set.
 */
public class Zone {
    private Location pos1;
    private Location pos2;

    public Location getPos1() {
        return pos1;
    }

    public void setPos1(Location pos1) {
        this.pos1 = pos1;
    }

    public Location getPos2() {
        return pos2;
    }

    public void setPos2(Location pos2) {
        this.pos2 = pos2;
    }

    public boolean isComplete() {
        return pos1 != null && pos2 != null;
    }

    /**
     * Block bounds are inclusive on every axis, and the location must be in the corners' world.
     */
    public boolean contains(Location location) {
        // Only pos1's world is compared, so both corners are taken to be in the same world.
        if (!isComplete() || location == null || location.getWorld() == null
                || !location.getWorld().equals(pos1.getWorld())) {
            return false;
        }
        // Corners at x -5 and 5 hold blocks -5 through 5, which is 11 blocks, whichever corner is
        // larger.
        return within(location.getBlockX(), pos1.getBlockX(), pos2.getBlockX())
                && within(location.getBlockY(), pos1.getBlockY(), pos2.getBlockY())
                && within(location.getBlockZ(), pos1.getBlockZ(), pos2.getBlockZ());
    }

    private static boolean within(int value, int a, int b) {
        // The order of a and b does not matter.
        return value >= Math.min(a, b) && value <= Math.max(a, b);
    }

    /**
     * A new Location on each call, since callers change its facing: the middle of X and Z at the
     * lower Y. Null until both corners are set.
     */
    public Location getCenter() {
        if (!isComplete()) {
            return null;
        }
        // X and Z are averaged without rounding: corners at x 3 and 7 give 5.0. Y is the floor of
        // the box.
        return new Location(pos1.getWorld(), (pos1.getX() + pos2.getX()) / 2, Math.min(pos1.getY(), pos2.getY()),
                (pos1.getZ() + pos2.getZ()) / 2);
    }

    public void save(ConfigurationSection section) {
        saveCorner(section, "pos1", pos1);
        saveCorner(section, "pos2", pos2);
    }

    public void load(ConfigurationSection section) {
        // A missing section leaves both corners as they were.
        if (section == null) {
            return;
        }
        pos1 = loadCorner(section, "pos1");
        pos2 = loadCorner(section, "pos2");
    }

    private void saveCorner(ConfigurationSection section, String path, Location corner) {
        // A corner with no world is not written, so it loads back as null.
        if (corner == null || corner.getWorld() == null) {
            return;
        }
        section.set(path + ".world", corner.getWorld().getName());
        section.set(path + ".x", corner.getX());
        section.set(path + ".y", corner.getY());
        section.set(path + ".z", corner.getZ());
    }

    /**
     * A corner whose world is not loaded comes back as null.
     */
    private Location loadCorner(ConfigurationSection section, String path) {
        String worldName = section.getString(path + ".world");
        World world = worldName != null ? Bukkit.getWorld(worldName) : null;
        if (world == null) {
            return null;
        }
        // Only coordinates are stored. Yaw and pitch are not, so a loaded corner has the default
        // facing.
        return new Location(world, section.getDouble(path + ".x"), section.getDouble(path + ".y"),
                section.getDouble(path + ".z"));
    }
}
