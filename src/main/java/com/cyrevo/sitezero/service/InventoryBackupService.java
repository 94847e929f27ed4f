package com.cyrevo.sitezero.service;

import com.cyrevo.sitezero.SiteZero;
import com.cyrevo.sitezero.persistence.InventoryBackup;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Base64;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.io.BukkitObjectInputStream;
import org.bukkit.util.io.BukkitObjectOutputStream;

/**
 * Saves a player's original inventory/gamemode/location so it can be put back after a match,
 * then cleared from the database. Inventory is serialized with BukkitObjectOutputStream and
 * Base64-encoded into a string.
 */
public class InventoryBackupService {

    private final SiteZero plugin;

    public InventoryBackupService(SiteZero plugin) {
        this.plugin = plugin;
    }

    /**
     * Save the player's current state. A serialization failure aborts the save - an existing
     * backup is never overwritten with an empty inventory.
     */
    public void save(Player player, ItemStack[] contents, GameMode gameMode, Location location) {
        final String data;
        try {
            data = encodeItems(contents);
        } catch (IOException e) {
            plugin.getLogger().warning("Could not serialize inventory for " + player.getName()
                    + " - backup skipped: " + e.getMessage());
            return;
        }
        // A null gamemode is stored as SURVIVAL.
        final String gm = gameMode != null ? gameMode.name() : GameMode.SURVIVAL.name();

        if (location != null && location.getWorld() != null) {
            plugin.getDatabase().saveInventoryBackup(
                    player.getUniqueId(), data,
                    gm,
                    location.getWorld().getName(), location.getX(), location.getY(), location.getZ(),
                    location.getYaw(), location.getPitch());
        } else {
            // Without a usable world, the world is stored as null so that restore skips the
            // teleport. The zero coordinates are never read.
            plugin.getDatabase().saveInventoryBackup(player.getUniqueId(), data,
                    gm,
                    null, 0, 0, 0, 0, 0);
        }
    }

    /** Restore a player's saved backup (if any), then delete the row. Safe to call when no backup exists. */
    public void restore(Player player) {
        UUID uuid = player.getUniqueId();
        // The callback may run off the main thread, so only decoding happens here. Player changes
        // are passed to runTask.
        plugin.getDatabase().loadInventoryBackup(uuid).thenAccept(backup -> {
            if (backup == null) return;
            // Decode the ItemStacks in the load callback; only applying them runs on the main thread.
            final ItemStack[] contents;
            try {
                // Any failure, including a bad cast or bad Base64, keeps the row so a later
                // restore can try again.
                contents = decodeItems(backup.data());
            } catch (Exception e) {
                // Leave the row in place. Do NOT wipe the inventory here.
                plugin.getLogger().severe("Could not decode inventory backup for " + player.getName()
                        + " - inventory left untouched: " + e.getMessage());
                return;
            }
            Bukkit.getScheduler().runTask(plugin, () -> applyBackup(player, backup, contents));
        });
    }

    private void applyBackup(Player player, InventoryBackup backup, ItemStack[] contents) {
        // A player who went offline keeps the row, so the backup can be restored on a later call.
        if (!player.isOnline()) return;

        // Replace the current inventory with the original one.
        player.getInventory().setContents(contents);

        // Return the saved gamemode.
        if (backup.gamemode() != null) {
            try {
                // A stored gamemode name the enum does not know falls back to SURVIVAL.
                player.setGameMode(GameMode.valueOf(backup.gamemode()));
            } catch (IllegalArgumentException ignored) {
                player.setGameMode(GameMode.SURVIVAL);
            }
        }

        // Return the saved location, if one was stored and its world is loaded.
        if (backup.world() != null) {
            World world = Bukkit.getWorld(backup.world());
            if (world != null) {
                player.teleport(new Location(world, backup.x(), backup.y(), backup.z(),
                        backup.yaw(), backup.pitch()));
            }
        }

        // The row is deleted only after the inventory, gamemode and location have been applied.
        clear(player.getUniqueId());
        plugin.getLogger().info("Restored pre-match inventory for " + player.getName());
    }

    /** Drop a backup row. */
    public void clear(UUID id) {
        plugin.getDatabase().deleteInventoryBackup(id);
    }

    /** Restore + delete backups for every online player who is not in a match. */
    public void restoreOnlinePlayers() {
        for (Player player : plugin.getServer().getOnlinePlayers()) {
            // Players still in a match are skipped, so their match inventory is not overwritten.
            if (plugin.getMatchManager().getPlayerMatch(player) == null) {
                restore(player);
            }
        }
    }

    // ---- Base64 ItemStack[] codec (BukkitObjectOutputStream is Serializable-based) ----

    private String encodeItems(ItemStack[] items) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try (BukkitObjectOutputStream out = new BukkitObjectOutputStream(bos)) {
            // The length is written first, so decoding rebuilds an array of the same size, null
            // slots included.
            out.writeInt(items.length);
            for (ItemStack item : items) {
                out.writeObject(item);
            }
        }
        return Base64.getEncoder().encodeToString(bos.toByteArray());
    }

    private ItemStack[] decodeItems(String data) throws IOException, ClassNotFoundException {
        byte[] bytes = Base64.getDecoder().decode(data);
        try (BukkitObjectInputStream in = new BukkitObjectInputStream(new ByteArrayInputStream(bytes))) {
            int length = in.readInt();
            ItemStack[] items = new ItemStack[length];
            for (int i = 0; i < length; i++) {
                items[i] = (ItemStack) in.readObject();
            }
            return items;
        }
    }
}
