/*
 * Exposes the plugin's config.yml as typed getters for match, economy, buy, combat, recoil,
 * aiming, grenade, item and display settings. loadConfig must run before any getter, because each
 * getter reads the cached configuration field. Each getter falls back to a hard-coded default when
 * its key is absent. Getters read the configuration on every call instead of caching values, so
 * calling loadConfig again makes new values visible to all callers at once.
 */
package com.cyrevo.sitezero.config;

import com.cyrevo.sitezero.SiteZero;
import com.cyrevo.sitezero.util.ConfigMerger;

import org.bukkit.Material;
import org.bukkit.configuration.file.FileConfiguration;

public class ConfigManager {

    private final SiteZero plugin;
    /**
     * Null until loadConfig runs, and every getter dereferences it, so calling a getter before
     * loading throws a NullPointerException.
     */
    private FileConfiguration config;



    public ConfigManager(SiteZero plugin) {
        this.plugin = plugin;
    }

    /**
     * The order matters: write the bundled default file if none exists, let ConfigMerger process
     * config.yml, then reload from disk so the in-memory configuration matches the file before it
     * is cached here.
     */
    public void loadConfig() {
        plugin.saveDefaultConfig();
        ConfigMerger.mergeDefaults(plugin, "config.yml");
        plugin.reloadConfig();
        this.config = plugin.getConfig();
    }

    /**
     * Returns the cached object itself, so callers reading other keys see the same data as the
     * typed getters; it is null before loadConfig.
     */
    public FileConfiguration getConfig() {
        return config;
    }

    // ==================== MATCH SETTINGS ====================

    public int getMinPlayers() {
        // The second argument is the value returned when the path is missing or holds a value that
        // is not a number.
        return config.getInt("match.min-players", 2);
    }

    /**
     * Read separately from team-size; nothing here keeps max-players and the team size in
     * agreement.
     */
    public int getMaxPlayers() {
        return config.getInt("match.max-players", 10);
    }

    public boolean isAutoStart() {
        return config.getBoolean("match.auto-start", false);
    }

    public boolean manageInventory() {
        return config.getBoolean("match.manage-inventory", true);
    }

    public int getTeamSize() {
        return config.getInt("match.team-size", 5);
    }

    public int getRoundsToWin() {
        return config.getInt("match.rounds-to-win", 13);
    }

    public int getRoundTime() {
        return config.getInt("match.round-time", 120);
    }

    public int getBuyTime() {
        return config.getInt("match.buy-time", 15);
    }

    public int getExtendedBuyTime() {
        return config.getInt("match.extended-buy-time", 30);
    }

    public int getBombTimer() {
        return config.getInt("match.bomb-timer", 40);
    }

    public int getPlantTime() {
        return config.getInt("match.plant-time", 3);
    }

    public int getDefuseTime() {
        return config.getInt("match.defuse-time", 5);
    }

    public int getDefuseKitTime() {
        return config.getInt("match.defuse-kit-time", 3);
    }

    public int getCountdownTime() {
        return config.getInt("match.countdown-time", 30);
    }

    public int getRoundEndDelay() {
        return config.getInt("match.round-end-delay", 5);
    }

    public int getSwitchSidesRound() {
        return config.getInt("match.switch-sides-round", 12);
    }

    public boolean isFriendlyFire() {
        return config.getBoolean("match.friendly-fire", false);
    }

    // ==================== ECONOMY SETTINGS ====================

    public int getStartMoney() {
        return config.getInt("economy.start-money", 800);
    }

    public int getMaxMoney() {
        return config.getInt("economy.max-money", 16000);
    }

    public int getWinReward() {
        return config.getInt("economy.rewards.win", 3250);
    }

    public int getLossReward() {
        return config.getInt("economy.rewards.loss", 1400);
    }

    public int getKillReward() {
        return config.getInt("economy.rewards.kill", 300);
    }

    public int getPlantReward() {
        return config.getInt("economy.rewards.plant", 300);
    }

    public int getDefuseReward() {
        return config.getInt("economy.rewards.defuse", 300);
    }

    public int getHeadshotBonus() {
        return config.getInt("economy.rewards.headshot-bonus", 100);
    }

    public int getAssistReward() {
        return config.getInt("economy.rewards.assist", 150);
    }

    /**
     * EconomyService adds this once for each loss after the first in a streak; with the defaults,
     * a third straight loss pays 1400 + 2 × 500 = 2400.
     */
    public int getConsecutiveLossBonus() {
        return config.getInt("economy.rewards.consecutive-loss-bonus", 500);
    }

    /**
     * Caps the whole loss payout, base reward included, not only the bonus part; with the defaults
     * the cap is reached on the fifth loss (1400 + 4 × 500 = 3400).
     */
    public int getMaxLossBonus() {
        return config.getInt("economy.rewards.max-loss-bonus", 3400);
    }

    // ==================== BUY SETTINGS ====================
    public boolean requireBuyZone() {
        return config.getBoolean("buy.require-zone", false);
    }

    // ==================== COMBAT SETTINGS ====================

    public double getHeadshotMultiplier() {
        return config.getDouble("combat.headshot-multiplier", 2.0);
    }

    public double getArmorReduction() {
        return config.getDouble("combat.armor-reduction", 1.0);
    }

    public double getHelmetReduction() {
        return config.getDouble("combat.helmet-reduction", 0.25);
    }

    public double getStartArmor() {
        return config.getDouble("combat.start-armor", 100);
    }
    
    public double getArmorLossFactor() {
        return config.getDouble("combat.armor-loss-factor", 1.0);
    }

    public double getHitscanRaySize() {
        return config.getDouble("combat.hitscan-ray-size", 0.5);
    }

    public double getAssistDamageThreshold() {
        return config.getDouble("combat.assist-damage-threshold", 8.0);
    }

    // ==================== RECOIL & IRONSIGHTS ====================

    public boolean isRecoilEnabled() {
        return config.getBoolean("recoil.enabled", true);
    }

    public double getRecoilVerticalMultiplier() {
        return config.getDouble("recoil.vertical-multiplier", 1.0);
    }

    public double getRecoilHorizontalSpread() {
        return config.getDouble("recoil.horizontal-spread", 0.4);
    }

    public boolean isIronSightsEnabled() {
        return config.getBoolean("aiming.enabled", true);
    }

    public int getIronSightsAmplifier() {
        // Potion amplifiers count from 0 for level I, so the default 0 stands for the first
        // slowness level.
        return config.getInt("aiming.slowness-amplifier", 0);
    }
    
    public double getAimingRecoilMultiplier() {
        return config.getDouble("aiming.recoil-multiplier", 0.5);
    }

    // ==================== GRENADES / UTILITIES ====================

    public double getFlashRadius() {
        // Prefer flash-range, fall back to flash-radius
        if (config.contains("grenades.flash-range")) {
            return config.getDouble("grenades.flash-range", 20.0);
        }
        // Only reached when flash-range is absent; if neither key exists, the result is 20.0,
        // which is the same default on both paths.
        return config.getDouble("grenades.flash-radius", 20.0);
    }

    /**
     * Minecraft runs 20 ticks per second at normal speed, so the default 100 lasts five seconds.
     */
    public int getFlashDurationTicks() {
        return config.getInt("grenades.flash-duration-ticks", 100);
    }

    public double getFlashViewThreshold() {
        return config.getDouble("grenades.flash-view-threshold", 0.3);
    }

    public double getSmokeRadius() {
        return config.getDouble("grenades.smoke-radius", 3.0);
    }

    public int getSmokeDurationSeconds() {
        // Measured in whole seconds, unlike the flash duration, which is measured in ticks.
        return config.getInt("grenades.smoke-duration-seconds", 15);
    }

    public double getHeRadius() {
        return config.getDouble("grenades.he-radius", 4.0);
    }

    public double getHeDamage() {
        return config.getDouble("grenades.he-damage", 100.0);
    }

    public Material getBombMaterial() {
        // matchMaterial tolerates lower-case names such as "tnt"; a name that matches no material
        // is handled just below.
        String name = config.getString("items.bomb-material", "TNT");
        Material mat = Material.matchMaterial(name);
        // Nothing is cached, so the warning is logged again on every call for as long as the
        // setting stays invalid.
        if (mat == null) {
            plugin.getLogger().warning("Invalid items.bomb-material '" + name + "' - using TNT");
            return Material.TNT;
        }
        return mat;
    }

    public int getBombCustomModelData() {
        return config.getInt("items.bomb-custom-model-data", 0);
    }

    public double getBombDisplayScale() {
        return config.getDouble("items.bomb-display-scale", 2.5);
    }

    // ==================== DISPLAY SETTINGS ====================

    public boolean useScoreboard() {
        // All four display toggles default to true, so a file without the display section keeps
        // every output on; EconomyService checks useActionBar before showing the balance.
        return config.getBoolean("display.scoreboard", true);
    }

    public boolean useActionBar() {
        return config.getBoolean("display.action-bar", true);
    }

    public boolean useTitles() {
        return config.getBoolean("display.titles", true);
    }

    public boolean useSounds() {
        return config.getBoolean("display.sounds", true);
    }

}
