/*
 * Checks the plugin's life cycle on a server in a temporary folder. Enabling writes the config,
 * messages, weapons, arenas folder and SQLite file and loads 16 weapons. Disabling ends a running
 * match, gives players back and writes arenas and cached stats. Config keys missing from a file
 * are filled from the defaults while admin values stay, an unparsable file is left alone, and
 * cached stats are saved on the auto-save interval.
 */
package com.cyrevo.sitezero;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.bukkit.GameMode;
import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

/** Job 1: enable, merge of new default keys, auto-save, disable. */
class StartStopTest extends ServerTest {

    /**
     * Reads the stored kill count straight from the SQLite file over JDBC, apart from the plugin's
     * cache; -1 means no row, which tells "never saved" apart from a saved zero.
     */
    static int storedKills(File database, String uuid) throws SQLException {
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + database);
             PreparedStatement query = c.prepareStatement("SELECT kills FROM player_stats WHERE uuid = ?")) {
            query.setString(1, uuid);
            try (ResultSet row = query.executeQuery()) {
                return row.next() ? row.getInt(1) : -1;
            }
        }
    }

    @Test
    void enableWritesFilesAndDisableStopsMatchesAndSaves() throws Exception {
        server = new ServerHarness(root).start();
        for (String file : new String[]{"config.yml", "messages.yml", "weapons.yml", "arenas", "sitezero.db"}) {
            assertTrue(server.dataFile(file).exists(), file);
        }
        assertTrue(server.logged("SiteZero has been enabled!"));
        assertTrue(new File(root, "plugins/bStats/config.yml").exists(), "bStats metrics created");
        assertEquals(16, server.plugin().getWeaponManager().getAllWeapons().size());

        server.setupArena("dust");
        server.startMatch("dust", "alice/bob");
        var alice = server.player("alice");
        server.plugin().getDatabase().incrementKills(alice.getUniqueId());
        // The arena file is removed before stopping, so finding it again with enabled true shows
        // that disabling writes arenas out.
        server.dataFile("arenas/dust.yml").delete();
        server.stop();
        assertTrue(server.logged("SiteZero has been disabled!"));
        assertNull(server.plugin().getMatchManager().getPlayerMatch(alice), "match stopped");
        assertEquals(GameMode.SURVIVAL, alice.getGameMode(), "player given back");
        assertTrue(YamlConfiguration.loadConfiguration(server.dataFile("arenas/dust.yml")).getBoolean("enabled"));
        // The kill was only cached, so a count of 1 shows that disabling saved it.
        assertEquals(1, storedKills(server.dataFile("sitezero.db"), alice.getUniqueId().toString()));
    }

    @Test
    void newDefaultKeysAreMergedAndAdminValuesKept() throws Exception {
        server = new ServerHarness(root).config("match.rounds-to-win", "7");
        YamlConfiguration old = YamlConfiguration.loadConfiguration(server.dataFile("config.yml"));
        // Dropping two whole sections leaves a file without those keys for the merge on start to
        // fill.
        old.set("grenades", null);
        old.set("database", null);
        old.save(server.dataFile("config.yml"));
        server.start();
        YamlConfiguration merged = YamlConfiguration.loadConfiguration(server.dataFile("config.yml"));
        assertEquals(7, merged.getInt("match.rounds-to-win"));
        assertEquals(4.0, merged.getDouble("grenades.he-radius"));
        assertEquals("sitezero.db", merged.getString("database.file"));
        assertEquals(7, server.plugin().getConfigManager().getRoundsToWin());
        server.stop();

        // An unclosed [ makes the YAML unparsable; the plugin must then leave the text exactly as
        // written rather than overwrite it with defaults.
        String broken = Files.readString(server.dataFile("config.yml").toPath()).replace("rounds-to-win: 7", "rounds-to-win: [7");
        Files.writeString(server.dataFile("config.yml").toPath(), broken);
        server.start();
        assertEquals(broken, Files.readString(server.dataFile("config.yml").toPath()), "a file that does not load is left");
    }

    @Test
    void autoSaveWritesCachedStatsEveryInterval() throws Exception {
        server = new ServerHarness(root).config("auto-save-interval", "2").start();
        var alice = server.join("alice", false);
        server.plugin().getDatabase().incrementKills(alice.getUniqueId());
        server.awaitDatabase();
        File database = server.dataFile("sitezero.db");
        // Waiting for the database first lets any pending write land, so -1 here shows the kill is
        // still only in memory.
        assertEquals(-1, storedKills(database, alice.getUniqueId().toString()), "only cached so far");
        // 40 ticks are two seconds at the game's 20 ticks a second, which is one auto-save
        // interval of 2.
        server.tick(40);
        server.awaitDatabase();
        assertEquals(1, storedKills(database, alice.getUniqueId().toString()));
    }
}
