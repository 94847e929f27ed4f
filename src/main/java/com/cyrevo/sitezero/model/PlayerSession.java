package com.cyrevo.sitezero.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.scheduler.BukkitTask;

/**
 * Holds one player's in-match state: team, alive flag, loadout, weapon handling, armor, per-weapon
 * ammo, reload and auto-fire tasks, and damage received per attacker. It also stores a snapshot of
 * inventory, game mode and location. restorePlayerState applies that snapshot; if no snapshot was
 * taken, it only sets ADVENTURE mode. resetRoundStats clears the short-lived combat state. Ammo,
 * armor, loadout and team are left for their own setters and clear methods.
 */
public class PlayerSession {
    private final UUID playerId;
    private Team team;
    private Team preferredTeam;
    private boolean alive;
    /**
     * Holds clones of the items added, not the caller's stacks.
     */
    private final List<ItemStack> loadout;
    private long lastWeaponFire;
    private int zoomStage;
    private boolean aimingDownSights;
    private long autoFireIntent;
    private BukkitTask autoFireTask;
    private double armorPoints;
    private boolean hasHelmet;
    /**
     * Rounds left in the current magazine, keyed by weapon id.
     */
    private final Map<String, Integer> ammoMap;
    /**
     * Spare rounds per weapon id; both writers clamp negatives to 0.
     */
    private final Map<String, Integer> reserveAmmoMap;
    private boolean reloading;
    private BukkitTask reloadTask;
    /**
     * Total damage per attacker UUID, summed across hits until cleared.
     */
    private final Map<UUID, Double> damageTaken = new HashMap<>();
    // Snapshot of the player's state (inventory, gamemode, location)
    // so that restorePlayerState can put it back later.
    private ItemStack[] savedInventory;
    private GameMode savedGameMode;
    private Location savedLocation;

    public PlayerSession(UUID playerId) {
        this.playerId = playerId;
        this.alive = true;
        this.loadout = new ArrayList<>();
        this.lastWeaponFire = 0;
        this.ammoMap = new HashMap<>();
        this.reserveAmmoMap = new HashMap<>();
        this.reloading = false;
    }

    public void clearLoadout() {
        loadout.clear();
    }

    public void addToLoadout(ItemStack item) {
        // Cloning keeps later changes to the caller's stack from altering the stored loadout.
        loadout.add(item.clone());
    }

    public List<ItemStack> getLoadout() {
        // A new list is returned, so adding to or removing from it leaves the session's loadout as
        // it was.
        return new ArrayList<>(loadout);
    }

    public void resetRoundStats() {
        // Stops any pending reload and auto-fire tasks and resets zoom, aiming and damage records
        // for a new round.
        cancelReload();
        cancelAutoFire();
        zoomStage = 0;
        aimingDownSights = false;
        damageTaken.clear();
    }

    public void cancelReload() {
        // The flag is cleared even when no task was registered.
        reloading = false;
        if (reloadTask != null) {
            reloadTask.cancel();
            reloadTask = null;
        }
    }

    public void snapshotPlayerState(Player player) {
        this.savedInventory = player.getInventory().getContents();
        this.savedGameMode = player.getGameMode();
        this.savedLocation = player.getLocation();
    }

    public void snapshotLocationOnly(Player player) {
        // A null inventory tells restorePlayerState to leave the player's current inventory
        // untouched.
        this.savedInventory = null;
        this.savedGameMode = player.getGameMode();
        this.savedLocation = player.getLocation();
    }

    public void restorePlayerState(Player player) {
        if (savedInventory != null) {
            player.getInventory().setContents(savedInventory);
        }
        // Falls back to ADVENTURE when no game mode was snapshotted.
        player.setGameMode(savedGameMode != null ? savedGameMode : GameMode.ADVENTURE);
        // The teleport is skipped when no location was saved or its world is null.
        if (savedLocation != null && savedLocation.getWorld() != null) {
            player.teleport(savedLocation);
        }
    }

    public void addDamageTaken(UUID attacker, double amount) {
        // Hits from the same attacker accumulate; for example, 4.5 then 3.0 gives 7.5.
        damageTaken.merge(attacker, amount, Double::sum);
    }

    public Map<UUID, Double> getDamageTaken() {
        // Returns a copy, so callers cannot alter the stored totals.
        return new HashMap<>(damageTaken);
    }

    public void clearDamageTaken() {
        damageTaken.clear();
    }

    public int getAmmo(String weaponId) {
        return ammoMap.getOrDefault(weaponId, 0);
    }

    public void setAmmo(String weaponId, int ammo) {
        ammoMap.put(weaponId, ammo);
    }

    public void initAmmo(String weaponId, int magazineSize) {
        // putIfAbsent fills a magazine only for an unseen weapon. If a weapon already holds 12
        // rounds, initAmmo(id, 30) keeps 12.
        ammoMap.putIfAbsent(weaponId, magazineSize);
    }

    public void resetAllAmmo() {
        ammoMap.clear();
        reserveAmmoMap.clear();
    }

    public int getReserveAmmo(String weaponId) {
        return reserveAmmoMap.getOrDefault(weaponId, 0);
    }

    public void setReserveAmmo(String weaponId, int amount) {
        // Negative amounts become 0; for example, -5 is stored as 0.
        reserveAmmoMap.put(weaponId, Math.max(0, amount));
    }

    public void initReserveAmmo(String weaponId, int amount) {
        // Like initAmmo, an existing reserve count is kept, and a new one is clamped at 0.
        reserveAmmoMap.putIfAbsent(weaponId, Math.max(0, amount));
    }

    public boolean isZoomed() {
        // Any stage of 1 or more counts as zoomed.
        return zoomStage > 0;
    }

    public int getZoomStage() {
        return zoomStage;
    }

    public void setZoomStage(int zoomStage) {
        this.zoomStage = Math.max(0, zoomStage);
    }

    public boolean isAimingDownSights() {
        return aimingDownSights;
    }

    public void setAimingDownSights(boolean aimingDownSights) {
        this.aimingDownSights = aimingDownSights;
    }

    public long getAutoFireIntent() {
        return autoFireIntent;
    }

    public void setAutoFireIntent(long autoFireIntent) {
        this.autoFireIntent = autoFireIntent;
    }

    public BukkitTask getAutoFireTask() {
        return autoFireTask;
    }

    public void setAutoFireTask(BukkitTask autoFireTask) {
        this.autoFireTask = autoFireTask;
    }

    public void cancelAutoFire() {
        // Only the task is cancelled; the stored auto-fire intent is left as it was.
        if (autoFireTask != null) {
            autoFireTask.cancel();
            autoFireTask = null;
        }
    }

    public double getArmorPoints() {
        return armorPoints;
    }

    public void setArmorPoints(double armorPoints) {
        // Clamped so armor never goes below 0.
        this.armorPoints = Math.max(0, armorPoints);
    }

    public boolean hasHelmet() {
        return hasHelmet;
    }

    public void setHelmet(boolean hasHelmet) {
        this.hasHelmet = hasHelmet;
    }

    public void clearArmor() {
        this.armorPoints = 0;
        this.hasHelmet = false;
    }

    public boolean isReloading() {
        return reloading;
    }

    public void setReloading(boolean reloading) {
        this.reloading = reloading;
    }

    public void setReloadTask(BukkitTask reloadTask) {
        this.reloadTask = reloadTask;
    }

    public UUID getPlayerId() {
        return playerId;
    }

    public Team getTeam() {
        return team;
    }

    public void setTeam(Team team) {
        this.team = team;
    }

    public Team getPreferredTeam() {
        return preferredTeam;
    }

    public void setPreferredTeam(Team preferredTeam) {
        this.preferredTeam = preferredTeam;
    }

    public boolean isAlive() {
        return alive;
    }

    public void setAlive(boolean alive) {
        this.alive = alive;
    }

    public long getLastWeaponFire() {
        return lastWeaponFire;
    }

    public void setLastWeaponFire(long lastWeaponFire) {
        this.lastWeaponFire = lastWeaponFire;
    }
}
