/*
 * Plays one round to a win with alice and carol against bob and dave. It then checks the eleven
 * stat lines shown for oneself, for another player by name, for an unknown name and from the
 * console. It checks them again after a restart, when they can only come from the database.
 */
package com.cyrevo.sitezero;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

/** Job 15: stats are stored and shown by /sitezero stats, also after a restart. */
class StatsTest extends ServerTest {

    /** The eleven lines of stats the command shows, which come from the database thread. */
    private List<String> statsShownTo(String viewer, String command) {
        // Only lines that arrive after this count are returned, so earlier chat does not leak in.
        int before = server.messages(viewer).size();
        server.run(viewer + " " + command);
        // Gives up after 200 waits and returns what came, so a short reply fails the comparison
        // instead of hanging the test.
        for (int i = 0; i < 200 && server.messages(viewer).size() < before + 11; i++) {
            server.awaitDatabase();
        }
        return server.messages(viewer).subList(before, server.messages(viewer).size());
    }

    @Test
    void matchStatsAreStoredAndShownAfterARestart() {
        server = new ServerHarness(root).config("match.rounds-to-win", "1").start();
        server.setupArena("dust");
        server.startMatch("dust", "alice,carol/bob,dave");
        server.goLive();
        server.run("alice tp 0.5 64 10.5", "carol tp 3.5 64 10.5", "carol slot 1");
        // carol hurts bob without killing him before alice kills him, which earns carol the
        // assist.
        server.shoot("carol", "bob", 1.0);
        server.kill("alice", "bob");
        server.kill("alice", "dave");
        // With no deaths, K/D shows the kill count, written without decimals.
        List<String> expected = List.of("[SiteZero] Stats of alice", "[SiteZero] Kills: 2", "[SiteZero] Deaths: 0",
                "[SiteZero] Assists: 0", "[SiteZero] K/D: 2", "[SiteZero] Wins: 1", "[SiteZero] Losses: 0",
                "[SiteZero] Bombs planted: 0", "[SiteZero] Bombs defused: 0", "[SiteZero] Headshots: 2",
                "[SiteZero] Money earned: $4050");
        assertEquals(expected, statsShownTo("alice", "/sz stats"));
        assertEquals(expected, statsShownTo("bob", "/sitezero stats alice"));
        assertTrue(statsShownTo("bob", "/sz stats carol").contains("[SiteZero] Assists: 1"));
        assertTrue(statsShownTo("bob", "/sz stats").containsAll(List.of("[SiteZero] Deaths: 1", "[SiteZero] Losses: 1")));
        server.run("bob /sz stats nobody", "sz stats");
        assertTrue(server.got("bob", "Player not found!"));
        assertTrue(server.logged("Usage: /sitezero stats <player>"));

        server.restart();
        server.join("alice", false);
        assertEquals(expected, statsShownTo("alice", "/sz stats"));
    }
}
