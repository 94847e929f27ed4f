package com.cyrevo.sitezero.util;

import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.entity.LivingEntity;

/**
 * Resolves Attribute constants that have different names between Minecraft versions
 * (e.g. GENERIC_MAX_HEALTH -> MAX_HEALTH), trying the modern name first and
 * falling back to the legacy one.
 */
public final class AttributeCompat {

    /**
     * Resolved once when the class loads. Either constant may be null if neither name exists on
     * the running server, so callers should go through getInstance.
     */
    public static final Attribute MAX_HEALTH = resolve("MAX_HEALTH", "GENERIC_MAX_HEALTH");
    public static final Attribute MOVEMENT_SPEED = resolve("MOVEMENT_SPEED", "GENERIC_MOVEMENT_SPEED");

    private AttributeCompat() {}

    private static Attribute resolve(String modernName, String legacyName) {
        Attribute attr = byField(modernName);
        return attr != null ? attr : byField(legacyName);
    }

    /**
     * Reads a public static field by name via reflection. Returns null when the field is absent or
     * does not hold an Attribute, instead of throwing.
     */
    private static Attribute byField(String name) {
        try {
            java.lang.reflect.Field field = Attribute.class.getField(name);
            Object value = field.get(null);
            return value instanceof Attribute attribute ? attribute : null;
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }

    /**
     * Fetches the attribute instance, or null if the attribute didn't resolve
     * or the entity doesn't have it.
     */
    public static AttributeInstance getInstance(LivingEntity entity, Attribute attribute) {
        // A null attribute returns null rather than being passed on to getAttribute.
        return attribute != null ? entity.getAttribute(attribute) : null;
    }
}
