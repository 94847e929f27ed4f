// Stand-in for the Paper API: a flat world, solid below y=64 and air above, with its entities.
package org.bukkit;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.function.Predicate;

import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.entity.Projectile;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

/**
 * Only projectiles move, and only when tick is called, and sounds are ignored.
 */
public class World {
    public static final int GROUND = 64;

    private final String name;
    private final List<Entity> entities = new CopyOnWriteArrayList<>();
    private final Map<Particle, Integer> particles = new ConcurrentHashMap<>();

    public World(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public int getMinHeight() {
        return -64;
    }

    public boolean isSolidAt(int x, int y, int z) {
        return y < GROUND && y >= getMinHeight();
    }

    public Block getBlockAt(int x, int y, int z) {
        return new Block(this, x, y, z);
    }

    public Location getSpawnLocation() {
        return new Location(this, 0.5, GROUND, 0.5);
    }

    /** Stand-in: the entities now in this world, players included. */
    public List<Entity> getEntities() {
        return new ArrayList<>(entities);
    }

    public void addEntity(Entity entity) {
        entities.add(entity);
    }

    public void removeEntity(Entity entity) {
        entities.remove(entity);
    }

    public <T> Collection<T> getEntitiesByClass(Class<T> type) {
        List<T> result = new ArrayList<>();
        for (Entity entity : entities) {
            if (type.isInstance(entity)) {
                result.add(type.cast(entity));
            }
        }
        return result;
    }

    /**
     * Compares each entity's location with the box, whereas Bukkit tests whether each entity's
     * bounding box overlaps it, so large entities near the edge can differ.
     */
    public Collection<Entity> getNearbyEntities(Location center, double dx, double dy, double dz) {
        List<Entity> result = new ArrayList<>();
        for (Entity entity : entities) {
            Location l = entity.getLocation();
            if (Math.abs(l.getX() - center.getX()) <= dx && Math.abs(l.getY() - center.getY()) <= dy
                    && Math.abs(l.getZ() - center.getZ()) <= dz) {
                result.add(entity);
            }
        }
        return result;
    }

    public Item dropItem(Location location, ItemStack stack) {
        return new Item(location, stack);
    }

    /**
     * Drops at the exact location, whereas Bukkit's dropItemNaturally adds a small random offset.
     */
    public Item dropItemNaturally(Location location, ItemStack stack) {
        return dropItem(location, stack);
    }

    public <T extends Entity> T spawn(Location location, Class<T> type, Consumer<? super T> setup) {
        T entity;
        try {
            entity = type.getConstructor(Location.class).newInstance(location);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Cannot spawn " + type.getSimpleName(), e);
        }
        setup.accept(entity);
        return entity;
    }

    public Entity spawnEntity(Location location, EntityType type) {
        return spawn(location, type.getEntityClass(), entity -> { });
    }

    /**
     * Always true, and nothing is damaged or broken; Bukkit's explosion affects the world and
     * gives false when it is cancelled.
     */
    public boolean createExplosion(Location location, float power, boolean setFire, boolean breakBlocks) {
        return true;
    }

    public void spawnParticle(Particle particle, Location location, int count) {
        particles.merge(particle, count, Integer::sum);
    }

    public void spawnParticle(Particle particle, Location location, int count, double dx, double dy, double dz,
            double extra) {
        spawnParticle(particle, location, count);
    }

    public <T> void spawnParticle(Particle particle, Location location, int count, double dx, double dy, double dz,
            double extra, T data) {
        spawnParticle(particle, location, count);
    }

    /** Stand-in: how many particles of this kind were spawned in this world (nothing is drawn). */
    public int getParticleCount(Particle particle) {
        return particles.getOrDefault(particle, 0);
    }

    public void playSound(Location location, Sound sound, float volume, float pitch) {
    }

    public void playSound(Location location, String sound, float volume, float pitch) {
    }

    /**
     * Walks the ray until a solid block, and returns the nearest accepted entity whose box (0.6 wide,
     * 1.8 high, grown by raySize) the ray enters before that, with the point where it enters.
     */
    public RayTraceResult rayTrace(Location start, Vector direction, double maxDistance, FluidCollisionMode fluids,
            boolean ignorePassable, double raySize, Predicate<Entity> filter) {
        // Fluid mode and ignorePassable are ignored, blocks are found in 0.05 steps, and a block
        // hit carries no block or face, unlike Bukkit's exact trace.
        Vector origin = start.toVector();
        Vector dir = direction.clone().normalize();
        double blockDistance = blockHitDistance(origin, dir, maxDistance);
        Entity nearest = null;
        double nearestDistance = blockDistance;
        for (Entity entity : entities) {
            if (!filter.test(entity)) {
                continue;
            }
            double t = entity.rayEntry(origin, dir, raySize);
            if (t >= 0 && t <= nearestDistance) {
                nearest = entity;
                nearestDistance = t;
            }
        }
        if (nearest == null && blockDistance >= maxDistance) {
            return null;
        }
        return new RayTraceResult(origin.add(dir.multiply(nearestDistance)), nearest);
    }

    /** Distance along the ray to the first solid block, or maxDistance when there is none. */
    public double blockHitDistance(Vector origin, Vector dir, double maxDistance) {
        for (double t = 0; t < maxDistance; t += 0.05) {
            if (isSolidAt((int) Math.floor(origin.getX() + dir.getX() * t), (int) Math.floor(origin.getY() + dir.getY() * t),
                    (int) Math.floor(origin.getZ() + dir.getZ() * t))) {
                return t;
            }
        }
        return maxDistance;
    }

    /** Stand-in: moves the projectiles of this world by one tick. */
    public void tick() {
        for (Entity entity : entities) {
            if (entity instanceof Projectile projectile) {
                projectile.tick();
            }
        }
    }
}
