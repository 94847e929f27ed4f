/*
 * Tracks the bomb for each match and runs its life cycle: building the tagged bomb and defuse-kit
 * items, dropping and picking the bomb up, timed planting and defusing, a visual-only explosion,
 * and teardown. Per-match data lives in a BombState held in a map keyed by match id. initMatch or
 * resetMatch must register that state first, because getState hands back a fresh, unstored state
 * for an unknown match. Planting and defusing run as one-second repeating scheduler tasks stored
 * per player; each task's last tick calls completePlant or completeDefuse, and cancelAction or
 * cleanupState can cancel them earlier.
 */
package com.cyrevo.sitezero.service;

import com.cyrevo.sitezero.SiteZero;
import com.cyrevo.sitezero.arena.BombSite;
import com.cyrevo.sitezero.match.Match;
import com.cyrevo.sitezero.match.MatchState;
import com.cyrevo.sitezero.model.Team;
import com.cyrevo.sitezero.util.ItemBuilder;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.entity.Player;
import org.bukkit.entity.TNTPrimed;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.util.Transformation;
import org.joml.Vector3f;

public class BombService {
    
    private final SiteZero plugin;
    private final NamespacedKey bombKey;
    private final NamespacedKey defuseKitKey;
    private final MiniMessage mm;
    /**
     * One BombState per match id; an entry is added by initMatch or resetMatch and removed by
     * cleanupMatch.
     */
    private final Map<UUID, BombState> matchStates = new ConcurrentHashMap<>();

    /**
     * Scoreboard tag put on the planted display entity so removePlantedBomb can find it again by a
     * nearby-entity scan.
     */
    public static final String BOMB_ENTITY_TAG = "sitezero_c4";
    
    /**
     * Mutable bomb data for one match; plantedLocation stays null until a plant completes, and
     * several methods check that null to tell "not yet planted" apart from "planted".
     */
    public static class BombState {
        /**
         * Keyed by player UUID, so each player has at most one running plant task; startPlanting
         * and startDefusing check these keys to refuse a second start.
         */
        final Map<UUID, BukkitTask> plantingTasks = new HashMap<>();
        final Map<UUID, BukkitTask> defusingTasks = new HashMap<>();
        Location plantedLocation;
        BombSite plantedSite;
        /**
         * Wall-clock milliseconds when the plant completed; 0 means no plant.
         */
        long plantTime;
        UUID bomber;
        Item droppedBomb;
        Entity plantedBombEntity;
    }

    /**
     * For an id missing from matchStates this returns a new state without storing it, so anything
     * written to it is lost after the call.
     */
    private BombState getState(Match match) {
        BombState state = matchStates.get(match.getMatchId());
        if (state == null) {
            state = new BombState();
        }
        return state;
    }
    
    public BombService(SiteZero plugin) {
        this.plugin = plugin;
        this.mm = MiniMessage.miniMessage();
        this.bombKey = new NamespacedKey(plugin, "bomb");
        this.defuseKitKey = new NamespacedKey(plugin, "defuse_kit");
    }

    /**
     * Must run before any other bomb call for this match, or those calls work on throwaway state.
     */
    public void initMatch(Match match) {
        matchStates.put(match.getMatchId(), new BombState());
    }

    public void cleanupMatch(Match match) {
        BombState state = matchStates.remove(match.getMatchId());
        if (state != null) {
            cleanupState(state);
        }
    }

    /**
     * Cancels tasks before removing entities so no pending tick can call completePlant or
     * completeDefuse on a state that is being torn down.
     */
    private void cleanupState(BombState state) {
        // Cancel all plant/defuse tasks
        state.plantingTasks.values().forEach(BukkitTask::cancel);
        state.plantingTasks.clear();
        state.defusingTasks.values().forEach(BukkitTask::cancel);
        state.defusingTasks.clear();

        // Runs before plantedLocation is nulled below, because removePlantedBomb needs that
        // location for its nearby-entity scan.
        removePlantedBomb(state);

        if (state.droppedBomb != null) {
            state.droppedBomb.remove();
            state.droppedBomb = null;
        }

        state.plantedLocation = null;
        state.plantedSite = null;
        state.plantTime = 0;
        state.bomber = null;
    }

    /**
     * Removes the tracked display entity, then sweeps a box reaching 2 blocks each way from the
     * plant spot. Any primed TNT or tagged entity found there is also removed, which also catches
     * a bomb entity the state no longer references.
     */
    private void removePlantedBomb(BombState state) {
        if (state.plantedBombEntity != null) {
            state.plantedBombEntity.remove();
            state.plantedBombEntity = null;
        }
        if (state.plantedLocation != null) {
            state.plantedLocation.getWorld().getNearbyEntities(state.plantedLocation, 2, 2, 2).forEach(entity -> {
                if (entity instanceof TNTPrimed || entity.getScoreboardTags().contains(BOMB_ENTITY_TAG)) {
                    entity.remove();
                }
            });
        }
    }
    
    /**
     * Marks the item with a byte flag under bombKey; isBombItem checks only that flag, not the
     * material or name.
     */
    public ItemStack createBomb() {
        ItemBuilder builder = new ItemBuilder(plugin.getConfigManager().getBombMaterial())
            .setName(mm.deserialize("<red><bold>C4 Explosive"))
            .setLore(mm.deserialize("<gray>Plant at bombsite to win the round"))
            .setPersistentData(bombKey, PersistentDataType.BYTE, (byte) 1);

        int customModelData = plugin.getConfigManager().getBombCustomModelData();
        // A configured value of 0 or below leaves the item without custom model data.
        if (customModelData > 0) {
            builder.setCustomModelData(customModelData);
        }

        return builder.build();
    }
    
    public ItemStack createDefuseKit() {
        return new ItemBuilder(Material.SHEARS)
            .setName(mm.deserialize("<aqua>Defuse Kit"))
            .setLore(mm.deserialize("<gray>Reduces defuse time"))
            .setPersistentData(defuseKitKey, PersistentDataType.BYTE, (byte) 1)
            .build();
    }
    
    /**
     * Null stacks and stacks without meta both count as not a bomb.
     */
    public boolean isBombItem(ItemStack item) {
        if (item == null || !item.hasItemMeta()) return false;
        return item.getItemMeta().getPersistentDataContainer().has(bombKey, PersistentDataType.BYTE);
    }
    
    /**
     * A kit counts if any stack carries the defuseKitKey flag or has the weapon id "defuse_kit"
     * under the weapon manager's key, so both kinds of kit cut the defuse time.
     */
    public boolean hasDefuseKit(Player player) {
        for (ItemStack item : player.getInventory().getContents()) {
            if (item == null || !item.hasItemMeta()) continue;

            var pdc = item.getItemMeta().getPersistentDataContainer();
            if (pdc.has(defuseKitKey, PersistentDataType.BYTE)) return true;

            String weaponId = pdc.get(plugin.getWeaponManager().getWeaponKey(), PersistentDataType.STRING);
            if ("defuse_kit".equals(weaponId)) return true;
        }
        return false;
    }
    
    public void giveBomb(Player player) {
        // Keeps a player to one bomb in the inventory; the pickup message is also skipped in that
        // case.
        if (hasBomb(player)) return;
        
        player.getInventory().addItem(createBomb());
        player.sendMessage(plugin.getMessageManager().getMessage("bomb.pickup"));
    }
    
    public boolean hasBomb(Player player) {
        for (ItemStack item : player.getInventory().getContents()) {
            if (isBombItem(item)) return true;
        }
        return false;
    }
    
    public void dropBomb(Player player, Location location) {
        Match match = plugin.getMatchManager().getPlayerMatch(player);
        if (match == null) return;
        BombState state = getState(match);
        
        // Remove bomb from inventory
        for (int i = 0; i < player.getInventory().getSize(); i++) {
            ItemStack item = player.getInventory().getItem(i);
            if (isBombItem(item)) {
                player.getInventory().setItem(i, null);
                // Stops after the first bomb slot, so only one bomb leaves the inventory.
                break;
            }
        }
        
        // Drop the bomb item
        state.droppedBomb = location.getWorld().dropItem(location, createBomb());
        decorateDroppedBomb(state.droppedBomb);
        
        match.broadcastMessage(plugin.getMessageManager().getMessage("bomb.drop"));
    }

    public void registerDroppedBomb(Player player, Item droppedItem) {
        Match match = plugin.getMatchManager().getPlayerMatch(player);
        if (match == null) return;
        BombState state = getState(match);

        // Only one dropped bomb is tracked; an earlier different one is removed from the world
        // before the new one replaces it.
        if (state.droppedBomb != null && !state.droppedBomb.equals(droppedItem)) {
            state.droppedBomb.remove();
        }

        state.droppedBomb = droppedItem;
        decorateDroppedBomb(droppedItem);
        match.broadcastMessage(plugin.getMessageManager().getMessage("bomb.drop"));
    }

    private void decorateDroppedBomb(Item item) {
        item.setGlowing(true);
        item.setCustomNameVisible(true);
        item.customName(Component.text("C4", NamedTextColor.RED));
        // Not persistent, so the world does not save the dropped bomb with its chunk.
        item.setPersistent(false);
    }
    
    public void pickupBomb(Player player) {
        Match match = plugin.getMatchManager().getPlayerMatch(player);
        if (match == null) return;
        BombState state = getState(match);
        
        // Removes the tracked dropped entity before giving a new bomb, so the bomb never exists as
        // both a dropped item and an inventory item.
        if (state.droppedBomb != null) {
            state.droppedBomb.remove();
            state.droppedBomb = null;
        }
        
        giveBomb(player);
    }
    
    public void startPlanting(Player player) {
        Match match = plugin.getMatchManager().getPlayerMatch(player);
        // Planting is allowed in LIVE and also in ROUND_END; completePlant treats a ROUND_END
        // plant differently.
        if (match == null || (match.getState() != MatchState.LIVE && match.getState() != MatchState.ROUND_END)) return;
        BombState state = getState(match);
        
        if (!hasBomb(player)) {
            player.sendMessage(plugin.getMessageManager().getMessage("bomb.no-bomb"));
            return;
        }
        
        // Takes the first bomb site that contains the player; if sites overlap, map iteration
        // order picks the site.
        BombSite site = null;
        for (BombSite bombSite : match.getArena().getBombSites().values()) {
            if (bombSite.isInSite(player.getLocation())) {
                site = bombSite;
                break;
            }
        }
        
        if (site == null) {
            player.sendMessage(plugin.getMessageManager().getMessage("bomb.plant-zone"));
            return;
        }
        
        // Checked after the bomb and site checks, so a repeated start on a site still re-sends no
        // message and starts no second task.
        if (state.plantingTasks.containsKey(player.getUniqueId())) return;
        
        // Set when planting starts, before it completes; cancelAction resets them if the plant is
        // cancelled before any bomb is planted.
        state.bomber = player.getUniqueId();
        state.plantedSite = site;
        
        player.sendMessage(plugin.getMessageManager().getMessage("bomb.planting"));
        
        int plantTime = plugin.getConfigManager().getPlantTime();
        
        // Ticks at once, then every 20 ticks (one second). With plantTime 3, the ticks show 3, 2
        // and 1, and the fourth tick, about 3 seconds in, completes the plant.
        BukkitTask task = new BukkitRunnable() {
            int countdown = plantTime;
            
            @Override
            public void run() {
                if (countdown > 0) {
                    player.sendActionBar(Component.text("Planting... " + countdown + "s", NamedTextColor.YELLOW));
                    if (plugin.getConfigManager().useSounds()) {
                        player.playSound(player.getLocation(), Sound.BLOCK_NOTE_BLOCK_HAT, 0.5f, 1f);
                    }
                    countdown--;
                } else {
                    // Cancels the task and drops it from the map before completePlant, so
                    // isPlanting already reports false while the plant finishes.
                    cancel();
                    state.plantingTasks.remove(player.getUniqueId());
                    completePlant(player, match);
                }
            }
        }.runTaskTimer(plugin, 0, 20L);
        
        state.plantingTasks.put(player.getUniqueId(), task);
    }
    
    private void completePlant(Player player, Match match) {
        BombState state = getState(match);
        // Also handles a call while the task is still registered, cancelling it so it cannot
        // complete a second time.
        BukkitTask task = state.plantingTasks.remove(player.getUniqueId());
        if (task != null) task.cancel();
        
        boolean roundEndPlant = match.getState() == MatchState.ROUND_END;
        // The state may have changed during the countdown; a match that is no longer LIVE or
        // ROUND_END, or a missing site, stops the plant and the bomb stays in the inventory.
        if ((match.getState() != MatchState.LIVE && !roundEndPlant) || state.plantedSite == null) {
            return;
        }
        
        // Remove bomb from inventory
        for (int i = 0; i < player.getInventory().getSize(); i++) {
            ItemStack item = player.getInventory().getItem(i);
            if (isBombItem(item)) {
                player.getInventory().setItem(i, null);
                break;
            }
        }
        
        // Plant the bomb, settling it down onto solid ground (at most 10 blocks)
        Location plantLocation = player.getLocation().getBlock().getLocation().add(0.5, 0, 0.5);
        // From the block-centred spot under the player, moves down one block at a time while the
        // block below is passable. It stops at the world's minimum height or after 10 steps, so a
        // plant on a ledge falls at most 10 blocks.
        for (int i = 0; i < 10; i++) {
            if (plantLocation.getY() <= plantLocation.getWorld().getMinHeight()) {
                break;
            }
            if (!plantLocation.clone().subtract(0, 1, 0).getBlock().isPassable()) {
                break;
            }
            plantLocation.subtract(0, 1, 0);
        }

        state.plantedLocation = plantLocation;
        state.plantTime = System.currentTimeMillis();

        // Spawns a glowing, named item display 0.25 blocks above the settled spot, tagged with
        // BOMB_ENTITY_TAG for later removal.
        state.plantedBombEntity = state.plantedLocation.getWorld().spawn(state.plantedLocation.clone().add(0, 0.25, 0), ItemDisplay.class, display -> {
            display.setItemStack(createBomb());
            display.setItemDisplayTransform(ItemDisplay.ItemDisplayTransform.GROUND);
            // Scales all three axes by the same configured factor and keeps the display's default
            // translation and rotations.
            float scale = (float) plugin.getConfigManager().getBombDisplayScale();
            Transformation base = display.getTransformation();
            display.setTransformation(new Transformation(
                base.getTranslation(),
                base.getLeftRotation(),
                new Vector3f(scale, scale, scale),
                base.getRightRotation()
            ));
            display.setGlowing(true);
            display.customName(Component.text("C4", NamedTextColor.RED));
            display.setCustomNameVisible(true);
            display.setPersistent(false);
            display.addScoreboardTag(BOMB_ENTITY_TAG);
        });

        // A ROUND_END plant pays the planter and counts the stat but only broadcasts the message;
        // a LIVE plant calls match.bombPlanted(), which changes the match state.
        if (roundEndPlant) {
            plugin.getEconomyService().handleBombPlant(player);
            plugin.getDatabase().incrementBombsPlanted(player.getUniqueId());
            match.broadcastMessage(plugin.getMessageManager().getMessage("bomb.planted"));
        } else {
            match.bombPlanted();
            plugin.getEconomyService().handleBombPlant(player);
            plugin.getDatabase().incrementBombsPlanted(player.getUniqueId());
        }
    }
    
    public void startDefusing(Player player) {
        Match match = plugin.getMatchManager().getPlayerMatch(player);
        // Defusing only applies while the match is in BOMB_PLANTED, and only to DEFENDERS standing
        // within 3 blocks of the planted spot.
        if (match == null || match.getState() != MatchState.BOMB_PLANTED) return;
        BombState state = getState(match);
        
        var session = plugin.getMatchManager().getPlayerSession(player);
        if (session.getTeam() != Team.DEFENDERS) return;
        
        if (state.plantedLocation == null) return;
        if (player.getLocation().distance(state.plantedLocation) > 3) return;
        
        if (state.defusingTasks.containsKey(player.getUniqueId())) return;
        
        player.sendMessage(plugin.getMessageManager().getMessage("bomb.defusing"));
        
        // The kit time replaces the normal time; it is not subtracted from it.
        int defuseTime = hasDefuseKit(player) ? 
            plugin.getConfigManager().getDefuseKitTime() : 
            plugin.getConfigManager().getDefuseTime();
        
        // Same one-second countdown as planting: with defuseTime 5, the defuse completes on the
        // sixth tick, about 5 seconds after starting.
        BukkitTask task = new BukkitRunnable() {
            int countdown = defuseTime;
            
            @Override
            public void run() {
                if (countdown > 0) {
                    player.sendActionBar(Component.text("Defusing... " + countdown + "s", NamedTextColor.AQUA));
                    if (plugin.getConfigManager().useSounds()) {
                        player.playSound(player.getLocation(), Sound.BLOCK_NOTE_BLOCK_HAT, 0.5f, 1.5f);
                    }
                    countdown--;
                } else {
                    cancel();
                    state.defusingTasks.remove(player.getUniqueId());
                    completeDefuse(player, match);
                }
            }
        }.runTaskTimer(plugin, 0, 20L);
        
        state.defusingTasks.put(player.getUniqueId(), task);
    }
    
    private void completeDefuse(Player player, Match match) {
        BombState state = getState(match);
        BukkitTask task = state.defusingTasks.remove(player.getUniqueId());
        if (task != null) task.cancel();
        
        // If the round changed state during the countdown, for example by exploding, the defuse
        // does nothing.
        if (match.getState() != MatchState.BOMB_PLANTED) return;

        // Removes the bomb entity and fires messages, payout and stats before match.bombDefused(),
        // so these run while the match is still in BOMB_PLANTED.
        removePlantedBomb(state);
        
        match.broadcastMessage(plugin.getMessageManager().getMessage("bomb.defused"));

        plugin.getEconomyService().handleBombDefuse(player);
        plugin.getDatabase().incrementBombsDefused(player.getUniqueId());
        
        match.bombDefused();
        // Swaps in a fresh BombState, which also cancels any other defender's running defuse task.
        resetMatch(match);
    }
    
    public void cancelAction(Player player) {
        Match match = plugin.getMatchManager().getPlayerMatch(player);
        if (match == null) return;
        BombState state = getState(match);
        
        BukkitTask plantTask = state.plantingTasks.remove(player.getUniqueId());
        if (plantTask != null) {
            plantTask.cancel();
            // Clears the pending bomber and site only when no bomb has been planted, so cancelling
            // does not erase the data of a bomb that is already down.
            if (state.plantedLocation == null) {
                state.bomber = null;
                state.plantedSite = null;
            }
        }
        
        BukkitTask defuseTask = state.defusingTasks.remove(player.getUniqueId());
        if (defuseTask != null) defuseTask.cancel();
    }
    
    /**
     * Reads through getState, so for a match without registered state this is always false.
     */
    public boolean isPlanting(Player player) {
        Match match = plugin.getMatchManager().getPlayerMatch(player);
        if (match == null) return false;
        return getState(match).plantingTasks.containsKey(player.getUniqueId());
    }
    
    public boolean isDefusing(Player player) {
        Match match = plugin.getMatchManager().getPlayerMatch(player);
        if (match == null) return false;
        return getState(match).defusingTasks.containsKey(player.getUniqueId());
    }
    
    /**
     * Does nothing unless a plant has completed in the current state.
     */
    public void explode(Match match) {
        BombState state = getState(match);
        if (state.plantedLocation == null) return;
        
        // Power 0 with no fire and no block breaking, so the blast is visual only and leaves the
        // world unchanged; the particles and sound add the effect.
        state.plantedLocation.getWorld().createExplosion(state.plantedLocation, 0f, false, false);
        state.plantedLocation.getWorld().spawnParticle(Particle.EXPLOSION, state.plantedLocation, 5);
        
        if (plugin.getConfigManager().useSounds()) {
            state.plantedLocation.getWorld().playSound(state.plantedLocation, Sound.ENTITY_GENERIC_EXPLODE, 2f, 1f);
        }
        
        // plantedLocation stays set after the explosion; only resetMatch or cleanupMatch clears
        // it.
        removePlantedBomb(state);
    }
    
    /**
     * Tears down the old state if there is one and always stores a fresh state, so this also
     * registers a match that initMatch never saw.
     */
    public void resetMatch(Match match) {
        BombState state = matchStates.get(match.getMatchId());
        if (state != null) {
            cleanupState(state);
        }
        matchStates.put(match.getMatchId(), new BombState());
    }

}
