/*
 * Tests weapon handling in a live round: damage from distance, headshots and armour, kill rewards
 * and assists, fire rate, recoil and reloads, zoom, the knife, pickups, and walk speed. Setup
 * tunes the weapons so limits show up within a few clicks. The AWP can fire almost never, the MP9
 * on every tick, and the Glock holds three rounds and reloads in one second. Most tests aim
 * alice's pistol at bob ten blocks away. The shoot helper turns her toward a height above his feet
 * and clicks, so damage can be read back as health lost.
 */
package com.cyrevo.sitezero;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyrevo.sitezero.model.PlayerSession;
import com.cyrevo.sitezero.util.AttributeCompat;

import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffectType;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Job 12: shots, damage rules, fire modes, recoil, zoom and aim, reloads, knife, friendly fire, pickups, walk speed. */
class GunplayTest extends ServerTest {
    private Player bob;

    @BeforeEach
    void startLiveRound() {
        // Sixteen thousand in starting money lets carol buy both the AWP and the MP9. The
        // weapons() call applies the fast pistol fire rates first, then these values over them.
        server = new ServerHarness(root).config("economy.start-money", "16000")
                .weapons("weapons.sniper_awp.fire-rate", "0.001", "weapons.smg_mp9.fire-rate", "100000",
                        "weapons.pistol_glock.magazine-size", "3", "weapons.pistol_glock.reload-time", "1")
                .start();
        server.setupArena("dust");
        server.startMatch("dust", "alice,carol/bob,dave");
        server.buy("alice", "sniper_awp");
        server.buy("carol", "sniper_awp");
        server.buy("carol", "smg_mp9");
        server.goLive();
        // Alice and carol switch to slot 1, their pistol, and bob stands ten blocks along +Z
        // facing back at alice.
        server.run("alice tp 0.5 64 0.5", "carol tp 3.5 64 0.5", "bob tp 0.5 64 10.5 180 0", "dave tp 30.5 64 30.5",
                "alice slot 1", "carol slot 1");
        bob = server.player("bob");
    }

    /** Bob's health lost to one shot from alice, aimed at height above his feet, from where he stands. */
    private double shotAtBob(double height) {
        // Health is reset and the magazine refilled before each shot, so every call measures one
        // shot alone.
        bob.setHealth(20);
        server.session("alice").setAmmo("pistol_glock", 3);
        server.shoot("alice", "bob", height);
        return 20 - bob.getHealth();
    }

    @Test
    void damageFallsWithDistanceDoublesOnHeadshotsAndArmourAbsorbsIt() {
        // The expected loss for a body shot is 28 times 0.2, which is 5.6 health, and doubling it
        // for a headshot gives 11.2.
        assertEquals(28 * 0.2, shotAtBob(1.0), 1e-9, "body shot");
        // A height of 1.62 above the feet aims at the head.
        assertEquals(28 * 2 * 0.2, shotAtBob(1.62), 1e-9, "headshot");
        server.run("bob tp 0.5 64 36.5 180 0");
        double far = shotAtBob(1.0);
        assertTrue(far > 0 && far < 28 * 0.2 * 0.5, "past 70% of the range the damage falls: " + far);
        // From z -5.5, alice is 42 blocks from bob, and the shot should deal nothing.
        server.run("alice tp 0.5 64 -5.5");
        assertEquals(0, shotAtBob(1.0), "out of range");

        server.run("alice tp 0.5 64 0.5", "bob tp 0.5 64 10.5 180 0");
        PlayerSession session = server.session("bob");
        session.setArmorPoints(100);
        // With 100 armour, 47 percent of the damage reaches health: 28 × 0.47 × 0.2 is 2.632. The
        // other 53 percent, 14.84, comes off the armour, leaving 85.16.
        assertEquals(28 * 0.47 * 0.2, shotAtBob(1.0), 1e-9, "armour leaves the penetration share");
        assertEquals(100 - 28 * 0.53, session.getArmorPoints(), 1e-9);
        session.setHelmet(true);
        // Headshot: 56 × 0.47 = 26.32, times the helmet factor 1 − 0.1325 = 0.8675, gives 22.8326,
        // times 0.2 is about 4.567 health.
        assertEquals(56 * 0.47 * (1 - 0.25 * 0.53) * 0.2, shotAtBob(1.62), 1e-9, "helmet reduces headshots");
        // One armour point cannot absorb a shot, so the armour breaks and the helmet goes with it.
        session.setArmorPoints(1);
        shotAtBob(1.0);
        assertFalse(session.hasHelmet());
        assertTrue(bob.getActionBars().contains("Your armor broke!"));
    }

    @Test
    void killsAreAnnouncedAndPaidWithAssistsForOthersWhoHurtTheVictim() {
        // Carol's body shot before alice's kill makes carol the assister, and the killer is not
        // also paid an assist.
        server.shoot("carol", "bob", 1.0);
        server.kill("alice", "bob");
        assertTrue(server.got("dave", "alice killed bob (headshot)"));
        assertTrue(server.got("alice", "+$400 (Headshot Kill)"));
        assertTrue(server.got("carol", "+$150 (Assist)"));
        assertFalse(server.got("alice", "(Assist)"));
        var database = server.plugin().getDatabase();
        // Stats come back as futures, and join() blocks until the database answers.
        assertEquals(1, database.getPlayerStats(server.player("alice").getUniqueId()).join().getHeadshots());
        assertEquals(1, database.getPlayerStats(server.player("carol").getUniqueId()).join().getAssists());
        assertEquals(1, database.getPlayerStats(bob.getUniqueId()).join().getDeaths());
    }

    @Test
    void fireRateAutoFireRecoilAndReloads() {
        // One click at pitch 0 fires a single round, leaving 2 of 3 in the magazine and 120 in
        // reserve.
        server.run("alice tp 0.5 64 0.5 0 0", "alice left");
        PlayerSession alice = server.session("alice");
        assertEquals(2, alice.getAmmo("pistol_glock"));
        assertTrue(server.player("alice").getActionBars().stream().anyMatch(b -> b.startsWith("⦿ 2/120 | Time: ")));
        assertTrue(server.player("alice").getLocation().getPitch() < 0, "recoil kicks the view up");
        // Two more clicks empty the three-round magazine, which starts the one-second reload. The
        // 21 ticks then cover its 20.
        server.run("alice left", "alice left");
        assertTrue(alice.isReloading(), "an empty magazine reloads");
        server.tick(21);
        assertEquals(3, alice.getAmmo("pistol_glock"));
        // The reserve of 120 paid the three rounds the reload needed.
        assertEquals(117, alice.getReserveAmmo("pistol_glock"));
        // One shot leaves the magazine partly full, so the reload here can only have come from the
        // swap-hands key.
        server.run("alice left", "alice swap");
        assertTrue(alice.isReloading(), "the swap-hands key reloads");

        server.hold("carol", "sniper_awp");
        server.run("carol left", "carol left");
        // Only the first of the two AWP clicks fires, which takes the magazine to 4.
        assertEquals(4, server.session("carol").getAmmo("sniper_awp"), "the fire rate allows one shot");
        server.hold("carol", "smg_mp9");
        server.run("carol left");
        server.tick(1);
        // One click on the MP9 and one tick fire two rounds from its 30.
        assertEquals(30 - 2, server.session("carol").getAmmo("smg_mp9"), "full auto fires again on the next tick");
    }

    @Test
    void rightClickZoomsScopedWeaponsAndAimsOthers() {
        Player alice = server.player("alice");
        server.run("alice right");
        // For the pistol, right-click toggles aiming with a level-0 slowness, and a second
        // right-click clears it.
        assertEquals(0, alice.getPotionEffect(PotionEffectType.SLOWNESS).getAmplifier());
        assertTrue(server.session("alice").isAimingDownSights());
        server.run("alice right");
        assertFalse(alice.hasPotionEffect(PotionEffectType.SLOWNESS));

        server.hold("alice", "sniper_awp");
        server.run("alice right");
        // For the AWP, right-clicks cycle the zoom through slowness 2, then 5 at 2x, then off.
        assertEquals(2, alice.getPotionEffect(PotionEffectType.SLOWNESS).getAmplifier());
        server.run("alice right");
        assertEquals(5, alice.getPotionEffect(PotionEffectType.SLOWNESS).getAmplifier());
        assertTrue(alice.getActionBars().contains("2x zoom - right-click to change zoom"));
        server.run("alice right");
        assertFalse(alice.hasPotionEffect(PotionEffectType.SLOWNESS));
    }

    @Test
    void knifeHitsEnemiesAndTeammatesOnlyWithFriendlyFire() {
        // Slot 0 is the knife. Its hit on bob costs 55 × 0.2 = 11 health, and the hit on carol, a
        // teammate, only warns.
        server.run("alice slot 0", "carol tp 0.5 64 1.5", "alice hit bob", "alice hit carol");
        assertEquals(20 - 55 * 0.2, bob.getHealth(), 1e-9);
        assertEquals(20, server.player("carol").getHealth());
        assertTrue(server.got("alice", "Do not shoot your teammates!"));

        server.bundled("config.yml", "match.friendly-fire", "true");
        // Friendly fire is turned on by editing config.yml and reloading only the config manager.
        server.plugin().getConfigManager().loadConfig();
        server.run("alice hit carol");
        assertEquals(20 - 55 * 0.2, server.player("carol").getHealth(), 1e-9);
    }

    @Test
    void walkingOverTheSameWeaponTopsUpAmmoAndWeaponsSlowTheWalk() {
        // Three clicks empty the magazine, and the reload then leaves 117 in reserve.
        server.run("alice tp 0.5 64 0.5 180 0", "alice left", "alice left", "alice left");
        server.tick(21);
        server.run("carol tp 0.5 64 0.5", "carol drop");
        Item dropped = server.server.getWorld("world").getEntitiesByClass(Item.class).iterator().next();
        // Alice walks over carol's dropped pistol of the same kind, which adds its three rounds to
        // her reserve and removes the item.
        server.run("alice pickup");
        assertEquals(117 + 3, server.session("alice").getReserveAmmo("pistol_glock"));
        assertTrue(dropped.isDead());

        server.hold("alice", "sniper_awp");
        // One tick is needed before the walk speed follows the held weapon.
        server.tick(1);
        Player alice = server.player("alice");
        // Holding the AWP scales the base speed of 0.1 by 0.8, to 0.08, and switching to the knife
        // brings back 0.1.
        assertEquals(0.1 * 0.8, AttributeCompat.getInstance(alice, AttributeCompat.MOVEMENT_SPEED).getBaseValue(), 1e-9);
        server.run("alice slot 0");
        server.tick(1);
        assertEquals(0.1, AttributeCompat.getInstance(alice, AttributeCompat.MOVEMENT_SPEED).getBaseValue(), 1e-9);
    }
}
