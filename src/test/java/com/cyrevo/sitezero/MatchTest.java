/*
 * Tests a player's path into and out of a match, team choice and balance, starting and stopping,
 * auto-start, a team leaving, team chat, and spectating after death. Players are given stone and a
 * survival position before joining. That way, checks can tell restored state from what the match
 * sets up. The backup is stored in the database at join and removed on leave or when given back
 * after a restart. Database work is waited for with awaitDatabase before the backup is checked.
 */
package com.cyrevo.sitezero;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyrevo.sitezero.match.MatchState;
import com.cyrevo.sitezero.model.Team;
import com.cyrevo.sitezero.util.HologramManager;

import java.util.List;

import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Jobs 7, 8, 9, 16, 17 and 18: joining and leaving, teams, match start, backups, team chat, spectating. */
class MatchTest extends ServerTest {

    @BeforeEach
    void start() {
        server = new ServerHarness(root).start();
        server.setupArena("dust");
    }

    private Player carrying(String name) {
        // Stone in slot 3 and a spot at x 5 with yaw 90 differ from anything the arena sets, so
        // assertGivenBack can only pass if the saved state was restored.
        Player player = server.join(name, false);
        player.getInventory().setItem(3, new ItemStack(Material.STONE, 5));
        server.run(name + " tp 5 64 5 90 0");
        return player;
    }

    private void assertGivenBack(Player player) {
        assertEquals(Material.STONE, player.getInventory().getItem(3).getType());
        assertEquals(GameMode.SURVIVAL, player.getGameMode());
        assertEquals(5.0, player.getLocation().getX());
        assertEquals(90f, player.getLocation().getYaw());
    }

    @Test
    void joinSavesAndClearsAndLeaveGivesAllBack() {
        Player alice = carrying("alice");
        // Leaving before joining and joining an unknown arena are both refused, and "/sz join"
        // with no name then enters the only arena, dust.
        server.run("alice /sz leave", "alice /sz join nope", "alice /sz join");
        assertTrue(server.got("alice", "You are not in a match!"));
        assertTrue(server.got("alice", "Arena 'nope' does not exist."));
        assertTrue(server.got("alice", "alice joined the match (1/10)"));
        assertNull(alice.getInventory().getItem(3));
        assertEquals(GameMode.ADVENTURE, alice.getGameMode());
        // An x of 0.5 is the lobby position set up by setupArena.
        assertEquals(0.5, alice.getLocation().getX());
        assertNotNull(server.plugin().getDatabase().loadInventoryBackup(alice.getUniqueId()).join());

        server.run("alice /sz leave");
        assertGivenBack(alice);
        // The backup is deleted on the database worker, so the harness waits for it before
        // reading.
        server.awaitDatabase();
        assertNull(server.plugin().getDatabase().loadInventoryBackup(alice.getUniqueId()).join());
    }

    @Test
    void backupStoredWhenTheServerStoppedIsGivenBackAtJoinOrEnable() {
        carrying("alice");
        carrying("bob");
        server.startMatch("dust", "alice/bob");
        server.stop();
        // Bob is restored when the plugin enables because he is online before it, and alice is
        // restored when she joins afterwards.
        server.start("bob");
        server.run("join alice");
        server.awaitDatabase();
        for (String name : new String[]{"alice", "bob"}) {
            Player player = server.player(name);
            assertGivenBack(player);
            assertNull(server.plugin().getDatabase().loadInventoryBackup(player.getUniqueId()).join());
        }
    }

    @Test
    void teamsFollowPreferenceAsFarAsBalanceAllows() {
        // Three players ask for attackers and one for defenders, and balance moves one of the
        // three to defenders.
        server.startMatch("dust", "alice,carol,dave/bob");
        assertEquals(2, server.match("alice").getTeamPlayers(Team.ATTACKERS).size());
        assertEquals(Team.DEFENDERS, server.session("bob").getTeam());
        assertEquals(1, List.of("alice", "carol", "dave").stream()
                .filter(n -> server.session(n).getTeam() == Team.DEFENDERS).count());
        server.run("sz stop dust");

        // In order: alice picks defenders, bob's bare "team" gets the usage line, "auto" clears
        // his pick, the match starts, and his later pick is refused.
        server.run("alice /sz join dust", "bob /sz join dust", "alice /sz team defenders", "bob /sz team",
                "bob /sz team auto", "sz start dust", "bob /sz team attackers");
        assertTrue(server.got("bob", "Usage: /sitezero team <attackers|defenders|auto>"));
        assertEquals(Team.DEFENDERS, server.session("alice").getTeam());
        assertTrue(server.got("bob", "Teams can only be chosen in the lobby!"));
    }

    @Test
    void startGivesDefaultGearBombAndHologramsAndStopEndsIt() {
        server.run("admin /sz join dust", "sz start dust");
        // A single player cannot start the match.
        assertTrue(server.logged("Not enough players - at least 2 are needed."));
        server.run("admin /sz leave");
        server.startMatch("dust", "alice,carol/bob,dave");
        Player bob = server.player("bob");
        assertEquals(MatchState.BUY_TIME, server.match("bob").getState());
        assertEquals(Material.IRON_SWORD, bob.getInventory().getItem(0).getType());
        assertEquals(Material.STONE_HOE, bob.getInventory().getItem(1).getType(), "USP for defenders");
        assertEquals(Material.WOODEN_HOE, server.player("alice").getInventory().getItem(1).getType(), "Glock for attackers");
        assertEquals(1, List.of("alice", "carol").stream()
                .filter(n -> server.plugin().getBombService().hasBomb(server.player(n))).count());
        // The start spawns ten armour-stand holograms carrying the hologram tag.
        assertEquals(10, server.server.getWorld("world").getEntitiesByClass(ArmorStand.class).stream()
                .filter(s -> s.getScoreboardTags().contains(HologramManager.HOLOGRAM_TAG)).count());

        server.run("sz stop dust");
        assertTrue(server.logged("Match stopped!"));
        assertNull(server.match("bob"));
        assertEquals(GameMode.SURVIVAL, bob.getGameMode());
    }

    @Test
    void autoStartCountsDownOnceEnoughPlayersJoin() {
        server.bundled("config.yml", "match.auto-start", "true");
        // Auto-start is switched on by editing config.yml and running a console reload.
        server.run("sz reload", "admin /sz join dust");
        server.join("bob", false);
        // The second player to join starts the countdown.
        server.run("bob /sz join dust");
        assertEquals(MatchState.COUNTDOWN, server.match("bob").getState());
        // 25 ticks pass the one-second countdown.
        server.tick(25);
        assertTrue(server.got("bob", "Match starting in 1s..."));
        assertTrue(server.got("bob", "The match has started!"));
        assertNotNull(server.session("bob").getTeam());
    }

    @Test
    void aTeamLeavingInBuyTimeLosesTheRoundAndTheMatchEndsWithoutALobbySpawn() {
        // With one round to win, a single round decides the match.
        server.bundled("config.yml", "match.rounds-to-win", "1");
        server.run("sz reload");
        server.startMatch("dust", "alice,carol/bob,dave");
        // Without a lobby spawn, the match end must still return the match to waiting.
        server.match("alice").getArena().setLobbySpawn(null);
        // Both defenders leave during buy time, so attackers win the round by elimination.
        server.run("bob /sz leave", "dave /sz leave");
        assertTrue(server.got("alice", "Attackers win the round by elimination!"));
        // 101 ticks pass the end of the match, after which the money resets to the start value of
        // 800.
        server.tick(101);
        assertEquals(MatchState.WAITING, server.match("alice").getState());
        assertEquals(800, server.plugin().getEconomyService().getMoney(server.player("alice")), "money starts over");
    }

    @Test
    void teamChatReachesOnlyTeammates() {
        server.startMatch("dust", "alice,carol/bob,dave");
        server.join("eve", false);
        // Alice and bob are in the match, while eve is outside it.
        server.run("alice chat rush B", "eve chat hello", "bob chat hi");
        // One tick lets the chat handling deliver before the checks.
        server.tick(1);
        assertTrue(server.got("carol", "[TEAM] alice: rush B"));
        assertFalse(server.got("bob", "rush B"));
        assertFalse(server.got("eve", "rush B"));
        assertTrue(server.got("alice", "<eve> hello"), "chat outside a match is public");
        assertFalse(server.got("alice", "hi"));
    }

    @Test
    void deadPlayerSpectatesLockedToLivingTeammates() {
        server.startMatch("dust", "alice,carol/bob,dave");
        server.goLive();
        // Carol is moved into bob's line of fire so he can kill her.
        server.run("carol tp 0.5 64 10.5", "bob tp 0.5 64 15.5");
        server.kill("bob", "carol");
        Player carol = server.player("carol");
        assertEquals(GameMode.SPECTATOR, carol.getGameMode());
        assertTrue(server.got("carol", "You died - now spectating your team."));
        // After 45 ticks, carol is locked onto alice, her only living teammate.
        server.tick(45);
        assertEquals(server.player("alice"), carol.getSpectatorTarget());
        // Choosing dave, an enemy, is undone and answered with an action-bar warning.
        carol.setSpectatorTarget(server.player("dave"));
        assertEquals(server.player("alice"), carol.getSpectatorTarget());
        assertTrue(carol.getActionBars().contains("You can only spectate teammates!"));
    }
}
