/*
 * Places floating text labels over an arena's bombsites A and B using invisible marker armor
 * stands, and tracks them per arena id so they can be removed later. createBombsiteHolograms
 * clears the arena's old stands, then spawns a center label and four corner labels for each site
 * whose zone has both corners and a world, and records the new list. Every stand also gets a
 * scoreboard tag, so removeOrphanedHolograms can find and delete such stands across all worlds
 * even when the map no longer holds them.
 */
package com.cyrevo.sitezero.util;

import com.cyrevo.sitezero.SiteZero;
import com.cyrevo.sitezero.arena.Arena;
import com.cyrevo.sitezero.arena.BombSite;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.EntityType;

public class HologramManager {

    private final SiteZero plugin;
    /**
     * Holds the stands spawned by the last createBombsiteHolograms call for each arena; an entry
     * is dropped once its stands are removed.
     */
    private final Map<String, List<ArmorStand>> arenaHolograms; // Arena ID -> List of hologram entities
    public static final String HOLOGRAM_TAG = "sitezero_hologram";

    public HologramManager(SiteZero plugin) {
        this.plugin = plugin;
        this.arenaHolograms = new HashMap<>();
    }

    /**
     * Create bombsite holograms for an arena
     */
    public void createBombsiteHolograms(Arena arena) {
        // Remove existing holograms
        removeHolograms(arena.getId());

        List<ArmorStand> holograms = new ArrayList<>();

        // Bombsite A
        BombSite siteA = arena.getBombSites().get("A");
        if (siteA != null && siteA.getZone() != null &&
            siteA.getZone().getPos1() != null && siteA.getZone().getPos2() != null) {

            // The center sits at the zone's lower Y: for corners (10,64,20) and (20,66,30) it is
            // (15,64,25), and the title goes three blocks up at (15,67,25).
            Location centerA = getCenterLocation(siteA.getZone().getPos1(), siteA.getZone().getPos2());
            if (centerA != null) {
                // Main text in center
                ArmorStand hologramA = createHologram(centerA.clone().add(0, 3, 0),
                    ChatColor.GOLD + "" + ChatColor.BOLD + "BOMBSITE A");
                holograms.add(hologramA);

                // Corner markers (4 corners of the zone)
                createBoundaryMarkers(siteA.getZone().getPos1(), siteA.getZone().getPos2(),
                    ChatColor.GOLD + "A", holograms);
            }
        }

        // Bombsite B
        BombSite siteB = arena.getBombSites().get("B");
        if (siteB != null && siteB.getZone() != null &&
            siteB.getZone().getPos1() != null && siteB.getZone().getPos2() != null) {

            Location centerB = getCenterLocation(siteB.getZone().getPos1(), siteB.getZone().getPos2());
            if (centerB != null) {
                // Main text in center
                ArmorStand hologramB = createHologram(centerB.clone().add(0, 3, 0),
                    ChatColor.YELLOW + "" + ChatColor.BOLD + "BOMBSITE B");
                holograms.add(hologramB);

                // Corner markers (4 corners of the zone)
                createBoundaryMarkers(siteB.getZone().getPos1(), siteB.getZone().getPos2(),
                    ChatColor.YELLOW + "B", holograms);
            }
        }

        // Replaces any earlier entry for this arena; the list is empty when neither site has a
        // usable zone.
        arenaHolograms.put(arena.getId(), holograms);
    }

    /**
     * Create boundary markers at corners of the zone
     */
    private void createBoundaryMarkers(Location pos1, Location pos2, String label, List<ArmorStand> holograms) {
        // Create 4 markers at the 4 corners
        // Corner 1 (pos1)
        holograms.add(createHologram(pos1.clone().add(0, 1, 0), label));

        // Corner 2 (pos2)
        holograms.add(createHologram(pos2.clone().add(0, 1, 0), label));

        // Corner 3 (x1, y1, z2)
        holograms.add(createHologram(new Location(pos1.getWorld(), pos1.getX(), pos1.getY() + 1, pos2.getZ()), label));

        // Corner 4 (x2, y2, z1)
        holograms.add(createHologram(new Location(pos1.getWorld(), pos2.getX(), pos2.getY() + 1, pos1.getZ()), label));
    }

    /**
     * Create an invisible armor stand with custom name
     */
    private ArmorStand createHologram(Location location, String text) {
        // Without a world there is nowhere to spawn, so null is returned; removeHolograms skips
        // null entries.
        if (location == null || location.getWorld() == null) {
            return null;
        }

        ArmorStand armorStand = (ArmorStand) location.getWorld().spawnEntity(
            location, EntityType.ARMOR_STAND);

        // Invisible, gravity-free and invulnerable with only its name shown, the stand acts as a
        // floating label, and marker mode shrinks its hitbox so players do not collide with it or
        // hit it.
        armorStand.setVisible(false);
        armorStand.setGravity(false);
        armorStand.setCanPickupItems(false);
        armorStand.setCustomName(text);
        armorStand.setCustomNameVisible(true);
        armorStand.setInvulnerable(true);
        armorStand.setMarker(true);
        // Non-persistent stands are not saved with their chunk, so the labels do not outlive the
        // running server.
        armorStand.setPersistent(false);

        // Tag for identification
        armorStand.addScoreboardTag(HOLOGRAM_TAG);

        return armorStand;
    }

    /**
     * Get center location of a zone
     */
    private Location getCenterLocation(Location pos1, Location pos2) {
        if (pos1 == null || pos2 == null || pos1.getWorld() == null) {
            return null;
        }

        double centerX = (pos1.getX() + pos2.getX()) / 2;
        double centerY = Math.min(pos1.getY(), pos2.getY());
        double centerZ = (pos1.getZ() + pos2.getZ()) / 2;

        return new Location(pos1.getWorld(), centerX, centerY, centerZ);
    }

    /**
     * Remove holograms for an arena
     */
    public void removeHolograms(String arenaId) {
        // Null or already dead stands are skipped, and an unknown arena id leaves everything
        // unchanged.
        List<ArmorStand> holograms = arenaHolograms.get(arenaId);
        if (holograms != null) {
            for (ArmorStand hologram : holograms) {
                if (hologram != null && !hologram.isDead()) {
                    hologram.remove();
                }
            }
            arenaHolograms.remove(arenaId);
        }
    }

    /**
     * Remove all holograms from all arenas
     */
    public void removeAllHolograms() {
        // Iterates over a copy of the keys because removeHolograms deletes map entries, which
        // would break iteration over the live key set.
        for (String arenaId : new ArrayList<>(arenaHolograms.keySet())) {
            removeHolograms(arenaId);
        }
    }

    /**
     * Remove every tagged hologram found in the server's worlds
     */
    public void removeOrphanedHolograms() {
        // Removes every tagged stand in every loaded world, including stands still tracked in the
        // map; the map itself is not changed.
        for (World world : plugin.getServer().getWorlds()) {
            for (ArmorStand stand : world.getEntitiesByClass(ArmorStand.class)) {
                if (stand.getScoreboardTags().contains(HOLOGRAM_TAG)) {
                    stand.remove();
                }
            }
        }
    }
}
