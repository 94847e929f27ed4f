// Stand-in for the Paper API: the item and block types the plug-in and its files name.
package org.bukkit;

import java.util.Locale;

public enum Material {
    AIR, STONE, TNT, SHEARS, SNOWBALL, SLIME_BALL, MAGMA_CREAM, BOW,
    WOODEN_HOE, STONE_HOE, IRON_HOE, GOLDEN_HOE, DIAMOND_HOE, NETHERITE_HOE,
    IRON_PICKAXE, IRON_SWORD, GOLDEN_SHOVEL, IRON_HORSE_ARMOR,
    IRON_CHESTPLATE, DIAMOND_CHESTPLATE, CHAINMAIL_HELMET;

    /** Accepts "tnt", "TNT" and "minecraft:tnt"; null when no type has that name. */
    public static Material matchMaterial(String name) {
        // Null gives null here; Bukkit throws IllegalArgumentException.
        if (name == null) {
            return null;
        }
        String key = name.toUpperCase(Locale.ROOT).replace("MINECRAFT:", "").replace(' ', '_');
        try {
            return valueOf(key);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public boolean isSolid() {
        return this == STONE || this == TNT;
    }
}
