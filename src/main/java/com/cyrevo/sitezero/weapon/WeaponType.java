/*
 * Weapon categories, each with a display name.
 */
package com.cyrevo.sitezero.weapon;

public enum WeaponType {
    PISTOL("Pistol"),
    RIFLE("Rifle"),
    SMG("SMG"),
    SNIPER("Sniper"),
    SHOTGUN("Shotgun"),
    MG("Machine Gun"),
    KNIFE("Knife"),
    ARMOR("Armor"),
    UTILITY("Utility"),
    GRENADE("Grenade");

    private final String displayName;

    WeaponType(String displayName) {
        this.displayName = displayName;
    }

    public String getDisplayName() {
        return displayName;
    }

    /**
     * True for RIFLE, SMG, SNIPER, SHOTGUN and MG; the other five return false.
     */
    public boolean isPrimary() {
        return this == RIFLE || this == SMG || this == SNIPER || this == SHOTGUN || this == MG;
    }
}
