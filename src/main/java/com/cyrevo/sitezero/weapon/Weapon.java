/*
 * Describes one configurable weapon with its shop, combat, ammo, sound and team settings, and
 * turns it into an inventory item. WeaponManager fills a fresh instance through the setters while
 * reading config; only the id is fixed at construction. createItem reaches the plugin through
 * SiteZero.getInstance and takes the weapon key from its weapon manager, so both must be ready
 * before it is called. The item carries the id under that key so it can be traced back to this
 * weapon.
 */
package com.cyrevo.sitezero.weapon;

import com.cyrevo.sitezero.SiteZero;
import com.cyrevo.sitezero.model.Team;
import com.cyrevo.sitezero.util.ItemBuilder;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;

public class Weapon {

    /**
     * Set once, written into every item this weapon creates, and also the key WeaponManager stores
     * the weapon under.
     */
    private final String id;
    private String name;
    /**
     * Drives WeaponManager's defaults for the automatic flag and recoil, and the grouping in
     * getWeaponsByType.
     */
    private WeaponType type;
    private Material material;
    private int price;
    private double damage;
    private double headshotMultiplier;
    private double armorPenetration;
    private double range;
    private double fireRate;
    private int magazineSize;
    private int reserveAmmo;
    private double reloadTime;
    private double movementSpeed;
    /**
     * Only values above zero are applied to created items; zero, the loaded default, leaves the
     * item without custom model data.
     */
    private int customModelData;
    private String grenadeType;
    private String shootSound;
    private double shootVolume;
    private double shootPitch;
    /**
     * Zero means no zoom, the value used when config omits it.
     */
    private int zoomLevel;
    private boolean automatic;  // Hold to auto-fire vs click per shot
    private double recoil;      // Punch-back per shot
    private String team;        // Team restriction: "attackers", "defenders", or "both" (default)

    private static final MiniMessage mm = MiniMessage.miniMessage();

    public Weapon(String id) {
        this.id = id;
    }

    /**
     * Treats the item as already purchased.
     */
    public ItemStack createItem() {
        return createItem(true);
    }

    /**
     * Builds a named, unbreakable item of the configured material with two persistent data
     * entries: the weapon id as a string and the purchased flag as a boolean. Every & in the name
     * becomes §, so "&6Rifle" and "§6Rifle" both give a gold name once the legacy section
     * serializer parses it into a component.
     */
    public ItemStack createItem(boolean isPurchased) {
        SiteZero plugin = SiteZero.getInstance();
        NamespacedKey weaponKey = plugin.getWeaponManager().getWeaponKey();
        // A NamespacedKey is compared by namespace and key, so this equals any key made from the
        // same plugin and the name "purchased".
        NamespacedKey purchasedKey = new NamespacedKey(plugin, "purchased");

        // Replace & color codes with § (supports both & and § notation)
        String processedName = name.replace("&", "§");

        // Parse legacy color codes properly
        Component nameComponent = LegacyComponentSerializer.legacySection().deserialize(processedName);

        ItemBuilder builder = new ItemBuilder(material)
                .setName(nameComponent)
                .setPersistentData(weaponKey, PersistentDataType.STRING, id)
                .setPersistentData(purchasedKey, PersistentDataType.BOOLEAN, isPurchased)
                .setUnbreakable(true);

        // Add custom model data if specified (for resource pack textures)
        if (customModelData > 0) {
            builder.setCustomModelData(customModelData);
        }

        return builder.build();
    }

    // Getters and setters

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public WeaponType getType() {
        return type;
    }

    public void setType(WeaponType type) {
        this.type = type;
    }

    public Material getMaterial() {
        return material;
    }

    public void setMaterial(Material material) {
        this.material = material;
    }

    public int getPrice() {
        return price;
    }

    public void setPrice(int price) {
        this.price = price;
    }

    public double getDamage() {
        return damage;
    }

    public void setDamage(double damage) {
        this.damage = damage;
    }

    public double getHeadshotMultiplier() {
        return headshotMultiplier;
    }

    public void setHeadshotMultiplier(double headshotMultiplier) {
        this.headshotMultiplier = headshotMultiplier;
    }

    public double getArmorPenetration() {
        return armorPenetration;
    }

    public void setArmorPenetration(double armorPenetration) {
        this.armorPenetration = armorPenetration;
    }

    public double getRange() {
        return range;
    }

    public void setRange(double range) {
        this.range = range;
    }

    public double getFireRate() {
        return fireRate;
    }

    public void setFireRate(double fireRate) {
        this.fireRate = fireRate;
    }

    public int getMagazineSize() {
        return magazineSize;
    }

    public void setMagazineSize(int magazineSize) {
        this.magazineSize = magazineSize;
    }

    public int getReserveAmmo() {
        return reserveAmmo;
    }

    public void setReserveAmmo(int reserveAmmo) {
        this.reserveAmmo = reserveAmmo;
    }

    public double getReloadTime() {
        return reloadTime;
    }

    public void setReloadTime(double reloadTime) {
        this.reloadTime = reloadTime;
    }

    public double getMovementSpeed() {
        return movementSpeed;
    }

    public void setMovementSpeed(double movementSpeed) {
        this.movementSpeed = movementSpeed;
    }

    public int getCustomModelData() {
        return customModelData;
    }

    public void setCustomModelData(int customModelData) {
        this.customModelData = customModelData;
    }

    public String getGrenadeType() {
        return grenadeType;
    }

    public void setGrenadeType(String grenadeType) {
        this.grenadeType = grenadeType;
    }

    public String getShootSound() {
        return shootSound;
    }

    public void setShootSound(String shootSound) {
        this.shootSound = shootSound;
    }

    public double getShootVolume() {
        return shootVolume;
    }

    public void setShootVolume(double shootVolume) {
        this.shootVolume = shootVolume;
    }

    public double getShootPitch() {
        return shootPitch;
    }

    public void setShootPitch(double shootPitch) {
        this.shootPitch = shootPitch;
    }

    public int getZoomLevel() {
        return zoomLevel;
    }

    public void setZoomLevel(int zoomLevel) {
        this.zoomLevel = zoomLevel;
    }

    public boolean isAutomatic() {
        return automatic;
    }

    public void setAutomatic(boolean automatic) {
        this.automatic = automatic;
    }

    public double getRecoil() {
        return recoil;
    }

    public void setRecoil(double recoil) {
        this.recoil = recoil;
    }

    public String getTeam() {
        return team;
    }

    public void setTeam(String team) {
        this.team = team;
    }

    /**
     * Check if this weapon can be used by the specified team.
     * Returns true if team is null, "both", or matches the weapon's team setting.
     */
    public boolean isAllowedFor(Team playerTeam) {
        // An unset team, or "both" in any letter case, opens the weapon to everyone before the
        // player's team is looked at.
        if (team == null || team.equalsIgnoreCase("both")) {
            return true; // Available to both teams
        }
        // With a side restriction but no player team, the check passes as well.
        if (playerTeam == null) {
            return true; // No team check needed
        }

        // Otherwise the config string must name the player's own side, ignoring case: "Defenders"
        // with Team.DEFENDERS gives true, while any other string, such as "none", gives false for
        // every team.
        return (playerTeam == Team.ATTACKERS &&
                team.equalsIgnoreCase("attackers")) ||
               (playerTeam == Team.DEFENDERS &&
                team.equalsIgnoreCase("defenders"));
    }
}
