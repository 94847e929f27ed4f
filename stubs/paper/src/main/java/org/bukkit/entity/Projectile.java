// Stand-in for the Paper API: a projectile that flies each tick under gravity until it meets a block or a player.
package org.bukkit.entity;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.event.entity.ProjectileHitEvent;
import org.bukkit.util.Vector;

public class Projectile extends Entity {
    private static final double GRAVITY = 0.03;
    private static final int MAX_AGE = 200;

    private LivingEntity shooter;
    private Vector velocity = new Vector(0, 0, 0);
    private int age;

    public Projectile(Location location) {
        super(location);
    }

    public LivingEntity getShooter() {
        return shooter;
    }

    public void setShooter(LivingEntity shooter) {
        this.shooter = shooter;
    }

    public void setVelocity(Vector velocity) {
        this.velocity = velocity.clone();
    }

    /** Stand-in: one tick of flight, in steps of at most 0.1 blocks. */
    public void tick() {
        if (isDead()) {
            return;
        }
        if (++age > MAX_AGE) {
            remove();
            return;
        }
        World world = getWorld();
        Location at = getLocation();
        int steps = Math.max(1, (int) Math.ceil(velocity.length() / 0.1));
        Vector step = velocity.clone().multiply(1.0 / steps);
        Vector position = at.toVector();
        for (int i = 0; i < steps; i++) {
            Vector next = position.clone().add(step);
            for (Entity entity : world.getEntities()) {
                // Only players other than the shooter are hit here, unlike Paper, where a
                // projectile can hit other entities too.
                if (entity instanceof Player player && player != shooter && player.getGameMode() != GameMode.SPECTATOR
                        && player.boxContains(next, 0)) {
                    hit(at, next);
                    return;
                }
            }
            if (world.isSolidAt((int) Math.floor(next.getX()), (int) Math.floor(next.getY()), (int) Math.floor(next.getZ()))) {
                hit(at, position);
                return;
            }
            position = next;
        }
        teleport(new Location(world, position.getX(), position.getY(), position.getZ()));
        velocity.multiply(0.99).subtract(new Vector(0, GRAVITY, 0));
    }

    private void hit(Location at, Vector where) {
        teleport(new Location(at.getWorld(), where.getX(), where.getY(), where.getZ()));
        Bukkit.getPluginManager().callEvent(new ProjectileHitEvent(this));
        // Every hit removes the projectile here, whereas in Paper an arrow that strikes a block
        // stays stuck in it.
        remove();
    }
}
