/*
 * Plays rounds of a started match on the dust arena between alice, who carries the bomb, and bob.
 * It checks planting, defusing, the explosion, dropping and pickup through match state, messages,
 * entities and stored stats. Time moves only when the test ticks the server, so the tick counts
 * below mark how long each action takes.
 */
package com.cyrevo.sitezero;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyrevo.sitezero.match.MatchState;
import com.cyrevo.sitezero.service.BombService;

import java.util.Collection;

import org.bukkit.entity.Item;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Job 13: dropping and picking up the bomb, planting, defusing with and without a kit, the explosion. */
class BombTest extends ServerTest {
    private Player alice;

    @BeforeEach
    void startMatch() {
        server = new ServerHarness(root).config("match.round-time", "30").start();
        server.setupArena("dust");
        server.startMatch("dust", "alice/bob");
        alice = server.player("alice");
        // Alice switches to slot 2 before acting, and the second round of the defuse test does the
        // same.
        server.run("alice slot 2");
    }

    /**
     * The planted bomb is an ItemDisplay tagged by BombService; counting only tagged ones ignores
     * other displays.
     */
    private Collection<ItemDisplay> plantedBombs() {
        return server.server.getWorld("world").getEntitiesByClass(ItemDisplay.class).stream()
                .filter(d -> d.getScoreboardTags().contains(BombService.BOMB_ENTITY_TAG)).toList();
    }

    private MatchState state() {
        return server.match("alice").getState();
    }

    /**
     * 12 64 12 is on a site, and 21 ticks are enough for the plant to finish.
     */
    private void plant() {
        server.run("alice tp 12 64 12", "alice right");
        server.tick(21);
    }

    @Test
    void bombIsPlantedOnlyOnASiteAndExplodesWhenTheTimerEnds() {
        server.goLive();
        server.run("alice tp 5 64 5", "alice right");
        assertTrue(server.got("alice", "You must be on a bombsite to plant."));
        // Moving to Z 9 while planting cancels the plant.
        server.run("alice tp 12 64 12", "alice right", "alice tp 12 64 9");
        assertTrue(server.got("alice", "Action cancelled due to movement!"));
        plant();
        assertEquals(MatchState.BOMB_PLANTED, state());
        assertEquals(1, plantedBombs().size());
        assertTrue(server.got("alice", "+$300 (Bomb Plant)"));

        server.run("bob tp 12.5 64 20.5 180 0");
        // With the bomb planted, bob's death does not end the round.
        server.kill("bob", "alice");
        assertEquals(MatchState.BOMB_PLANTED, state(), "the planted bomb keeps the round going");
        // 80 more ticks run out the bomb timer.
        server.tick(80);
        assertTrue(server.got("bob", "Attackers win the round - the bomb exploded!"));
        assertEquals(0, plantedBombs().size());
        // join waits on the database worker, whose ordered queue has already applied the plant's
        // increment.
        assertEquals(1, server.plugin().getDatabase().getPlayerStats(alice.getUniqueId()).join().getBombsPlanted());
    }

    @Test
    void defenderDefusesFasterWithAKit() {
        server.goLive();
        plant();
        server.run("bob tp 12.5 64 12.5", "bob sneak on", "bob right");
        // 41 ticks fall short and 20 more finish it, so a defuse without a kit completes between
        // 42 and 61 ticks.
        server.tick(41);
        assertEquals(MatchState.BOMB_PLANTED, state(), "defusing takes three seconds without a kit");
        server.tick(20);
        assertTrue(server.got("alice", "Defenders win the round - the bomb was defused!"));
        assertEquals(0, plantedBombs().size());
        assertTrue(server.got("bob", "+$300 (Bomb Defuse)"));

        server.tick(20);
        server.buy("bob", "defuse_kit");
        server.goLive();
        server.run("alice slot 2");
        plant();
        server.hold("bob", "defuse_kit");
        server.run("bob tp 12.5 64 12.5", "bob sneak off", "bob right");
        // Messages pile up over the test, so two means one defuse start in each round.
        assertEquals(2, server.messages("bob").stream().filter(m -> m.contains("Defusing the bomb...")).count());
        server.tick(21);
        // With the kit, 21 ticks are enough.
        assertEquals(MatchState.ROUND_END, state(), "a kit defuses in one second");
        // Counts the defuses from both rounds.
        assertEquals(2, server.plugin().getDatabase().getPlayerStats(server.player("bob").getUniqueId()).join()
                .getBombsDefused());
    }

    @Test
    void carrierDropsTheBombInALiveRoundAndOnlyAnAttackerPicksItUp() {
        server.run("alice drop");
        // Still held, because a drop in buy time is refused.
        assertTrue(server.plugin().getBombService().hasBomb(alice), "no dropping in buy time");
        server.goLive();
        server.run("alice slot 2", "alice drop");
        assertFalse(server.plugin().getBombService().hasBomb(alice));
        assertTrue(server.got("bob", "The bomb was dropped!"));
        // Takes the first item entity, so the dropped bomb must be the only one in the world.
        Item bomb = server.server.getWorld("world").getEntitiesByClass(Item.class).iterator().next();
        assertTrue(bomb.isGlowing());

        // Bob is sent onto the bomb's X and Z, yet as a defender cannot take it.
        server.run("bob tp " + bomb.getLocation().getX() + " 64 " + bomb.getLocation().getZ(), "bob pickup");
        assertFalse(bomb.isDead());
        server.run("alice pickup");
        assertTrue(bomb.isDead());
        assertTrue(server.plugin().getBombService().hasBomb(alice));
    }
}
