/*
 * Bukkit plugin entry point that builds every service in onEnable, loads config, messages,
 * weapons, arenas and the database in that order, and then registers listeners, the sitezero
 * command and two repeating tasks. Services are given this plugin and reach one another through
 * its getters, which return null until the matching constructor has run. An exception anywhere in
 * startup is logged and the plugin disables itself. onDisable stops matches, saves arenas, clears
 * scoreboards, holograms and grenades, cancels tasks and only then closes the database.
 */
package com.cyrevo.sitezero;

import com.cyrevo.sitezero.arena.ArenaManager;
import com.cyrevo.sitezero.command.SiteZeroCommand;
import com.cyrevo.sitezero.command.SiteZeroTabCompleter;
import com.cyrevo.sitezero.config.ConfigManager;
import com.cyrevo.sitezero.config.MessageManager;
import com.cyrevo.sitezero.economy.EconomyService;
import org.bstats.bukkit.Metrics;
import org.bstats.charts.SimplePie;
import com.cyrevo.sitezero.listener.CombatListener;
import com.cyrevo.sitezero.listener.PlayerListener;
import com.cyrevo.sitezero.listener.WorldListener;
import com.cyrevo.sitezero.match.Match;
import com.cyrevo.sitezero.match.MatchManager;
import com.cyrevo.sitezero.match.MatchState;
import com.cyrevo.sitezero.model.PlayerSession;
import com.cyrevo.sitezero.persistence.Database;
import com.cyrevo.sitezero.service.BombService;
import com.cyrevo.sitezero.service.GrenadeService;
import com.cyrevo.sitezero.service.InventoryBackupService;
import com.cyrevo.sitezero.service.ScoreboardService;
import com.cyrevo.sitezero.service.ShopService;
import com.cyrevo.sitezero.util.HologramManager;
import com.cyrevo.sitezero.util.UpdateChecker;
import com.cyrevo.sitezero.weapon.WeaponManager;

import java.io.File;
import java.util.logging.Level;

import org.bukkit.GameMode;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public class SiteZero extends JavaPlugin {
    /**
     * Set at the start of onEnable; getInstance returns null before that.
     */
    private static SiteZero instance;

    private ConfigManager configManager;
    private MessageManager messageManager;
    private Database database;
    private ArenaManager arenaManager;
    private MatchManager matchManager;
    private WeaponManager weaponManager;
    private EconomyService economyService;
    private BombService bombService;
    private ShopService shopService;
    private ScoreboardService scoreboardService;
    private HologramManager hologramManager;
    private GrenadeService grenadeService;
    private CombatListener combatListener;
    private InventoryBackupService inventoryBackupService;
    private UpdateChecker updateChecker;
    /**
     * Set first in onDisable and read through isShuttingDown; volatile so a read from another
     * thread sees the write.
     */
    private volatile boolean shuttingDown;

    @Override
    public void onEnable() {
        // Assigned before any service is constructed, so the static getInstance already works for
        // them.
        instance = this;

        if (!getDataFolder().exists()) {
            getDataFolder().mkdirs();
        }

        // mkdirs also creates a missing parent and simply returns false when the folder already
        // exists.
        new File(getDataFolder(), "arenas").mkdirs();

        // Everything up to the success log sits in one try, so any failure leaves the plugin half
        // built and falls through to the disable below.
        try {
            // All services are constructed before any load call, so a service that reaches another
            // through a getter during loading gets an object, not null.
            configManager = new ConfigManager(this);
            messageManager = new MessageManager(this);
            database = new Database(this);
            weaponManager = new WeaponManager(this);
            economyService = new EconomyService(this);
            arenaManager = new ArenaManager(this);
            matchManager = new MatchManager(this);
            bombService = new BombService(this);
            shopService = new ShopService(this);
            scoreboardService = new ScoreboardService(this);
            hologramManager = new HologramManager(this);
            grenadeService = new GrenadeService(this);
            inventoryBackupService = new InventoryBackupService(this);

            // Config is loaded first because the later steps and the timers below read settings
            // from it.
            configManager.loadConfig();
            messageManager.loadMessages();
            weaponManager.loadWeapons();
            arenaManager.loadArenas();
            database.initialize();
            hologramManager.removeOrphanedHolograms();

            // Restore inventories of players already online before listeners are registered
            inventoryBackupService.restoreOnlinePlayers();

            // Only the combat listener is kept in a field, for getCombatListener; the other
            // listeners are not stored.
            combatListener = new CombatListener(this);
            getServer().getPluginManager().registerEvents(new PlayerListener(this), this);
            getServer().getPluginManager().registerEvents(combatListener, this);
            getServer().getPluginManager().registerEvents(new WorldListener(this), this);
            getServer().getPluginManager().registerEvents(grenadeService, this);

            // Bukkit's getCommand returns null for a command not declared in plugin.yml, and the
            // resulting exception would disable the plugin through the catch below.
            getCommand("sitezero").setExecutor(new SiteZeroCommand(this));
            getCommand("sitezero").setTabCompleter(new SiteZeroTabCompleter(this));

            // The setting is in seconds and is multiplied by 20 ticks per second: the default 300
            // gives 6000 ticks, used both as the first delay and as the period.
            int saveInterval = configManager.getConfig().getInt("auto-save-interval", 300);
            // Runs on the main server thread, writing both arena files and stats on every cycle.
            getServer().getScheduler().runTaskTimer(this, () -> {
                arenaManager.saveArenas();
                database.saveAllStats();
            }, saveInterval * 20L, saveInterval * 20L);

            // Keep dead match spectators locked onto an alive teammate every 5 ticks.
            getServer().getScheduler().runTaskTimer(this, this::enforceSpectatorTargets, 40L, 5L);

            // Created even when checking is off, so getUpdateChecker never returns null after
            // startup.
            updateChecker = new UpdateChecker(this);
            if (configManager.getConfig().getBoolean("update-checker", true)) {
                updateChecker.checkAsync();
            }

            Metrics metrics = new Metrics(this, 31946);
            // The pie reports the arena count as text, so three loaded arenas are sent as "3".
            metrics.addCustomChart(new SimplePie("arenas", () -> String.valueOf(arenaManager.getArenas().size())));

            getLogger().info("SiteZero has been enabled!");
        } catch (Exception e) {
            // Logged with the stack trace before disabling; Bukkit then calls onDisable, whose
            // null checks cover services that were never built.
            getLogger().log(Level.SEVERE, "Failed to initialize SiteZero!", e);
            getServer().getPluginManager().disablePlugin(this);
        }
    }

    /**
     * Scheduled every 5 ticks after a 40 tick delay; it only acts on spectator-mode players in a
     * match who are dead and on a team.
     */
    private void enforceSpectatorTargets() {
        for (Player player : getServer().getOnlinePlayers()) {
            if (player.getGameMode() != GameMode.SPECTATOR) {
                continue;
            }

            Match match = matchManager.getPlayerMatch(player);
            if (match == null) {
                continue;
            }

            MatchState state = match.getState();
            // Any other match state is skipped, so spectators outside these three states are left
            // free.
            if (state != MatchState.LIVE && state != MatchState.BOMB_PLANTED && state != MatchState.ROUND_END) {
                continue;
            }

            PlayerSession session = match.getPlayerSession(player);
            // A missing session, a living player or a player with no team is not forced to follow
            // anyone.
            if (session == null || session.isAlive() || session.getTeam() == null) {
                continue;
            }

            // Check if current target is a valid alive teammate
            if (player.getSpectatorTarget() instanceof Player targetPlayer) {
                PlayerSession targetSession = match.getPlayerSession(targetPlayer);
                // Teams are compared with ==, so the target must hold the same team object as the
                // spectator.
                if (targetSession != null && targetSession.isAlive() && targetSession.getTeam() == session.getTeam()) {
                    continue;
                }
            }

            // Target is invalid or dead - re-lock onto an alive teammate
            for (Player teammate : match.getAliveTeamPlayers(session.getTeam())) {
                if (!teammate.equals(player)) {
                    player.setSpectatorTarget(teammate);
                    break;
                }
            }
        }
    }

    @Override
    public void onDisable() {
        // Raised before matches are stopped so that anything checking isShuttingDown during the
        // teardown below already sees it.
        shuttingDown = true;

        // Each step is null-checked because onDisable also runs after a startup failure that may
        // have left services unset.
        if (matchManager != null) {
            matchManager.stopAllMatches();
        }

        // Arenas are saved after matches stop, once in-match handling is done.
        if (arenaManager != null) {
            arenaManager.saveArenas();
        }

        if (scoreboardService != null) {
            scoreboardService.removeAllScoreboards();
        }

        if (hologramManager != null) {
            hologramManager.removeAllHolograms();
        }

        if (grenadeService != null) {
            grenadeService.cleanup();
        }

        // Cancelled before the database is closed so the auto-save timer cannot fire against a
        // closed database.
        getServer().getScheduler().cancelTasks(this);

        if (database != null) {
            database.close();
        }

        getLogger().info("SiteZero has been disabled!");
    }

    /**
     * Config, messages and weapons are reloaded in every case; arenas are reloaded only when no
     * match has active players, and false then tells the caller the arenas were kept.
     */
    public boolean reload() {
        configManager.loadConfig();
        messageManager.loadMessages();
        weaponManager.loadWeapons();
        if (matchManager.hasActivePlayers()) {
            return false;
        }
        arenaManager.loadArenas();
        return true;
    }

    public static SiteZero getInstance() {
        return instance;
    }

    public ConfigManager getConfigManager() {
        return configManager;
    }

    public MessageManager getMessageManager() {
        return messageManager;
    }

    public Database getDatabase() {
        return database;
    }

    public ArenaManager getArenaManager() {
        return arenaManager;
    }

    public MatchManager getMatchManager() {
        return matchManager;
    }

    public WeaponManager getWeaponManager() {
        return weaponManager;
    }

    public EconomyService getEconomyService() {
        return economyService;
    }

    public BombService getBombService() {
        return bombService;
    }

    public ShopService getShopService() {
        return shopService;
    }

    public ScoreboardService getScoreboardService() {
        return scoreboardService;
    }

    public HologramManager getHologramManager() {
        return hologramManager;
    }

    public GrenadeService getGrenadeService() {
        return grenadeService;
    }

    public CombatListener getCombatListener() {
        return combatListener;
    }

    public InventoryBackupService getInventoryBackupService() {
        return inventoryBackupService;
    }

    public boolean isShuttingDown() {
        return shuttingDown;
    }

    public UpdateChecker getUpdateChecker() {
        return updateChecker;
    }
}
