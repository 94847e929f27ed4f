/*
 * Tests a full match flow with one attacker and one defender: a round won by elimination with its
 * rewards and MVP, the side switch, a round lost on time, match end, and the return to the lobby.
 * It also covers buy-time freezing, the arena boundary, and the HUD. Setup uses three-second
 * rounds, two wins to take the match, and a switch after round 1, so a match finishes within a few
 * hundred ticks. Each step waits out a phase with tick() before asserting the next state.
 */
package com.cyrevo.sitezero;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyrevo.sitezero.match.MatchState;
import com.cyrevo.sitezero.model.Team;

import java.util.List;

import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Player;
import org.bukkit.scoreboard.DisplaySlot;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Job 10: buy time, the live timer, round wins, rewards, the side switch, match end, HUD and boundary. */
class RoundsTest extends ServerTest {

    @BeforeEach
    void start() {
        // Three-second rounds, two wins, and a switch after the first round.
        server = new ServerHarness(root).config("match.round-time", "3", "match.rounds-to-win", "2",
                "match.switch-sides-round", "1").start();
        server.setupArena("dust");
        server.startMatch("dust", "alice/bob");
    }

    @Test
    void matchPlaysRoundsSwitchesSidesEndsAndReturnsToLobby() {
        server.goLive();
        server.run("alice tp 0.5 64 10.5");
        // Bob is killed in round 1, so alice's attackers win. She is paid 3250, bob 1400, and she
        // is MVP with one kill.
        server.kill("alice", "bob");
        assertTrue(server.got("bob", "Attackers win the round by elimination!"));
        assertTrue(server.got("bob", "MVP: alice with 1 kill(s)"));
        assertTrue(server.got("alice", "+$3250 (Round Win)"));
        assertTrue(server.got("bob", "+$1400 (Round Loss)"));
        assertEquals(MatchState.ROUND_END, server.match("alice").getState());

        // 25 ticks end the one-second round-end delay, and sides then switch.
        server.tick(25);
        assertEquals(Team.DEFENDERS, server.session("alice").getTeam(), "sides switched after round 1");
        // The defender score of 1 follows alice, now a defender, with her win.
        assertEquals(1, server.match("alice").getDefenderScore());
        // Money resets to 800 at the side switch, and the bomb goes to bob as the new attacker.
        assertEquals(800, server.plugin().getEconomyService().getMoney(server.player("alice")));
        assertTrue(server.plugin().getBombService().hasBomb(server.player("bob")));

        // 100 ticks cover buy time and the three-second round, which defenders win on time, taking
        // the match 2 to 0.
        server.tick(100);
        assertTrue(server.got("alice", "Defenders win the round - time ran out!"));
        assertTrue(server.player("alice").getTitles().contains("Defenders Win! | 0 - 2"));
        assertEquals(MatchState.MATCH_END, server.match("alice").getState());
        // 101 more ticks end the match and send players back to the lobby at z 0.5.
        server.tick(101);
        assertEquals(MatchState.WAITING, server.match("alice").getState());
        assertEquals(0.5, server.player("bob").getLocation().getZ(), "back in the lobby");
        assertTrue(server.server.getWorld("world").getEntitiesByClass(ArmorStand.class).isEmpty(), "holograms gone");
        assertTrue(server.got("bob", "An admin can start the next match with /sitezero start dust."));
    }

    @Test
    void buyTimeFreezesWalkingAndTheRoundKeepsPlayersInsideWithHud() {
        Player alice = server.player("alice");
        server.run("alice tp 3.5 65 -17.5");
        // In buy time, horizontal movement is undone, but the height change is kept.
        assertEquals(0.5, alice.getLocation().getX());
        assertEquals(65.0, alice.getLocation().getY(), "jumping is allowed");
        server.goLive();
        // The first move stays inside the boundary, but x 45.5 is past its corner at 40 and is
        // pulled back.
        server.run("alice tp 3.5 64 -17.5", "alice tp 45.5 64 -17.5");
        assertEquals(3.5, alice.getLocation().getX());
        assertTrue(server.got("alice", "You cannot leave the arena!"));

        server.tick(20);
        // 20 ticks into a three-second round leave 0:02 on the timer.
        assertTrue(alice.getActionBars().contains("Time: 0:02 | Money: $800"));
        List<String> board = alice.getScoreboard().getObjective(DisplaySlot.SIDEBAR).getEntriesByScore();
        assertEquals(List.of("§7§m-------------", "§fRound: §e1", " ", "§6Attackers: §f0", "§9Defenders: §f0", "  ",
                "§fState: §cLive", "§fTime: §c0:02", "   ", "§fTeam: §6Attackers", "§fStatus: §aAlive", "    ",
                "§fMoney: §a$800", "§7§m-------------§r"), board);

        server.match("alice").getArena().setArenaBoundary(null);
        // Only pos1 is set on the cleared boundary, and a boundary with only one corner does not
        // hold players back.
        server.run("admin /sz setboundary dust pos1", "alice tp 45.5 64 -17.5");
        assertEquals(45.5, alice.getLocation().getX(), "a boundary with one corner holds no one");
    }
}
