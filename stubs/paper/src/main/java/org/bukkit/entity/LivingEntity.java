// Stand-in for the Paper API: an entity with health, attributes and potion effects.
package org.bukkit.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Location;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.Vector;

public class LivingEntity extends Entity {
    public static final double EYE_HEIGHT = 1.62;

    private final Map<Attribute, AttributeInstance> attributes = new EnumMap<>(Attribute.class);
    private final Map<PotionEffectType, PotionEffect> effects = new ConcurrentHashMap<>();
    private double health;
    private int noDamageTicks;

    public LivingEntity(Location location) {
        this(UUID.randomUUID(), location);
    }

    protected LivingEntity(UUID uniqueId, Location location) {
        super(uniqueId, location);
        for (Attribute attribute : Attribute.values()) {
            attributes.put(attribute, new AttributeInstance(attribute.getDefaultValue()));
        }
        health = getMaxHealth();
    }

    public AttributeInstance getAttribute(Attribute attribute) {
        return attributes.get(attribute);
    }

    private double getMaxHealth() {
        return attributes.get(Attribute.MAX_HEALTH).getValue();
    }

    public double getHealth() {
        return health;
    }

    /** Clamped to the max health; reaching 0 kills the entity. */
    public void setHealth(double value) {
        boolean wasAlive = health > 0;
        // This stub clamps the value, unlike Paper, which throws IllegalArgumentException for a
        // value below 0 or above the max health.
        health = Math.max(0, Math.min(value, getMaxHealth()));
        if (wasAlive && health <= 0) {
            die();
        }
    }

    public void damage(double amount) {
        // This stub only lowers health, unlike Paper, where damage fires an EntityDamageEvent and
        // respects no-damage ticks.
        setHealth(health - amount);
    }

    protected void restoreHealth() {
        health = getMaxHealth();
    }

    protected void die() {
        remove();
    }

    @Override
    public boolean isDead() {
        return super.isDead() || health <= 0;
    }

    public Location getEyeLocation() {
        return getLocation().add(0, EYE_HEIGHT, 0);
    }

    public boolean hasLineOfSight(Location target) {
        Vector eye = getEyeLocation().toVector();
        Vector toTarget = target.toVector().subtract(eye);
        double distance = toTarget.length();
        return distance == 0 || getWorld().blockHitDistance(eye, toTarget.normalize(), distance) >= distance;
    }

    public <T extends Projectile> T launchProjectile(Class<T> type, Vector velocity) {
        T projectile = getWorld().spawn(getEyeLocation(), type, p -> { });
        projectile.setShooter(this);
        projectile.setVelocity(velocity);
        return projectile;
    }

    public boolean addPotionEffect(PotionEffect effect) {
        effects.put(effect.getType(), effect);
        return true;
    }

    public void removePotionEffect(PotionEffectType type) {
        effects.remove(type);
    }

    public boolean hasPotionEffect(PotionEffectType type) {
        return effects.containsKey(type);
    }

    public PotionEffect getPotionEffect(PotionEffectType type) {
        return effects.get(type);
    }

    public Collection<PotionEffect> getActivePotionEffects() {
        return new ArrayList<>(effects.values());
    }

    public void setNoDamageTicks(int ticks) {
        // The value is only stored here, and damage never reads it, unlike Paper, where it makes
        // the entity ignore damage for that many ticks.
        this.noDamageTicks = ticks;
    }

    public void playHurtAnimation(float yaw) {
    }

    /** Stand-in: one tick of effect durations. */
    public void tickEffects() {
        for (PotionEffect effect : effects.values()) {
            if (effect.getDuration() > 1) {
                effects.put(effect.getType(), effect.withDuration(effect.getDuration() - 1));
            } else if (effect.getDuration() >= 0) {
                effects.remove(effect.getType());
            }
        }
    }
}
