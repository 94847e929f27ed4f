/*
 * Keeps player stats and inventory backups in a SQLite file, and runs every statement on one
 * worker thread, so tasks execute one at a time in the order they were queued. run queues work
 * whose result is not needed, and query returns a CompletableFuture; both log a SQLException
 * rather than pass it on. Stats of players loaded with loadPlayerStats live in cachedStats and
 * change there, while increments for anyone else go straight to the row. initialize must be queued
 * before any other task, since every task uses the connection it opens, and close must come last.
 */
package com.cyrevo.sitezero.persistence;

import com.cyrevo.sitezero.SiteZero;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.logging.Level;

/**
 * Player stats and inventory backups in SQLite. All database work runs on one worker thread, in
 * the order it was asked for; online players' stats are kept in memory and written back on
 * unload, on auto-save and on close.
 */
public class Database {
    /**
     * Column order here must match the values array in writeStats, which binds them by position.
     */
    private static final String[] STAT_COLUMNS = {
            "kills", "deaths", "wins", "losses", "bombs_planted", "bombs_defused", "headshots", "money_earned", "assists"
    };

    private final SiteZero plugin;
    /**
     * The single thread both orders the work and is the only thread that touches connection.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor(r -> new Thread(r, "SiteZero database"));
    private final Map<UUID, PlayerStats> cachedStats = new ConcurrentHashMap<>();
    private Connection connection;

    public Database(SiteZero plugin) {
        this.plugin = plugin;
    }

    /**
     * Opens the file named by database.file in the data folder and creates the tables when absent.
     */
    public void initialize() {
        File file = new File(plugin.getDataFolder(),
                plugin.getConfigManager().getConfig().getString("database.file", "sitezero.db"));
        run(() -> {
            // Opened on the worker, so every statement runs on that thread; SQLite creates the
            // file when it is absent.
            connection = DriverManager.getConnection("jdbc:sqlite:" + file.getAbsolutePath());
            try (Statement statement = connection.createStatement()) {
                // The join puts the type after each column but the last, and the trailing literal
                // completes it: kills INTEGER NOT NULL DEFAULT 0, deaths ..., assists INTEGER NOT
                // NULL DEFAULT 0.
                statement.executeUpdate("CREATE TABLE IF NOT EXISTS player_stats (uuid TEXT PRIMARY KEY, "
                        + String.join(" INTEGER NOT NULL DEFAULT 0, ", STAT_COLUMNS) + " INTEGER NOT NULL DEFAULT 0)");
                statement.executeUpdate("CREATE TABLE IF NOT EXISTS inventory_backups (uuid TEXT PRIMARY KEY, "
                        + "data TEXT NOT NULL, gamemode TEXT, world TEXT, x REAL, y REAL, z REAL, yaw REAL, pitch REAL)");
            }
        });
    }

    private interface SqlWork<T> {
        T call() throws SQLException;
    }

    private interface SqlTask {
        void run() throws SQLException;
    }

    private void run(SqlTask task) {
        // Fire and forget: only SQLException is caught and logged, and the caller learns nothing
        // of success.
        worker.execute(() -> {
            try {
                task.run();
            } catch (SQLException e) {
                plugin.getLogger().log(Level.SEVERE, "Database error", e);
            }
        });
    }

    private <T> CompletableFuture<T> query(SqlWork<T> work) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                return work.call();
            } catch (SQLException e) {
                plugin.getLogger().log(Level.SEVERE, "Database error", e);
                // A failed query completes its future with null, the same value a missing row
                // gives.
                return null;
            }
        }, worker);
    }

    // ==================== PLAYER STATS ====================

    public void loadPlayerStats(UUID uuid) {
        run(() -> {
            PlayerStats stats = readStats(uuid);
            // A player with no row is cached with a fresh PlayerStats, so later increments change
            // the cache rather than the table.
            cachedStats.put(uuid, stats != null ? stats : new PlayerStats(uuid));
        });
    }

    public void unloadPlayerStats(UUID uuid) {
        run(() -> {
            // Removed before writing, so increments queued after this task go to the table
            // directly.
            PlayerStats stats = cachedStats.remove(uuid);
            if (stats != null) {
                // A player who was never loaded has nothing cached, so nothing is written.
                writeStats(stats);
            }
        });
    }

    public void saveAllStats() {
        run(() -> {
            for (PlayerStats stats : cachedStats.values()) {
                writeStats(stats);
            }
        });
    }

    /**
     * The cached or stored stats, or null when the player has none.
     */
    public CompletableFuture<PlayerStats> getPlayerStats(UUID uuid) {
        // Runs on the worker, so every increment queued earlier is seen; a cached player gets the
        // very object the cache holds, not a copy.
        return query(() -> cachedStats.containsKey(uuid) ? cachedStats.get(uuid) : readStats(uuid));
    }

    public void incrementKills(UUID uuid) {
        increment(uuid, stats -> stats.setKills(stats.getKills() + 1));
    }

    public void incrementDeaths(UUID uuid) {
        increment(uuid, stats -> stats.setDeaths(stats.getDeaths() + 1));
    }

    public void incrementWins(UUID uuid) {
        increment(uuid, stats -> stats.setWins(stats.getWins() + 1));
    }

    public void incrementLosses(UUID uuid) {
        increment(uuid, stats -> stats.setLosses(stats.getLosses() + 1));
    }

    public void incrementBombsPlanted(UUID uuid) {
        increment(uuid, stats -> stats.setBombsPlanted(stats.getBombsPlanted() + 1));
    }

    public void incrementBombsDefused(UUID uuid) {
        increment(uuid, stats -> stats.setBombsDefused(stats.getBombsDefused() + 1));
    }

    public void incrementHeadshots(UUID uuid) {
        increment(uuid, stats -> stats.setHeadshots(stats.getHeadshots() + 1));
    }

    public void incrementAssists(UUID uuid) {
        increment(uuid, stats -> stats.setAssists(stats.getAssists() + 1));
    }

    public void incrementMoneyEarned(UUID uuid, int amount) {
        increment(uuid, stats -> stats.setMoneyEarned(stats.getMoneyEarned() + amount));
    }

    /**
     * Changes the cached stats, or the stored row of a player who is not cached.
     */
    private void increment(UUID uuid, Consumer<PlayerStats> change) {
        run(() -> {
            // Queued like every other task, so an increment queued after loadPlayerStats finds the
            // cache filled.
            PlayerStats cached = cachedStats.get(uuid);
            if (cached != null) {
                change.accept(cached);
                return;
            }
            // Read, change and write happen in one task, so no other database work runs between
            // them; incrementMoneyEarned(uuid, 300) on a stored 1200 writes 1500.
            PlayerStats stored = readStats(uuid);
            PlayerStats stats = stored != null ? stored : new PlayerStats(uuid);
            change.accept(stats);
            writeStats(stats);
        });
    }

    /**
     * Null when the table has no row for the uuid.
     */
    private PlayerStats readStats(UUID uuid) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement("SELECT * FROM player_stats WHERE uuid = ?")) {
            statement.setString(1, uuid.toString());
            try (ResultSet row = statement.executeQuery()) {
                if (!row.next()) {
                    return null;
                }
                PlayerStats stats = new PlayerStats(uuid);
                stats.setKills(row.getInt("kills"));
                stats.setDeaths(row.getInt("deaths"));
                stats.setWins(row.getInt("wins"));
                stats.setLosses(row.getInt("losses"));
                stats.setBombsPlanted(row.getInt("bombs_planted"));
                stats.setBombsDefused(row.getInt("bombs_defused"));
                stats.setHeadshots(row.getInt("headshots"));
                stats.setMoneyEarned(row.getInt("money_earned"));
                stats.setAssists(row.getInt("assists"));
                return stats;
            }
        }
    }

    private void writeStats(PlayerStats stats) throws SQLException {
        // INSERT OR REPLACE replaces the whole row keyed by uuid; the ten placeholders are the
        // uuid and the nine STAT_COLUMNS.
        try (PreparedStatement statement = connection.prepareStatement("INSERT OR REPLACE INTO player_stats (uuid, "
                + String.join(", ", STAT_COLUMNS) + ") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)")) {
            statement.setString(1, stats.getUuid().toString());
            int[] values = {stats.getKills(), stats.getDeaths(), stats.getWins(), stats.getLosses(),
                    stats.getBombsPlanted(), stats.getBombsDefused(), stats.getHeadshots(), stats.getMoneyEarned(),
                    stats.getAssists()};
            for (int i = 0; i < values.length; i++) {
                // Parameter 1 is the uuid, so value i goes to i + 2: kills at 2, assists at 10.
                statement.setInt(i + 2, values[i]);
            }
            statement.executeUpdate();
        }
    }

    // ==================== INVENTORY BACKUPS ====================

    public void saveInventoryBackup(UUID uuid, String data, String gamemode, String world, double x, double y,
            double z, float yaw, float pitch) {
        run(() -> {
            // Keyed by uuid, so a new backup replaces the player's previous one.
            try (PreparedStatement statement = connection.prepareStatement("INSERT OR REPLACE INTO inventory_backups "
                    + "(uuid, data, gamemode, world, x, y, z, yaw, pitch) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)")) {
                statement.setString(1, uuid.toString());
                statement.setString(2, data);
                statement.setString(3, gamemode);
                statement.setString(4, world);
                statement.setDouble(5, x);
                statement.setDouble(6, y);
                statement.setDouble(7, z);
                statement.setFloat(8, yaw);
                statement.setFloat(9, pitch);
                statement.executeUpdate();
            }
        });
    }

    /**
     * The stored backup, or null when there is none.
     */
    public CompletableFuture<InventoryBackup> loadInventoryBackup(UUID uuid) {
        return query(() -> {
            try (PreparedStatement statement = connection.prepareStatement(
                    "SELECT * FROM inventory_backups WHERE uuid = ?")) {
                statement.setString(1, uuid.toString());
                try (ResultSet row = statement.executeQuery()) {
                    if (!row.next()) {
                        return null;
                    }
                    // gamemode and world come back null when stored as NULL, while JDBC reads a
                    // NULL numeric column as 0.
                    return new InventoryBackup(row.getString("data"), row.getString("gamemode"), row.getString("world"),
                            row.getDouble("x"), row.getDouble("y"), row.getDouble("z"), row.getFloat("yaw"),
                            row.getFloat("pitch"));
                }
            }
        });
    }

    public void deleteInventoryBackup(UUID uuid) {
        run(() -> {
            try (PreparedStatement statement = connection.prepareStatement(
                    "DELETE FROM inventory_backups WHERE uuid = ?")) {
                statement.setString(1, uuid.toString());
                statement.executeUpdate();
            }
        });
    }

    /**
     * Saves the cached stats, waits for the queued work and closes the connection.
     */
    public void close() {
        // Queued before the close task, so the single worker writes the cache before the
        // connection shuts.
        saveAllStats();
        run(() -> {
            if (connection != null) {
                connection.close();
            }
        });
        // shutdown lets already queued tasks run but refuses new ones, so anything queued after
        // close is rejected.
        worker.shutdown();
        try {
            // The wait is bounded at 30 seconds; past that, close returns with a warning while the
            // worker may still be busy.
            if (!worker.awaitTermination(30, TimeUnit.SECONDS)) {
                plugin.getLogger().warning("Database work did not finish in time");
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the caller can still see it.
            Thread.currentThread().interrupt();
        }
    }
}
