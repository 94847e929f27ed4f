// Stand-in for the Paper API: an entity in a world, with tags, a name and persistent data.
package org.bukkit.entity;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import io.papermc.paper.entity.TeleportFlag;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.util.Vector;

public class Entity {
    /**
     * Every entity here gets the same 0.6 by 1.8 box, unlike Paper, where the box size depends on
     * the entity type.
     */
    public static final double WIDTH = 0.6;
    public static final double HEIGHT = 1.8;

    private final UUID uniqueId;
    private Location location;
    private final Set<String> scoreboardTags = new HashSet<>();
    private final PersistentDataContainer persistentData = new PersistentDataContainer();
    private Component customName;
    private boolean glowing;
    private volatile boolean removed;

    public Entity(Location location) {
        this(UUID.randomUUID(), location);
    }

    protected Entity(UUID uniqueId, Location location) {
        this.uniqueId = uniqueId;
        this.location = location.clone();
        location.getWorld().addEntity(this);
    }

    public UUID getUniqueId() {
        return uniqueId;
    }

    public Location getLocation() {
        return location.clone();
    }

    public World getWorld() {
        return location.getWorld();
    }

    /**
     * This stub always succeeds and fires no event, unlike Paper, where a teleport can fail and
     * return false, for example for an entity that is carrying passengers.
     */
    public boolean teleport(Location target) {
        if (target.getWorld() != location.getWorld()) {
            location.getWorld().removeEntity(this);
            target.getWorld().addEntity(this);
        }
        location = target.clone();
        return true;
    }

    /**
     * The flags are ignored here, whereas Paper uses them to decide what is kept through the
     * teleport, such as passengers.
     */
    public boolean teleport(Location target, TeleportFlag... flags) {
        return teleport(target);
    }

    public void remove() {
        removed = true;
        location.getWorld().removeEntity(this);
    }

    public boolean isDead() {
        return removed;
    }

    public Set<String> getScoreboardTags() {
        return scoreboardTags;
    }

    public boolean addScoreboardTag(String tag) {
        return scoreboardTags.add(tag);
    }

    public PersistentDataContainer getPersistentDataContainer() {
        return persistentData;
    }

    public Component customName() {
        return customName;
    }

    public void customName(Component name) {
        this.customName = name;
    }

    public void setCustomName(String name) {
        this.customName = name == null ? null : LegacyComponentSerializer.legacySection().deserialize(name);
    }

    /**
     * This stub has an empty body, so nothing changes, unlike Paper, where this sets whether the
     * custom name shows above the entity.
     */
    public void setCustomNameVisible(boolean visible) {
    }

    public void setPersistent(boolean persistent) {
    }

    public boolean isGlowing() {
        return glowing;
    }

    public void setGlowing(boolean glowing) {
        this.glowing = glowing;
    }

    public void setInvulnerable(boolean invulnerable) {
    }

    public void setGravity(boolean gravity) {
    }

    /** Stand-in: whether a point lies in this entity's box grown by margin. */
    public boolean boxContains(Vector p, double margin) {
        double half = WIDTH / 2 + margin;
        return Math.abs(p.getX() - location.getX()) <= half && Math.abs(p.getZ() - location.getZ()) <= half
                && p.getY() >= location.getY() - margin && p.getY() <= location.getY() + HEIGHT + margin;
    }

    /** Stand-in: distance along the unit ray to where it enters this entity's grown box, or -1 when it misses. */
    public double rayEntry(Vector origin, Vector dir, double margin) {
        double half = WIDTH / 2 + margin;
        double[] min = {location.getX() - half, location.getY() - margin, location.getZ() - half};
        double[] max = {location.getX() + half, location.getY() + HEIGHT + margin, location.getZ() + half};
        double[] o = {origin.getX(), origin.getY(), origin.getZ()};
        double[] d = {dir.getX(), dir.getY(), dir.getZ()};
        double enter = 0;
        double exit = Double.MAX_VALUE;
        for (int axis = 0; axis < 3; axis++) {
            if (Math.abs(d[axis]) < 1e-9) {
                if (o[axis] < min[axis] || o[axis] > max[axis]) {
                    return -1;
                }
                continue;
            }
            double t1 = (min[axis] - o[axis]) / d[axis];
            double t2 = (max[axis] - o[axis]) / d[axis];
            enter = Math.max(enter, Math.min(t1, t2));
            exit = Math.min(exit, Math.max(t1, t2));
        }
        return enter <= exit ? enter : -1;
    }
}
