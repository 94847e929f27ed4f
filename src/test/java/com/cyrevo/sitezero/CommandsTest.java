/*
 * Checks the command layer through console lines: the help text filtered by permission, tab
 * completion for subcommands and their arguments, and the reload command. Each test starts a fresh
 * server, joins players, and runs their commands. It then asserts on what each player received, on
 * the completion lists, or on the plugin's managers. The reload test depends on its order of
 * steps: files are changed on disk first, then reloaded, then read back through a command or a
 * manager.
 */
package com.cyrevo.sitezero;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.bukkit.entity.Player;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Jobs 2 and 3: help, tab completion and reload. */
class CommandsTest extends ServerTest {

    @BeforeEach
    void start() {
        // With no arguments, start() writes the default config and weapons files with the short
        // match phases if they are absent, so each test begins from them.
        server = new ServerHarness(root).start();
    }

    @Test
    void helpShowsAdminLinesOnlyToAdmins() {
        server.join("admin", true);
        server.join("bob", false);
        server.run("admin /sitezero", "bob /sz help", "bob /sz nonsense");
        assertTrue(server.got("admin", "/sitezero createarena <name> - Create an arena"));
        assertTrue(server.got("bob", "/sitezero join [arena] - Join a match"));
        assertFalse(server.got("bob", "/sitezero start <arena>"));
        // The test expects two help headers for bob: one from "/sz help" and one from the unknown
        // "nonsense" subcommand, which also falls back to the help text.
        assertEquals(2, server.messages("bob").stream().filter(m -> m.contains("SiteZero Commands")).count());
    }

    @Test
    void tabCompletesSubcommandsArenasTeamsSitesAndCorners() {
        Player admin = server.join("admin", true);
        Player bob = server.join("bob", false);
        server.run("admin /sz createarena dust", "admin /sz createarena mirage");
        // Bob is not an op, so admin subcommands are left out of his list.
        assertEquals(List.of("help", "join", "leave", "stats", "shop", "team"), server.server.tabComplete(bob, "sz "));
        assertEquals(List.of("setlobby", "setspawn", "setsite", "setbuyzone", "setboundary"),
                server.server.tabComplete(admin, "sz set"));
        // The typed prefix "d" filters the arena names, so "mirage" is dropped.
        assertEquals(List.of("dust"), server.server.tabComplete(admin, "sz join d"));
        assertEquals(List.of("attackers", "auto"), server.server.tabComplete(bob, "sz team a"));
        // The stats argument completes from online player names.
        assertEquals(List.of("admin"), server.server.tabComplete(bob, "sz stats ad"));
        assertEquals(List.of("A", "B"), server.server.tabComplete(admin, "sz setsite dust "));
        assertEquals(List.of("pos1", "pos2"), server.server.tabComplete(admin, "sz setbuyzone dust attackers "));
        // Createarena takes a single name, so a second argument completes to nothing.
        assertEquals(List.of(), server.server.tabComplete(admin, "sz createarena x y"));
    }

    @Test
    void reloadReadsFilesAgainAndArenasOnlyWithoutPlayers() throws Exception {
        server.setupArena("dust");
        // The new message text can only appear if reload reads messages.yml from disk again.
        server.bundled("messages.yml", "general.invalid-arena", "'&cNo arena {arena} here'");
        server.bundled("config.yml", "match.max-players", "4");
        // With the arena file gone, a reload with no players in a match must drop "dust".
        server.dataFile("arenas/dust.yml").delete();
        server.join("bob", false);
        // The line without a player name runs from the console, while bob's own reload is refused
        // for lack of permission.
        server.run("bob /sz reload", "sitezero reload", "bob /sz join nope");
        assertTrue(server.got("bob", "You do not have permission"));
        assertTrue(server.got("bob", "No arena nope here"));
        assertEquals(4, server.plugin().getConfigManager().getMaxPlayers());
        assertNull(server.plugin().getArenaManager().getArena("dust"), "arenas read again from the files");

        // Bob is now in a match, so the next reload keeps the arenas even though the file was
        // deleted again.
        server.setupArena("dust");
        server.run("bob /sz join dust");
        server.dataFile("arenas/dust.yml").delete();
        server.run("admin /sz reload");
        assertTrue(server.got("admin", "Arenas were NOT reloaded because matches are currently running"));
        assertNotNull(server.plugin().getArenaManager().getArena("dust"));
    }
}
