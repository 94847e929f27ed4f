/*
 * Loads every weapon definition from the plugin's weapons.yml into a map keyed by config key, and
 * serves lookups from that map. loadWeapons copies the bundled file out if it is absent and merges
 * new defaults into it. It then reads each entry under "weapons", filling missing or invalid
 * settings with fixed fallbacks. The class also owns the persistent data key that
 * Weapon.createItem writes weapon ids under.
 */
package com.cyrevo.sitezero.weapon;

import com.cyrevo.sitezero.SiteZero;
import com.cyrevo.sitezero.util.ConfigMerger;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

public class WeaponManager {

    private final SiteZero plugin;
    /**
     * Rebuilt from scratch by each loadWeapons call; getAllWeapons exposes a live view of its
     * values.
     */
    private final Map<String, Weapon> weapons;
    private final NamespacedKey weaponKey;

    public WeaponManager(SiteZero plugin) {
        this.plugin = plugin;
        this.weapons = new HashMap<>();
        // Namespaced to this plugin with the name "weapon" and created once, so every item and
        // lookup share the same key.
        this.weaponKey = new NamespacedKey(plugin, "weapon");
    }

    public void loadWeapons() {
        // Clearing first means weapons removed from the file disappear on reload; if the "weapons"
        // section is missing, the map stays empty.
        weapons.clear();

        File weaponsFile = new File(plugin.getDataFolder(), "weapons.yml");
        if (!weaponsFile.exists()) {
            // Passing false keeps an existing file from being overwritten, though here it only
            // runs when the file is absent.
            plugin.saveResource("weapons.yml", false);
        }

        // Auto-merge new default configs
        ConfigMerger.mergeDefaults(plugin, "weapons.yml");

        // Reads the file after merging so merged entries are included; the bundled copy is then
        // attached as defaults.
        YamlConfiguration config = YamlConfiguration.loadConfiguration(weaponsFile);

        // Load defaults from jar
        try (InputStream defStream = plugin.getResource("weapons.yml")) {
            if (defStream != null) {
                try (InputStreamReader reader = new InputStreamReader(defStream)) {
                    YamlConfiguration defConfig = YamlConfiguration.loadConfiguration(reader);
                    config.setDefaults(defConfig);
                }
            }
        } catch (IOException e) {
            // A failure here is only logged, and weapons are still read from the file on disk.
            plugin.getLogger().warning("Failed to load default weapons: " + e.getMessage());
        }

        ConfigurationSection weaponsSection = config.getConfigurationSection("weapons");
        if (weaponsSection == null) return;

        for (String key : weaponsSection.getKeys(false)) {
            ConfigurationSection weaponSection = weaponsSection.getConfigurationSection(key);
            // Entries that are plain values rather than sections are skipped.
            if (weaponSection == null) continue;

            Weapon weapon = new Weapon(key);
            weapon.setName(weaponSection.getString("name", key));

            try {
                // Enum names must match exactly, so "rifle" or an unknown type falls back to
                // PISTOL; materials fall back to IRON_HOE the same way.
                weapon.setType(WeaponType.valueOf(weaponSection.getString("type", "PISTOL")));
            } catch (IllegalArgumentException e) {
                weapon.setType(WeaponType.PISTOL);
            }

            try {
                weapon.setMaterial(Material.valueOf(weaponSection.getString("material", "IRON_HOE")));
            } catch (IllegalArgumentException e) {
                weapon.setMaterial(Material.IRON_HOE);
            }

            weapon.setPrice(weaponSection.getInt("price", 0));
            weapon.setDamage(weaponSection.getDouble("damage", 10));
            weapon.setHeadshotMultiplier(weaponSection.getDouble("headshot-multiplier", 1.5));
            weapon.setArmorPenetration(weaponSection.getDouble("armor-penetration", 0.5));
            weapon.setRange(weaponSection.getDouble("range", 30));
            weapon.setFireRate(weaponSection.getDouble("fire-rate", 5));
            weapon.setMagazineSize(weaponSection.getInt("magazine-size", 30));
            // Magazine size is read first so the reserve default can be three magazines: for
            // example, 20 rounds gives 60 reserve.
            weapon.setReserveAmmo(weaponSection.getInt("reserve-ammo", weapon.getMagazineSize() * 3));
            weapon.setReloadTime(weaponSection.getDouble("reload-time", 2.0));
            weapon.setMovementSpeed(weaponSection.getDouble("movement-speed", 1.0));
            weapon.setCustomModelData(weaponSection.getInt("custom-model-data", 0));
            weapon.setGrenadeType(weaponSection.getString("grenade-type", null));
            weapon.setShootSound(weaponSection.getString("shoot-sound", "minecraft:entity.zombie.attack_iron_door"));
            weapon.setShootVolume(weaponSection.getDouble("shoot-volume", 1.0));
            weapon.setShootPitch(weaponSection.getDouble("shoot-pitch", 1.0));
            weapon.setZoomLevel(weaponSection.getInt("zoom-level", 0)); // 0 = no zoom (default)
            weapon.setTeam(weaponSection.getString("team", "both")); // "attackers", "defenders", or "both" (default)

            // Automatic flag: hold to fire. Defaults to true for automatic-by-nature types
            // (RIFLE, SMG, MG) so typical configs don't need to spell it out.
            boolean autoDefault = weapon.getType() == WeaponType.RIFLE
                    || weapon.getType() == WeaponType.SMG
                    || weapon.getType() == WeaponType.MG;
            weapon.setAutomatic(weaponSection.getBoolean("automatic", autoDefault));

            // Recoil defaults are type-appropriate: snipers kick hard, SMGs barely twitch.
            double recoilDefault = switch (weapon.getType()) {
                case PISTOL -> 1.5;
                case RIFLE -> 1.8;
                case SMG -> 1.3;
                case SNIPER -> 5.0;
                case SHOTGUN -> 3.5;
                case MG -> 2.2;
                // KNIFE, ARMOR, UTILITY and GRENADE land here and default to no recoil.
                default -> 0.0;
            };
            weapon.setRecoil(weaponSection.getDouble("recoil", recoilDefault));

            // Keys within one YAML section are unique, so each key yields one weapon.
            weapons.put(key, weapon);
            plugin.getLogger().info("Loaded weapon: " + key);
        }
    }

    public Weapon getWeapon(String id) {
        return weapons.get(id);
    }

    public Collection<Weapon> getAllWeapons() {
        return weapons.values();
    }

    /**
     * Returns a new list of the matching weapons in ascending price; weapons of equal price keep
     * the map's iteration order, which is not defined.
     */
    public Collection<Weapon> getWeaponsByType(WeaponType type) {
        return weapons.values().stream()
                .filter(w -> w.getType() == type)
                .sorted(Comparator.comparingInt(Weapon::getPrice))
                .collect(Collectors.toList());
    }

    public NamespacedKey getWeaponKey() {
        return weaponKey;
    }
}
