// Stand-in for the Paper API: a connected player. What it is sent is printed as plain text and kept for tests.
package org.bukkit.entity;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import net.kyori.adventure.title.Title;

import org.bukkit.ChatColor;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.Server;
import org.bukkit.Sound;
import org.bukkit.command.CommandSender;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.scoreboard.Scoreboard;
import com.destroystokyo.paper.event.player.PlayerStartSpectatingEntityEvent;

public class Player extends LivingEntity implements CommandSender {
    private final Server server;
    private final String name;
    private final boolean op;
    private final PlayerInventory inventory = new PlayerInventory();
    private final List<String> messages = Collections.synchronizedList(new ArrayList<>());
    private final List<String> actionBars = Collections.synchronizedList(new ArrayList<>());
    private final List<String> titles = Collections.synchronizedList(new ArrayList<>());
    private volatile boolean online = true;
    private GameMode gameMode = GameMode.SURVIVAL;
    private Scoreboard scoreboard;
    private Entity spectatorTarget;
    private boolean sneaking;
    private InventoryView openView;

    public Player(Server server, String name, boolean op, Location location) {
        super(offlineUuid(name), location);
        this.server = server;
        this.name = name;
        this.op = op;
        this.scoreboard = server.getScoreboardManager().getMainScoreboard();
    }

    /** The UUID an offline-mode server gives this name. */
    public static UUID offlineUuid(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean hasPermission(String permission) {
        return op || server.isDefaultPermission(permission);
    }

    public boolean isOnline() {
        return online;
    }

    /** Stand-in: the player left the server. */
    public void disconnect() {
        online = false;
        remove();
    }

    @Override
    public void sendMessage(String message) {
        received(messages, "", ChatColor.stripColor(message));
    }

    @Override
    public void sendMessage(Component message) {
        sendMessage(plain(message));
    }

    @Override
    public void sendActionBar(Component message) {
        received(actionBars, " action bar", ChatColor.stripColor(plain(message)));
    }

    @Override
    public void showTitle(Title title) {
        received(titles, " title", ChatColor.stripColor(plain(title.title()) + " | " + plain(title.subtitle())));
    }

    private void received(List<String> log, String kind, String text) {
        log.add(text);
        server.print("[" + name + kind + "] " + text);
    }

    private static String plain(Component component) {
        return PlainTextComponentSerializer.plainText().serialize(component);
    }

    /** Stand-in: the chat lines this player was sent, in plain text. */
    public List<String> getMessages() {
        synchronized (messages) {
            return new ArrayList<>(messages);
        }
    }

    /** Stand-in: the action bars this player was sent, in plain text. */
    public List<String> getActionBars() {
        synchronized (actionBars) {
            return new ArrayList<>(actionBars);
        }
    }

    /** Stand-in: the titles this player was shown, as "title | subtitle". */
    public List<String> getTitles() {
        synchronized (titles) {
            return new ArrayList<>(titles);
        }
    }

    public PlayerInventory getInventory() {
        return inventory;
    }

    public GameMode getGameMode() {
        return gameMode;
    }

    public void setGameMode(GameMode mode) {
        // No PlayerGameModeChangeEvent is fired here, unlike Paper, where a handler can cancel the
        // change.
        this.gameMode = mode;
        if (mode != GameMode.SPECTATOR) {
            spectatorTarget = null;
        }
    }

    /**
     * This stub has an empty body, so the food level is ignored, unlike Paper, which sets the
     * player's hunger.
     */
    public void setFoodLevel(int foodLevel) {
    }

    public void setSaturation(float saturation) {
    }

    public boolean isSneaking() {
        return sneaking;
    }

    public void setSneaking(boolean sneaking) {
        this.sneaking = sneaking;
    }

    public Scoreboard getScoreboard() {
        return scoreboard;
    }

    public void setScoreboard(Scoreboard scoreboard) {
        this.scoreboard = scoreboard;
    }

    public InventoryView openInventory(Inventory top) {
        openView = new InventoryView(this, top);
        return openView;
    }

    public void closeInventory() {
        // This stub only drops the view and fires no InventoryCloseEvent, unlike Paper.
        openView = null;
    }

    public InventoryView getOpenInventory() {
        return openView;
    }

    public Entity getSpectatorTarget() {
        return spectatorTarget;
    }

    /** Only a spectator follows a target; the change can be cancelled by PlayerStartSpectatingEntityEvent. */
    public void setSpectatorTarget(Entity target) {
        if (gameMode != GameMode.SPECTATOR) {
            return;
        }
        if (target != null) {
            PlayerStartSpectatingEntityEvent event = new PlayerStartSpectatingEntityEvent(this, target);
            server.getPluginManager().callEvent(event);
            if (event.isCancelled()) {
                return;
            }
        }
        spectatorTarget = target;
    }

    /**
     * This stub plays nothing and has an empty body, unlike Paper, which sends the sound to this
     * player's client.
     */
    public void playSound(Location location, Sound sound, float volume, float pitch) {
    }

    public <T> void spawnParticle(Particle particle, Location location, int count, double dx, double dy, double dz,
            double extra, T data) {
    }

    /** Fires PlayerDeathEvent; unless the inventory is kept, it is cleared and the drops fall. */
    @Override
    protected void die() {
        List<ItemStack> drops = new ArrayList<>();
        for (ItemStack item : inventory.getContents()) {
            if (item != null) {
                drops.add(item);
            }
        }
        PlayerDeathEvent event = new PlayerDeathEvent(this, drops, 0, Component.text(name + " died"));
        server.getPluginManager().callEvent(event);
        if (!event.getKeepInventory()) {
            inventory.clear();
            for (ItemStack drop : event.getDrops()) {
                getWorld().dropItemNaturally(getLocation(), drop);
            }
        }
        if (event.deathMessage() != null) {
            // The death message only goes to the server output here, whereas Paper broadcasts it
            // to the players.
            server.print(plain(event.deathMessage()));
        }
    }

    public Spigot spigot() {
        return new Spigot();
    }

    public class Spigot {
        /** Brings a dead player back where PlayerRespawnEvent says, at full health. */
        public void respawn() {
            if (!isDead() || !online) {
                return;
            }
            // The first world's spawn is always offered here, unlike Paper, which can also pick a
            // bed or respawn anchor location.
            PlayerRespawnEvent event = new PlayerRespawnEvent(Player.this, server.getWorlds().get(0).getSpawnLocation());
            server.getPluginManager().callEvent(event);
            restoreHealth();
            teleport(event.getRespawnLocation());
        }
    }
}
