/*
 * Tests the three grenades in a live round where alice and carol attack and bob and dave defend.
 * Setup buys the grenades during buy time and shows that a right-click then does not throw. It
 * goes live and places alice at the origin looking 30 degrees down, so her throws land just ahead
 * of her. Each test places targets around that point, throws, and lets ten ticks pass for the
 * grenade to land and go off before checking its effects.
 */
package com.cyrevo.sitezero;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.bukkit.Particle;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffectType;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Job 14: flashbang, smoke and HE grenades, thrown by alice two blocks ahead of her. */
class GrenadeTest extends ServerTest {
    @BeforeEach
    void startWithGrenades() {
        // A one-second smoke keeps the cloud's end within the 40 ticks the smoke test runs.
        server = new ServerHarness(root).config("grenades.smoke-duration-seconds", "1").start();
        server.setupArena("dust");
        server.startMatch("dust", "alice,carol/bob,dave");
        for (String grenade : new String[]{"flashbang", "smoke_grenade", "he_grenade"}) {
            server.buy("alice", grenade);
        }
        server.buy("carol", "he_grenade");
        server.hold("alice", "flashbang");
        server.run("alice right");
        server.goLive();
        // Carol is sent far from the landing point so the first blasts cannot reach her.
        server.run("carol tp 30.5 64 -30.5", "alice tp 0.5 64 0.5 0 30");
    }

    private void throwGrenade(String name, String grenade) {
        server.hold(name, grenade);
        server.run(name + " right");
        // Ten ticks give the thrown grenade time to land and detonate before assertions run.
        server.tick(10);
    }

    @Test
    void flashbangBlindsPlayersLookingAtIt() {
        assertTrue(server.weaponIds(server.player("alice").getInventory()).contains("flashbang"), "kept in buy time");
        // Yaw 180 turns bob toward -Z, facing the grenade, while dave at yaw 0 faces +Z, away from
        // it.
        server.run("bob tp 0.5 64 8.5 180 0", "dave tp 3.5 64 8.5 0 0");
        throwGrenade("alice", "flashbang");
        assertFalse(server.weaponIds(server.player("alice").getInventory()).contains("flashbang"));
        assertTrue(server.player("bob").hasPotionEffect(PotionEffectType.BLINDNESS));
        assertFalse(server.player("dave").hasPotionEffect(PotionEffectType.BLINDNESS), "looking away");
        // 100 ticks is five seconds.
        server.tick(100);
        assertFalse(server.player("bob").hasPotionEffect(PotionEffectType.BLINDNESS), "the blind wears off");
    }

    @Test
    void smokeMakesACloudForItsDuration() {
        World world = server.server.getWorld("world");
        throwGrenade("alice", "smoke_grenade");
        // The particle count only grows while the cloud keeps spawning, so a count that stops
        // changing shows the cloud is gone.
        int early = world.getParticleCount(Particle.CAMPFIRE_SIGNAL_SMOKE);
        assertTrue(early > 0);
        server.tick(20);
        int late = world.getParticleCount(Particle.CAMPFIRE_SIGNAL_SMOKE);
        assertTrue(late > early);
        server.tick(20);
        assertEquals(late, world.getParticleCount(Particle.CAMPFIRE_SIGNAL_SMOKE), "the cloud is gone");
    }

    @Test
    void heDamagesByDistanceAndCanKill() {
        Player bob = server.player("bob");
        Player dave = server.player("dave");
        // Bob at z 4.5 stands nearer the landing point than dave at z 6.5.
        server.run("bob tp 0.5 64 4.5", "dave tp 0.5 64 6.5");
        throwGrenade("alice", "he_grenade");
        assertTrue(20 - bob.getHealth() > 20 - dave.getHealth(), "nearer takes more");
        assertTrue(dave.getHealth() < 20);
        assertEquals(20, server.player("carol").getHealth(), "no friendly fire");

        // Carol throws from beside alice, and bob, already hurt by the first blast, dies, so the
        // kill and its reward are credited to her.
        server.run("carol tp 2.5 64 0.5 0 30");
        throwGrenade("carol", "he_grenade");
        assertFalse(server.session("bob").isAlive());
        assertTrue(server.got("bob", "carol killed bob"));
        assertTrue(server.got("carol", "+$300 (Kill)"));
    }
}
