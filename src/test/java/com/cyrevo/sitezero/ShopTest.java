/*
 * Checks the buy menu and the money behind it. The first two tests start a match on arena dust
 * with alice on one side and bob on the other. They buy through the harness and read money, armour
 * and ammo back from the plugin's economy service and each player's session. The last test calls
 * EconomyService directly, with no match, for streak payouts, rewards and the money cap.
 */
package com.cyrevo.sitezero;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyrevo.sitezero.economy.EconomyService;

import java.util.Arrays;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

/** Job 11: the shop and its rules, and the money rewards. */
class ShopTest extends ServerTest {

    /**
     * Config keys and values come in pairs; the server stored here is the one ServerTest stops
     * after each test.
     */
    private void startMatch(String... config) {
        server = new ServerHarness(root).config(config).start();
        server.setupArena("dust");
        server.startMatch("dust", "alice/bob");
    }

    private int money(String name) {
        return server.plugin().getEconomyService().getMoney(server.player(name));
    }

    @Test
    void clickingBuysWithTeamFundsOneOfAKindArmourAndReplacementRules() {
        // Chosen so the vest, helmet and Desert Eagle fit but the rifle after them does not: 5000
        // - 650 - 1000 - 700 = 2650, which is under the 3100 the rifle costs.
        startMatch("economy.start-money", "5000");
        server.run("alice /sz shop", "bob /sz shop");
        // Each side sees only its own kit: alice gets pistol_glock and rifle_ak47, while bob gets
        // pistol_usp, rifle_m4a4 and defuse_kit.
        assertTrue(server.offered("alice").containsAll(List.of("pistol_glock", "rifle_ak47", "sniper_awp", "he_grenade")));
        assertFalse(server.offered("alice").contains("rifle_m4a4") || server.offered("alice").contains("defuse_kit"));
        assertTrue(server.offered("bob").containsAll(List.of("pistol_usp", "rifle_m4a4", "defuse_kit")));
        assertFalse(server.offered("bob").contains("rifle_ak47"));

        Player bob = server.player("bob");
        server.buy("bob", "kevlar");
        assertEquals(Material.IRON_CHESTPLATE, bob.getInventory().getChestplate().getType());
        assertEquals(100.0, server.session("bob").getArmorPoints());
        server.buy("bob", "kevlar");
        assertTrue(server.got("bob", "You already have that."));
        server.buy("bob", "kevlar_helmet");
        assertNotNull(bob.getInventory().getHelmet());
        assertTrue(server.session("bob").hasHelmet());
        assertEquals(5000 - 650 - 1000, money("bob"));

        // Pistols share one slot, so the bought pistol takes the place of bob's pistol_usp and
        // comes with 7 rounds.
        server.buy("bob", "pistol_deagle");
        assertTrue(server.weaponIds(bob.getInventory()).contains("pistol_deagle"));
        assertFalse(server.weaponIds(bob.getInventory()).contains("pistol_usp"),
                "a pistol replaces the pistol");
        assertEquals(7, server.session("bob").getAmmo("pistol_deagle"));
        server.buy("bob", "pistol_deagle");
        assertEquals(2, server.messages("bob").stream().filter(m -> m.contains("You already have that.")).count());
        server.buy("bob", "rifle_m4a4");
        assertTrue(server.got("bob", "Not enough money - you need $3100."));
        assertEquals(2650, money("bob"));
        assertTrue(server.got("bob", "Bought Desert Eagle for $700."));

        server.session("bob").setArmorPoints(50);
        server.buy("bob", "kevlar");
        assertTrue(server.session("bob").hasHelmet(), "a new vest keeps the helmet");
    }

    @Test
    void shopOpensOnlyInBuyTimeExtendedBuyTimeAndBuyZone() {
        startMatch("match.extended-buy-time", "30", "buy.require-zone", "true");
        // The attackers' buy zone gets the corners (-5, 64, -25) and (5, 64, -15); bob is refused
        // with no menu open, while alice still gets her list.
        server.run("admin tp -5 64 -25", "admin /sz setbuyzone dust attackers pos1", "admin tp 5 64 -15",
                "admin /sz setbuyzone dust attackers pos2", "bob /sz shop", "alice /sz shop");
        assertTrue(server.got("bob", "You must be in a buy zone to purchase items!"));
        assertNull(server.player("bob").getOpenInventory());
        assertTrue(server.offered("alice").contains("rifle_ak47"));
        // Once live, z -10.5 lies outside the zone's z blocks -25 to -15 and is refused, while z
        // -20.5 inside still buys within the 30 extended seconds.
        server.goLive();
        server.run("alice tp 0.5 64 -10.5", "alice /sz shop");
        assertTrue(server.got("alice", "You must be in a buy zone to purchase items!"));
        server.run("alice tp 0.5 64 -20.5", "alice /sz shop");
        assertTrue(server.offered("alice").contains("rifle_ak47"), "extended buy time");

        server.bundled("config.yml", "match.extended-buy-time", "0");
        server.run("sz reload", "alice /sz shop", "admin /sz shop");
        assertTrue(server.got("alice", "You can only buy during buy time."));
        assertTrue(server.got("admin", "You must be in a match to open the shop!"));
    }

    @Test
    void rewardsPayWinsLossStreaksKillsHeadshotsAssistsPlantsAndDefusesUpToTheCap() {
        server = new ServerHarness(root).start();
        Player alice = server.join("alice", false);
        EconomyService economy = server.plugin().getEconomyService();
        economy.resetPlayer(alice);
        // Five losses in a row pay 1400 and then 500 more for each further loss: 1400, 1900, 2400,
        // 2900, 3400.
        int[] lossPayouts = new int[5];
        for (int i = 0; i < 5; i++) {
            int before = economy.getMoney(alice);
            economy.handleRoundEnd(alice, false);
            lossPayouts[i] = economy.getMoney(alice) - before;
        }
        assertEquals(List.of(1400, 1900, 2400, 2900, 3400), Arrays.stream(lossPayouts).boxed().toList());
        economy.handleRoundEnd(alice, true);
        economy.setMoney(alice, 0);
        economy.handleRoundEnd(alice, false);
        assertEquals(1400, economy.getMoney(alice), "a win ends the loss streak");

        economy.setMoney(alice, 0);
        economy.handleKill(alice, false);
        economy.handleKill(alice, true);
        economy.handleAssist(alice);
        economy.handleBombPlant(alice);
        economy.handleBombDefuse(alice);
        // From zero: kill 300, headshot kill 400, assist 150, plant 300 and defuse 300 make 1450.
        assertEquals(300 + 400 + 150 + 300 + 300, economy.getMoney(alice));
        assertTrue(server.got("alice", "+$400 (Headshot Kill)"));
        // Adding 20000 to 1450 is held at the cap of 16000, and taking 16001 from 16000 fails with
        // false.
        economy.addMoney(alice, 20000, "Test");
        assertEquals(16000, economy.getMoney(alice));
        assertFalse(economy.removeMoney(alice, 16001));
    }
}
