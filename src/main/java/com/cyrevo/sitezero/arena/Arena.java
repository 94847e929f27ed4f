/*
 * Holds one arena's layout: four spawn points with optional spawn zones, bomb sites by key, two
 * buy zones and a boundary, read from and written to a YAML configuration. The spawn getters do
 * not simply return the stored point: when a complete zone is set they sample random columns of it
 * for a standing spot and fall back to the point. isReady requires all four points plus sites A
 * and B with complete zones. load raises loadedIncomplete when any referenced world is not loaded,
 * and such points come back null.
 */
package com.cyrevo.sitezero.arena;

import com.cyrevo.sitezero.model.Zone;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

public class Arena {
    private final String id;
    private String displayName;
    private boolean enabled;
    /**
     * Reset to false at the start of each load and raised when a ".world" key names a world that
     * is not loaded.
     */
    private boolean loadedIncomplete;

    private Location lobbySpawn;
    private Location attackerSpawn;
    private Location defenderSpawn;
    private Location spectatorSpawn;

    private Zone lobbySpawnZone;
    private Zone attackerSpawnZone;
    private Zone defenderSpawnZone;
    private Zone spectatorSpawnZone;

    /**
     * Keyed by site id as written under "bombsites"; getBombSites hands out this live map.
     */
    private final Map<String, BombSite> bombSites;

    private Zone attackerBuyZone;
    private Zone defenderBuyZone;

    private Zone arenaBoundary;

    /**
     * A new arena starts disabled, with its display name equal to its id.
     */
    public Arena(String id) {
        this.id = id;
        this.displayName = id;
        this.enabled = false;
        this.bombSites = new HashMap<>();
    }

    /**
     * Checks the stored point fields, so a spawn zone alone does not count; keys are
     * case-sensitive, so a site stored as "a" does not satisfy "A".
     */
    public boolean isReady() {
        return lobbySpawn != null && attackerSpawn != null && defenderSpawn != null
            && spectatorSpawn != null && isBombSiteUsable("A") && isBombSiteUsable("B");
    }

    private boolean isBombSiteUsable(String key) {
        BombSite site = bombSites.get(key);
        return site != null && site.getZone() != null && site.getZone().isComplete();
    }

    /**
     * Only parts that are set are written, so an unset spawn, zone or boundary is simply absent
     * from the file.
     */
    public void save(YamlConfiguration config) {
        config.set("id", id);
        config.set("display-name", displayName);
        config.set("enabled", enabled);

        // saveLocation also skips a point whose world is null, so that point disappears from the
        // file.
        if (lobbySpawn != null) {
            saveLocation(config, "spawns.lobby", lobbySpawn);
        }
        if (attackerSpawn != null) {
            saveLocation(config, "spawns.attackers", attackerSpawn);
        }
        if (defenderSpawn != null) {
            saveLocation(config, "spawns.defenders", defenderSpawn);
        }
        if (spectatorSpawn != null) {
            saveLocation(config, "spawns.spectator", spectatorSpawn);
        }

        saveSpawnZone(config, "spawn-zones.lobby", lobbySpawnZone);
        saveSpawnZone(config, "spawn-zones.attackers", attackerSpawnZone);
        saveSpawnZone(config, "spawn-zones.defenders", defenderSpawnZone);
        saveSpawnZone(config, "spawn-zones.spectator", spectatorSpawnZone);

        for (Map.Entry<String, BombSite> entry : bombSites.entrySet()) {
            // Each site gets its own section, for example "bombsites.A", which BombSite.save fills
            // with its zone and plant point.
            ConfigurationSection bombSiteSection = config.createSection("bombsites." + entry.getKey());
            if (bombSiteSection != null) {
                entry.getValue().save(bombSiteSection);
            }
        }

        if (attackerBuyZone != null) {
            ConfigurationSection buyZoneSection = config.createSection("buy-zones.attackers");
            if (buyZoneSection != null) {
                attackerBuyZone.save(buyZoneSection);
            }
        }
        if (defenderBuyZone != null) {
            ConfigurationSection buyZoneSection = config.createSection("buy-zones.defenders");
            if (buyZoneSection != null) {
                defenderBuyZone.save(buyZoneSection);
            }
        }

        if (arenaBoundary != null) {
            ConfigurationSection boundarySection = config.createSection("boundary");
            if (boundarySection != null) {
                arenaBoundary.save(boundarySection);
            }
        }
    }

    /**
     * A spawn point, buy zone or boundary whose key is absent keeps its current value, while spawn
     * zones become null, and sites are added to the existing map.
     */
    public void load(YamlConfiguration config) {
        this.displayName = config.getString("display-name", id);
        this.enabled = config.getBoolean("enabled", false);
        this.loadedIncomplete = false;

        // Check world references consistency: verify all referenced world names exist
        for (String key : config.getKeys(true)) {
            if (key.endsWith(".world")) {
                String worldName = config.getString(key);
                // A single unloaded world marks the whole arena, even when every other point
                // resolves.
                if (worldName != null && Bukkit.getWorld(worldName) == null) {
                    loadedIncomplete = true;
                    Bukkit.getLogger().warning("[SiteZero] Arena '" + id + "' references unloaded world '" + worldName + "' - arena loaded incompletely and will not be saved.");
                }
            }
        }

        if (config.contains("spawns.lobby")) {
            // loadLocation returns null for an unloaded world, which overwrites the field and
            // makes isReady false.
            lobbySpawn = loadLocation(config, "spawns.lobby");
        }
        if (config.contains("spawns.attackers")) {
            attackerSpawn = loadLocation(config, "spawns.attackers");
        }
        if (config.contains("spawns.defenders")) {
            defenderSpawn = loadLocation(config, "spawns.defenders");
        }
        if (config.contains("spawns.spectator")) {
            spectatorSpawn = loadLocation(config, "spawns.spectator");
        }

        lobbySpawnZone = loadSpawnZone(config, "spawn-zones.lobby");
        attackerSpawnZone = loadSpawnZone(config, "spawn-zones.attackers");
        defenderSpawnZone = loadSpawnZone(config, "spawn-zones.defenders");
        spectatorSpawnZone = loadSpawnZone(config, "spawn-zones.spectator");

        ConfigurationSection bombsitesSection = config.getConfigurationSection("bombsites");
        if (bombsitesSection != null) {
            // getKeys(false) yields only the direct children, such as "A" and "B".
            for (String key : bombsitesSection.getKeys(false)) {
                BombSite bombSite = new BombSite(key);
                bombSite.load(bombsitesSection.getConfigurationSection(key));
                bombSites.put(key, bombSite);
            }
        }

        if (config.contains("buy-zones.attackers")) {
            // A fresh Zone replaces the old one only when the key is present.
            attackerBuyZone = new Zone();
            attackerBuyZone.load(config.getConfigurationSection("buy-zones.attackers"));
        }
        if (config.contains("buy-zones.defenders")) {
            defenderBuyZone = new Zone();
            defenderBuyZone.load(config.getConfigurationSection("buy-zones.defenders"));
        }

        if (config.contains("boundary")) {
            arenaBoundary = new Zone();
            arenaBoundary.load(config.getConfigurationSection("boundary"));
        }
    }

    /**
     * A null zone writes nothing, so its path is missing from the file.
     */
    private void saveSpawnZone(YamlConfiguration config, String path, Zone zone) {
        if (zone == null) {
            return;
        }
        ConfigurationSection section = config.createSection(path);
        if (section != null) {
            zone.save(section);
        }
    }

    /**
     * An absent section yields null, which clears that spawn zone on load.
     */
    private Zone loadSpawnZone(YamlConfiguration config, String path) {
        ConfigurationSection section = config.getConfigurationSection(path);
        if (section == null) {
            return null;
        }
        Zone zone = new Zone();
        zone.load(section);
        return zone;
    }

    /**
     * With corners at (10.7, 64, -3.2) and (14.1, 66, 0.9) the bounds floor to x 10..14, z -4..0
     * and y 64..66, and up to 24 random columns in that box are tried before falling back.
     */
    private Location pickSpawn(Zone zone, Location point) {
        if (zone == null || !zone.isComplete()) {
            return point;
        }

        Location p1 = zone.getPos1();
        Location p2 = zone.getPos2();
        // The world is taken from pos1 only; pos2 supplies coordinates alone.
        World world = p1.getWorld();
        if (world == null) {
            return point;
        }

        int minX = (int) Math.floor(Math.min(p1.getX(), p2.getX()));
        int maxX = (int) Math.floor(Math.max(p1.getX(), p2.getX()));
        int minZ = (int) Math.floor(Math.min(p1.getZ(), p2.getZ()));
        int maxZ = (int) Math.floor(Math.max(p1.getZ(), p2.getZ()));
        int minY = (int) Math.floor(Math.min(p1.getY(), p2.getY()));
        int maxY = (int) Math.floor(Math.max(p1.getY(), p2.getY()));
        // A sampled spot takes the facing of the stored point, or 0 when there is none.
        float yaw = point != null ? point.getYaw() : 0f;
        float pitch = point != null ? point.getPitch() : 0f;

        ThreadLocalRandom random = ThreadLocalRandom.current();
        for (int i = 0; i < 24; i++) {
            // A one-block-wide zone uses its single column instead of drawing a random offset.
            int x = minX + (maxX > minX ? random.nextInt(maxX - minX + 1) : 0);
            int z = minZ + (maxZ > minZ ? random.nextInt(maxZ - minZ + 1) : 0);
            Location safe = findSafeSpawn(world, x, z, minY, maxY, yaw, pitch);
            if (safe != null) {
                return safe;
            }
        }

        // After 24 failed columns the stored point wins; with no point, the zone centre one block
        // above the top is used, which is (12.5, 67, -1.5) for the example above.
        if (point != null) {
            return point;
        }
        return new Location(world, (minX + maxX) / 2.0 + 0.5, maxY + 1, (minZ + maxZ) / 2.0 + 0.5, yaw, pitch);
    }

    /**
     * Scans upward from minY to maxY + 1 and returns the first block centre whose feet and head
     * blocks are passable and whose block below is not; null when the column has no such spot.
     */
    private Location findSafeSpawn(World world, int x, int z, int minY, int maxY, float yaw, float pitch) {
        for (int y = minY; y <= maxY + 1; y++) {
            Block feet = world.getBlockAt(x, y, z);
            Block head = world.getBlockAt(x, y + 1, z);
            Block below = world.getBlockAt(x, y - 1, z);
            if (feet.isPassable() && head.isPassable() && !below.isPassable()) {
                return new Location(world, x + 0.5, y, z + 0.5, yaw, pitch);
            }
        }
        return null;
    }

    /**
     * Writes world name, x, y, z, yaw and pitch under the path; a point with no world is skipped.
     */
    private void saveLocation(YamlConfiguration config, String path, Location loc) {
        if (loc.getWorld() == null) {
            return;
        }
        config.set(path + ".world", loc.getWorld().getName());
        config.set(path + ".x", loc.getX());
        config.set(path + ".y", loc.getY());
        config.set(path + ".z", loc.getZ());
        config.set(path + ".yaw", loc.getYaw());
        config.set(path + ".pitch", loc.getPitch());
    }

    /**
     * Returns null silently when no world name is stored and with a warning when the world is not
     * loaded; a missing coordinate reads as 0.0 through getDouble.
     */
    private Location loadLocation(YamlConfiguration config, String path) {
        String worldName = config.getString(path + ".world");
        if (worldName == null) {
            return null;
        }
        World world = Bukkit.getWorld(worldName);
        if (world == null) {
            Bukkit.getLogger().warning("[SiteZero] World '" + worldName + "' not found while loading arena '" + id + "' location '" + path + "'");
            return null;
        }
        return new Location(world,
            config.getDouble(path + ".x"),
            config.getDouble(path + ".y"),
            config.getDouble(path + ".z"),
            (float) config.getDouble(path + ".yaw"),
            (float) config.getDouble(path + ".pitch"));
    }

    public String getId() {
        return id;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isLoadedIncomplete() {
        return loadedIncomplete;
    }

    public Location getLobbySpawn() {
        // Not a plain getter: with a complete lobby zone each call may return a different random
        // spot, as do the three spawn getters below.
        return pickSpawn(lobbySpawnZone, lobbySpawn);
    }

    public void setLobbySpawn(Location lobbySpawn) {
        this.lobbySpawn = lobbySpawn;
    }

    public Location getAttackerSpawn() {
        return pickSpawn(attackerSpawnZone, attackerSpawn);
    }

    public void setAttackerSpawn(Location attackerSpawn) {
        this.attackerSpawn = attackerSpawn;
    }

    public Location getDefenderSpawn() {
        return pickSpawn(defenderSpawnZone, defenderSpawn);
    }

    public void setDefenderSpawn(Location defenderSpawn) {
        this.defenderSpawn = defenderSpawn;
    }

    public Location getSpectatorSpawn() {
        return pickSpawn(spectatorSpawnZone, spectatorSpawn);
    }

    public void setSpectatorSpawn(Location spectatorSpawn) {
        this.spectatorSpawn = spectatorSpawn;
    }

    public Zone getLobbySpawnZone() {
        return lobbySpawnZone;
    }

    public void setLobbySpawnZone(Zone zone) {
        this.lobbySpawnZone = zone;
    }

    public Zone getAttackerSpawnZone() {
        return attackerSpawnZone;
    }

    public void setAttackerSpawnZone(Zone zone) {
        this.attackerSpawnZone = zone;
    }

    public Zone getDefenderSpawnZone() {
        return defenderSpawnZone;
    }

    public void setDefenderSpawnZone(Zone zone) {
        this.defenderSpawnZone = zone;
    }

    public Zone getSpectatorSpawnZone() {
        return spectatorSpawnZone;
    }

    public void setSpectatorSpawnZone(Zone zone) {
        this.spectatorSpawnZone = zone;
    }

    /**
     * The live map, so sites added or removed through it change this arena directly.
     */
    public Map<String, BombSite> getBombSites() {
        return bombSites;
    }

    public Zone getAttackerBuyZone() {
        return attackerBuyZone;
    }

    public void setAttackerBuyZone(Zone zone) {
        this.attackerBuyZone = zone;
    }

    public Zone getDefenderBuyZone() {
        return defenderBuyZone;
    }

    public void setDefenderBuyZone(Zone zone) {
        this.defenderBuyZone = zone;
    }

    public Zone getArenaBoundary() {
        return arenaBoundary;
    }

    public void setArenaBoundary(Zone boundary) {
        this.arenaBoundary = boundary;
    }
}
