/*
 * Tracks each player's match money and consecutive-loss count in memory, keyed by UUID, and pays
 * the configured rewards for kills, assists, plants, defuses and round results. Every credit and
 * debit ends in setMoney, which clamps the balance between zero and the configured maximum and
 * shows it on the action bar when enabled. addMoney also records positive amounts in the database
 * and messages the player. A player with no stored balance reads as having the configured start
 * money.
 */
package com.cyrevo.sitezero.economy;

import com.cyrevo.sitezero.SiteZero;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.entity.Player;

public class EconomyService {

    private final SiteZero plugin;
    /**
     * ConcurrentHashMap allows access from several threads, but read-then-write sequences such as
     * addMoney are not atomic as a whole.
     */
    private final Map<UUID, Integer> playerMoney;
    private final Map<UUID, Integer> lossStreak;

    public EconomyService(SiteZero plugin) {
        this.plugin = plugin;
        this.playerMoney = new ConcurrentHashMap<>();
        this.lossStreak = new ConcurrentHashMap<>();
    }

    // ==================== MONEY MANAGEMENT ====================

    public void resetPlayer(Player player) {
        int startMoney = plugin.getConfigManager().getStartMoney();
        playerMoney.put(player.getUniqueId(), startMoney);
        lossStreak.put(player.getUniqueId(), 0);
    }

    /**
     * After clearing, getMoney returns the start money for every player until their balances are
     * set again.
     */
    public void resetAllPlayers() {
        playerMoney.clear();
        lossStreak.clear();
    }

    public int getMoney(Player player) {
        // A player who was never reset still reads as having the start money, even though no entry
        // is stored.
        return playerMoney.getOrDefault(player.getUniqueId(), plugin.getConfigManager().getStartMoney());
    }

    public void setMoney(Player player, int amount) {
        int maxMoney = plugin.getConfigManager().getMaxMoney();
        // The balance is clamped to the range 0 to max-money; with the default 16000 cap, 15800
        // plus a 300 kill reward stores 16000.
        amount = Math.min(amount, maxMoney);
        amount = Math.max(amount, 0);

        playerMoney.put(player.getUniqueId(), amount);

        if (plugin.getConfigManager().useActionBar()) {
            player.sendActionBar(
                    Component.text("Balance: ", NamedTextColor.GRAY)
                            .append(Component.text("$" + amount, NamedTextColor.GREEN))
            );
        }
    }

    public void addMoney(Player player, int amount, String reason) {
        int current = getMoney(player);
        setMoney(player, current + amount);

        // The database and the message use the amount as passed, before clamping, so a reward
        // earned at the cap still counts as earned money; zero or negative amounts are neither
        // recorded nor announced.
        if (amount > 0) {
            plugin.getDatabase().incrementMoneyEarned(player.getUniqueId(), amount);
            player.sendMessage(
                    plugin.getMessageManager().getMessage("economy.earned")
                            .replace("{amount}", String.valueOf(amount))
                            .replace("{reason}", reason)
            );
        }
    }

    public boolean removeMoney(Player player, int amount) {
        int current = getMoney(player);
        // Returns false without changing the balance when the player cannot cover the full cost.
        if (current >= amount) {
            setMoney(player, current - amount);
            return true;
        }
        return false;
    }

    public boolean canAfford(Player player, int amount) {
        return getMoney(player) >= amount;
    }

    // ==================== ROUND REWARDS ====================

    public void handleRoundEnd(Player player, boolean won) {
        UUID uuid = player.getUniqueId();

        if (won) {
            addMoney(player, plugin.getConfigManager().getWinReward(), "Round Win");
            lossStreak.put(uuid, 0);
        } else {
            // The streak includes this loss, so a first loss pays only the base reward.
            int streak = lossStreak.getOrDefault(uuid, 0) + 1;
            lossStreak.put(uuid, streak);

            int baseReward = plugin.getConfigManager().getLossReward();
            int consecutiveBonus = plugin.getConfigManager().getConsecutiveLossBonus();
            int maxTotal = plugin.getConfigManager().getMaxLossBonus();
            
            // With the defaults 1400, 500 and 3400, losses one to five pay 1400, 1900, 2400, 2900
            // and 3400; a sixth would be 3900 but is capped at 3400.
            int total = Math.min(baseReward + (streak - 1) * consecutiveBonus, maxTotal);
            addMoney(player, total, "Round Loss");
        }
    }

    // ==================== ACTION REWARDS ====================

    public void handleKill(Player killer, boolean headshot) {
        int reward = plugin.getConfigManager().getKillReward();
        if (headshot) {
            reward += plugin.getConfigManager().getHeadshotBonus();
        }
        // With the defaults, a headshot kill pays 300 + 100 = 400.
        addMoney(killer, reward, headshot ? "Headshot Kill" : "Kill");
    }

    public void handleAssist(Player player) {
        addMoney(player, plugin.getConfigManager().getAssistReward(), "Assist");
    }

    public void handleBombPlant(Player player) {
        addMoney(player, plugin.getConfigManager().getPlantReward(), "Bomb Plant");
    }

    public void handleBombDefuse(Player player) {
        addMoney(player, plugin.getConfigManager().getDefuseReward(), "Bomb Defuse");
    }

    // ==================== CLEANUP ====================

    public void removePlayer(Player player) {
        // Unlike resetPlayer, this removes both entries, so a later getMoney falls back to the
        // start money.
        playerMoney.remove(player.getUniqueId());
        lossStreak.remove(player.getUniqueId());
    }

}
