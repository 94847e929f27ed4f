// Stand-in for the Paper API: potion effect kinds.
package org.bukkit.potion;

/**
 * Only two of Paper's effect types exist here.
 */
public final class PotionEffectType {
    public static final PotionEffectType SLOWNESS = new PotionEffectType("SLOWNESS");
    public static final PotionEffectType BLINDNESS = new PotionEffectType("BLINDNESS");

    private final String name;

    private PotionEffectType(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
