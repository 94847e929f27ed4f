/*
 * Applies a shooter-style match's rules to everyday player events: joins and quits, movement, item
 * drops and pickups, shop clicks, spectating, respawns, chat, right-clicks, hand swaps and hotbar
 * changes. Nearly every handler first asks the match manager for the player's match and returns
 * early when there is none, so vanilla behaviour is left alone outside matches. Two pieces of
 * per-player state are shared across handlers: the SLOWNESS effect that cycleZoom,
 * toggleIronSights and clearZoom use for aiming, and the movement-speed attribute base that
 * applyWeaponSpeed and resetWalkSpeed set. A hotbar change clears aiming first and re-applies
 * speed one tick later.
 */
package com.cyrevo.sitezero.listener;

import com.cyrevo.sitezero.SiteZero;
import com.cyrevo.sitezero.arena.Arena;
import com.cyrevo.sitezero.match.Match;
import com.cyrevo.sitezero.match.MatchState;
import com.cyrevo.sitezero.model.PlayerSession;
import com.cyrevo.sitezero.model.Team;
import com.cyrevo.sitezero.util.AttributeCompat;
import com.cyrevo.sitezero.util.UpdateChecker;
import com.cyrevo.sitezero.weapon.Weapon;
import com.cyrevo.sitezero.weapon.WeaponType;
import com.destroystokyo.paper.event.player.PlayerStartSpectatingEntityEvent;

import io.papermc.paper.event.player.AsyncChatEvent;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Sound;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerAttemptPickupItemEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerItemHeldEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.event.player.PlayerSwapHandItemsEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public class PlayerListener implements Listener {

    private final SiteZero plugin;
    /**
     * The shop is recognised only by comparing the open view's title with this component, so the
     * shop inventory must be opened with a title whose content and style are equal to it.
     */
    private static final Component SHOP_TITLE = Component.text("Weapon Shop");

    public PlayerListener(SiteZero plugin) {
        this.plugin = plugin;
    }

    @EventHandler(priority = EventPriority.HIGH)
    public void onPlayerJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();

        // A player still registered in a match keeps their current inventory; only players outside
        // a match get their backed-up inventory restored.
        if (plugin.getMatchManager().getPlayerMatch(player) == null) {
            plugin.getInventoryBackupService().restore(player);
        }

        plugin.getDatabase().loadPlayerStats(player.getUniqueId());

        UpdateChecker updateChecker = plugin.getUpdateChecker();
        // The admin notice needs a non-null checker and a known latest version, so nothing is sent
        // before the check has produced a result.
        if (updateChecker != null && updateChecker.getLatestVersion() != null
            && player.hasPermission("sitezero.admin")) {
            player.sendMessage(Component.text("[SiteZero] ", NamedTextColor.GOLD)
                .append(Component.text("New version available: " + updateChecker.getLatestVersion() +
                    " - " + updateChecker.getPageUrl(), NamedTextColor.YELLOW)));
        }
    }

    @EventHandler(priority = EventPriority.HIGH)
    public void onPlayerQuit(PlayerQuitEvent event) {
        Player player = event.getPlayer();

        // The player is removed from the match before speed, stats and economy data are cleaned
        // up, so match removal still sees the player's loaded data.
        Match match = plugin.getMatchManager().getPlayerMatch(player);
        if (match != null) {
            match.removePlayer(player);
        }

        resetWalkSpeed(player);
        plugin.getDatabase().unloadPlayerStats(player.getUniqueId());
        plugin.getEconomyService().removePlayer(player);
    }

    @EventHandler
    public void onPlayerMove(PlayerMoveEvent event) {
        Location to = event.getTo();
        // A null destination means there is no target position to check, so nothing is enforced.
        if (to == null) return;

        Player player = event.getPlayer();
        Match match = plugin.getMatchManager().getPlayerMatch(player);
        if (match == null) return;

        // During buy time allow vertical movement (jumping) but not horizontal position changes
        if (match.getState() == MatchState.BUY_TIME) {
            // Exact coordinates are compared, so a jump in place changes only Y and passes
            // unchanged. The replacement keeps Y, yaw and pitch from the destination, letting the
            // player look around and jump while X and Z stay fixed.
            if (event.getFrom().getX() != to.getX() || event.getFrom().getZ() != to.getZ()) {
                Location frozen = to.clone();
                frozen.setX(event.getFrom().getX());
                frozen.setZ(event.getFrom().getZ());
                event.setTo(frozen);
            }
            // Returning here means buy-time movement never reaches the bomb-action or boundary
            // checks below.
            return;
        }

        // Only moves into a different block go further. For example, walking from x=10.2 to x=10.8
        // in the same block is ignored, which keeps the bomb and boundary checks off most move
        // events.
        if (event.getFrom().getBlockX() == to.getBlockX()
            && event.getFrom().getBlockY() == to.getBlockY()
            && event.getFrom().getBlockZ() == to.getBlockZ()) return;

        // Any block change interrupts planting or defusing, so the player has to stay inside one
        // block until the action finishes.
        if (plugin.getBombService().isPlanting(player) || plugin.getBombService().isDefusing(player)) {
            plugin.getBombService().cancelAction(player);
            player.sendMessage(Component.text("Action cancelled due to movement!", NamedTextColor.RED));
        }

        MatchState ms = match.getState();
        boolean inRound = ms == MatchState.BUY_TIME || ms == MatchState.LIVE
            || ms == MatchState.BOMB_PLANTED || ms == MatchState.ROUND_END;
        Arena arena = match.getArena();
        // The boundary is enforced only when it exists and is complete. Besides cancelling, the
        // player is teleported back to the source location.
        if (inRound && arena.getArenaBoundary() != null && arena.getArenaBoundary().isComplete()
            && !arena.getArenaBoundary().contains(to)) {
            event.setCancelled(true);
            player.sendMessage(Component.text("You cannot leave the arena!", NamedTextColor.RED));
            player.teleport(event.getFrom());
        }
    }

    @EventHandler
    public void onPlayerDropItem(PlayerDropItemEvent event) {
        Player player = event.getPlayer();
        Match match = plugin.getMatchManager().getPlayerMatch(player);

        ItemStack item = event.getItemDrop().getItemStack();

        // The bomb can be dropped only during LIVE, where the bomb service tracks the dropped
        // entity. In every other state, including outside a match, the drop is cancelled.
        if (plugin.getBombService().isBombItem(item)) {
            if (match != null && match.getState() == MatchState.LIVE) {
                plugin.getBombService().registerDroppedBomb(player, event.getItemDrop());
            } else {
                event.setCancelled(true);
            }
        } else if (match != null) {
            // Tag items dropped during a match and keep them from being saved with the world
            event.getItemDrop().addScoreboardTag(Match.DROPPED_ITEM_TAG);
            // Non-persistent entities are not saved with their chunk, so dropped match items do
            // not outlive a server restart.
            event.getItemDrop().setPersistent(false);
        } else {
            // Outside a match only items tagged purchased=false are blocked. Items with no tag or
            // with purchased=true drop normally.
            NamespacedKey purchasedKey = new NamespacedKey(plugin, "purchased");
            if (item.hasItemMeta() && item.getItemMeta().getPersistentDataContainer().has(purchasedKey, PersistentDataType.BOOLEAN)) {
                Boolean isPurchased = item.getItemMeta().getPersistentDataContainer().get(purchasedKey, PersistentDataType.BOOLEAN);
                if (isPurchased != null && !isPurchased) {
                    event.setCancelled(true);
                    player.sendMessage(Component.text("Default equipment cannot be dropped outside matches!", NamedTextColor.RED));
                }
            }
        }
    }

    @EventHandler
    public void onPlayerPickupItem(PlayerAttemptPickupItemEvent event) {
        Player player = event.getPlayer();
        ItemStack item = event.getItem().getItemStack();

        // Bomb pickups are always cancelled. In the one allowed case (an alive attacker during
        // LIVE), the bomb service hands the bomb over itself instead of vanilla pickup.
        if (plugin.getBombService().isBombItem(item)) {
            Match match = plugin.getMatchManager().getPlayerMatch(player);
            if (match == null) {
                event.setCancelled(true);
                return;
            }

            if (match.getState() != MatchState.LIVE) {
                event.setCancelled(true);
                return;
            }

            PlayerSession bombSession = plugin.getMatchManager().getPlayerSession(player);
            if (bombSession == null || !bombSession.isAlive() || bombSession.getTeam() != Team.ATTACKERS) {
                event.setCancelled(true);
                return;
            }

            event.setCancelled(true);
            plugin.getBombService().pickupBomb(player);
            return;
        }

        // Items without meta or without a weapon ID fall through to normal vanilla pickup.
        if (item.hasItemMeta()) {
            String weaponId = item.getItemMeta().getPersistentDataContainer().get(plugin.getWeaponManager().getWeaponKey(), PersistentDataType.STRING);
            if (weaponId == null) {
                return;
            }

            Match match = plugin.getMatchManager().getPlayerMatch(player);
            PlayerSession session = plugin.getMatchManager().getPlayerSession(player);
            // Weapon pickup is allowed only for alive players in LIVE, BOMB_PLANTED, BUY_TIME or
            // ROUND_END. A missing match or session also blocks it.
            if (match == null || session == null || !session.isAlive()
                || (match.getState() != MatchState.LIVE
                    && match.getState() != MatchState.BOMB_PLANTED
                    && match.getState() != MatchState.BUY_TIME
                    && match.getState() != MatchState.ROUND_END)) {
                event.setCancelled(true);
                return;
            }

            // The weapon may be null for an ID the manager does not know. Such items skip the slot
            // and ammo rules and are picked up normally.
            Weapon weapon = plugin.getWeaponManager().getWeapon(weaponId);
            // Knife detection is a case-insensitive substring test on the ID, so an ID such as
            // "Knife_Gold" counts. A second knife is always refused.
            if (weaponId.toLowerCase().contains("knife") && carriesKnife(player)) {
                event.setCancelled(true);
                return;
            }

            // Only one primary + one pistol. Walking over the same weapon tops up its
            // reserve ammo; anything else is blocked so it can't be stashed in a
            // second slot — drop the carried one first.
            if (weapon != null && (weapon.getType().isPrimary() || weapon.getType() == WeaponType.PISTOL)) {
                String carriedId = carriedWeaponIdInSlot(player, weapon.getType());
                if (carriedId != null) {
                    event.setCancelled(true);
                    // Example: reserve 60, maximum 90, magazine 30 gives gained = min(30, 30) =
                    // 30, so the reserve becomes 90. With reserve 80, gained = min(10, 30) = 10.
                    // At the maximum, the ground item stays and the pickup is still cancelled.
                    if (carriedId.equals(weaponId) && weapon.getMagazineSize() > 0) {
                        int reserve = session.getReserveAmmo(weaponId);
                        int maxReserve = weapon.getReserveAmmo();
                        if (reserve < maxReserve) {
                            int gained = Math.min(maxReserve - reserve, weapon.getMagazineSize());
                            session.setReserveAmmo(weaponId, reserve + gained);
                            event.getItem().remove();
                            player.sendActionBar(Component.text("+" + gained + " ammo", NamedTextColor.YELLOW));
                            player.playSound(player.getLocation(), Sound.ENTITY_ITEM_PICKUP, 0.7f, 1.2f);
                        }
                    }
                    return;
                }
            }

            // Start ammo tracking for the picked-up weapon
            if (weapon != null && weapon.getMagazineSize() > 0) {
                // Reached only when vanilla pickup will go ahead. Weapons with magazine size 0 get
                // no ammo tracking.
                session.initAmmo(weaponId, weapon.getMagazineSize());
                session.initReserveAmmo(weaponId, weapon.getReserveAmmo());
            }
        }
    }

    private boolean carriesKnife(Player player) {
        // Checks every slot that getContents returns and stops at the first knife ID found.
        for (ItemStack item : player.getInventory().getContents()) {
            String id = weaponIdOf(item);
            if (id != null && id.toLowerCase().contains("knife")) {
                return true;
            }
        }
        return false;
    }

    /** ID of the carried weapon sharing this type's slot (primary vs pistol), else null. */
    private String carriedWeaponIdInSlot(Player player, WeaponType pickedType) {
        // A picked-up pistol is matched only against carried pistols, and any other type against
        // carried primaries. The first match in inventory order is returned. Carried IDs the
        // manager does not know are skipped.
        boolean pistolSlot = pickedType == WeaponType.PISTOL;
        for (ItemStack item : player.getInventory().getContents()) {
            String id = weaponIdOf(item);
            if (id == null) continue;
            Weapon carried = plugin.getWeaponManager().getWeapon(id);
            if (carried == null) continue;
            boolean sameSlot = pistolSlot
                ? carried.getType() == WeaponType.PISTOL
                : carried.getType().isPrimary();
            if (sameSlot) return id;
        }
        return null;
    }

    private String weaponIdOf(ItemStack item) {
        // Returns null for empty slots, items without meta, and items without the weapon key, so
        // callers can scan whole inventories without extra null checks.
        if (item == null || !item.hasItemMeta()) return null;
        return item.getItemMeta().getPersistentDataContainer()
            .get(plugin.getWeaponManager().getWeaponKey(), PersistentDataType.STRING);
    }

    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player)) return;

        Player player = (Player) event.getWhoClicked();
        Match match = plugin.getMatchManager().getPlayerMatch(player);
        if (match == null) return;

        // Every click in the shop view is cancelled so items cannot be taken out. A click on an
        // empty slot (null current item) is cancelled but buys nothing.
        if (event.getView().title().equals(SHOP_TITLE)) {
            event.setCancelled(true);
            ItemStack clickedItem = event.getCurrentItem();
            if (clickedItem == null) return;

            plugin.getShopService().handlePurchase(player, clickedItem);
        }
    }

    @EventHandler
    public void onStartSpectating(PlayerStartSpectatingEntityEvent event) {
        Player player = event.getPlayer();
        Match match = plugin.getMatchManager().getPlayerMatch(player);
        if (match == null) return;

        // Spectating is allowed only onto a player on the same team in this match. A missing
        // session on either side cancels it, and non-player targets are always cancelled.
        if (event.getNewSpectatorTarget() instanceof Player target) {
            PlayerSession self = match.getPlayerSession(player);
            PlayerSession targetSession = match.getPlayerSession(target);
            if (self == null || targetSession == null || self.getTeam() != targetSession.getTeam()) {
                event.setCancelled(true);
                player.sendActionBar(Component.text("You can only spectate teammates!", NamedTextColor.RED));
            }
        } else {
            event.setCancelled(true);
        }
    }

    @EventHandler
    public void onPlayerRespawn(PlayerRespawnEvent event) {
        Player player = event.getPlayer();
        Match match = plugin.getMatchManager().getPlayerMatch(player);
        if (match == null) return;

        PlayerSession respawnSession = plugin.getMatchManager().getPlayerSession(player);
        // Only players whose session is marked dead are redirected. Without a configured spectator
        // spawn the default respawn location stays.
        if (respawnSession != null && !respawnSession.isAlive()) {
            if (match.getArena().getSpectatorSpawn() != null) {
                event.setRespawnLocation(match.getArena().getSpectatorSpawn());
            }

            // The game mode change is scheduled for the next tick so it applies to the player
            // after the respawn has finished, not during the event.
            plugin.getServer().getScheduler().runTask(plugin, () -> {
                player.setGameMode(GameMode.SPECTATOR);
            });
        }
    }

    @EventHandler
    public void onPlayerChat(AsyncChatEvent event) {
        Player player = event.getPlayer();
        Match match = plugin.getMatchManager().getPlayerMatch(player);
        if (match == null) return;

        PlayerSession session = plugin.getMatchManager().getPlayerSession(player);
        // Players without a team keep normal global chat. Everyone else in a match has their
        // message turned into team-only chat.
        if (session == null || session.getTeam() == null) return;

        event.setCancelled(true);

        // Legacy section-sign colour codes: gold for attackers, blue for any other team. The
        // message is flattened to plain text, so the sender's own formatting is dropped.
        String teamColor = (session.getTeam() == Team.ATTACKERS) ? "§6" : "§9";
        String plainMessage = PlainTextComponentSerializer.plainText().serialize(event.message());
        String message = teamColor + "[TEAM] " + player.getName() + "§7: " + plainMessage;

        // The chat event may run off the main thread, so recipients are looked up and messaged on
        // the main thread. Recipients are this match's players whose session is on the sender's
        // team, dead or alive.
        plugin.getServer().getScheduler().runTask(plugin, () -> {
            match.getPlayers().stream()
                .filter(p -> {
                    PlayerSession ps = plugin.getMatchManager().getPlayerSession(p);
                    return ps != null && ps.getTeam() == session.getTeam();
                })
                .forEach(p -> p.sendMessage(message));
        });
    }

    @EventHandler(priority = EventPriority.LOW)
    public void onPlayerInteract(PlayerInteractEvent event) {
        Player player = event.getPlayer();
        Match match = plugin.getMatchManager().getPlayerMatch(player);
        if (match == null) return;

        if (!event.getAction().isRightClick()) return;
        // RIGHT_CLICK_BLOCK fires once per hand; only handle the main hand here
        if (event.getHand() != EquipmentSlot.HAND) return;

        ItemStack heldItem = player.getInventory().getItemInMainHand();

        // Planting can start in LIVE or ROUND_END, when an attacker right-clicks with the bomb in
        // the main hand. The event is cancelled so the bomb item gets no vanilla use.
        if ((match.getState() == MatchState.LIVE || match.getState() == MatchState.ROUND_END)
            && plugin.getBombService().isBombItem(heldItem)) {
            PlayerSession plantSession = plugin.getMatchManager().getPlayerSession(player);
            if (plantSession != null && plantSession.getTeam() == Team.ATTACKERS) {
                event.setCancelled(true);
                plugin.getBombService().startPlanting(player);
                return;
            }
        }

        // Defusing needs BOMB_PLANTED and a defender who is sneaking, has an empty hand, or holds
        // an item whose weapon ID contains "defuse".
        if (match.getState() == MatchState.BOMB_PLANTED
            && (player.isSneaking() || heldItem.getType() == Material.AIR || isDefuseKitItem(heldItem))) {
            PlayerSession defuseSession = plugin.getMatchManager().getPlayerSession(player);
            if (defuseSession != null && defuseSession.getTeam() == Team.DEFENDERS) {
                event.setCancelled(true);
                plugin.getBombService().startDefusing(player);
                return;
            }
        }

        // Throwable weapon items are left to the default interaction
        if (heldItem.getType() == Material.SNOWBALL
            || heldItem.getType() == Material.SLIME_BALL
            || heldItem.getType() == Material.MAGMA_CREAM) {
            if (heldItem.hasItemMeta() && heldItem.getItemMeta().getPersistentDataContainer()
                    .has(plugin.getWeaponManager().getWeaponKey(), PersistentDataType.STRING)) {
                return;
            }
        }
    }

    @EventHandler
    public void onSwapHandItems(PlayerSwapHandItemsEvent event) {
        Player player = event.getPlayer();
        Match match = plugin.getMatchManager().getPlayerMatch(player);
        if (match == null) return;
        // Cancelling keeps the items in their hands, so within a match the swap-hands key works
        // only as a reload request.
        event.setCancelled(true);
        plugin.getCombatListener().requestReload(player);
    }

    /** Advance to the next zoom stage, clearing zoom once past the weapon's maximum. */
    public static void cycleZoom(Player player, PlayerSession session, Weapon weapon) {
        // Negative zoom levels clamp to 0, which means the weapon cannot zoom. Example with
        // zoomLevel 2: stage 0→1 uses amplifier 2 ("1x zoom"), 1→2 uses amplifier 5 ("2x zoom"),
        // and the next press goes past 2 and clears zoom.
        int maxStages = Math.max(0, weapon.getZoomLevel());
        if (maxStages <= 0) return;
        int next = session.getZoomStage() + 1;
        if (next > maxStages) {
            clearZoom(player, session);
            return;
        }
        // Slowness narrows the FOV; the amplifier grows with each stage (2, 5, 8, ...).
        int amplifier = next * 3 - 1;
        // The old effect is removed first so a lower amplifier can replace a higher one. Duration
        // -1 is infinite, and ambient, particles and icon are all turned off.
        player.removePotionEffect(PotionEffectType.SLOWNESS);
        player.addPotionEffect(new PotionEffect(
            PotionEffectType.SLOWNESS, -1, amplifier, false, false, false));
        session.setZoomStage(next);
        // A single-stage weapon shows "Scoped" rather than a stage count.
        String label = maxStages > 1 ? next + "x zoom" : "Scoped";
        player.sendActionBar(Component.text(label + " - right-click to change zoom",
            NamedTextColor.GRAY));
    }

    /** Toggle iron sights: apply or remove a SLOWNESS effect for a narrower FOV. */
    public static void toggleIronSights(Player player, PlayerSession session, Weapon weapon) {
        SiteZero plugin = SiteZero.getInstance();
        // When iron sights are disabled in config, calls do nothing, even if the player is already
        // aiming.
        if (!plugin.getConfigManager().isIronSightsEnabled()) return;
        if (session.isAimingDownSights()) {
            // Lowering goes through clearZoom, which also resets any scope stage and removes
            // SLOWNESS.
            clearZoom(player, session);
            player.sendActionBar(Component.text("Lowered", NamedTextColor.GRAY));
        } else {
            // A negative configured amplifier is clamped to 0, the weakest SLOWNESS level.
            int amplifier = Math.max(0, plugin.getConfigManager().getIronSightsAmplifier());
            player.removePotionEffect(PotionEffectType.SLOWNESS);
            player.addPotionEffect(new PotionEffect(
                PotionEffectType.SLOWNESS, -1, amplifier, false, false, false));
            session.setAimingDownSights(true);
            player.sendActionBar(Component.text("Aiming - right-click to lower", NamedTextColor.GRAY));
        }
    }

    public static void clearZoom(Player player, PlayerSession session) {
        // A null session is a no-op, so callers may pass a session that could be missing.
        if (session == null) return;
        // SLOWNESS is removed only when the session reports zoom or aiming, so a SLOWNESS effect
        // applied while not aiming is left in place.
        if (session.isZoomed() || session.isAimingDownSights()) {
            player.removePotionEffect(PotionEffectType.SLOWNESS);
            session.setZoomStage(0);
            session.setAimingDownSights(false);
        }
    }

    /**
     * Base value for the movement-speed attribute. applyWeaponSpeed scales it by the weapon's
     * factor, and resetWalkSpeed restores it.
     */
    public static final double DEFAULT_WALK_SPEED = 0.1;

    private boolean isDefuseKitItem(ItemStack item) {
        if (item == null || !item.hasItemMeta()) return false;
        String weaponId = item.getItemMeta().getPersistentDataContainer()
            .get(plugin.getWeaponManager().getWeaponKey(), PersistentDataType.STRING);
        // Case-insensitive substring test, so any weapon ID containing "defuse" counts as a kit.
        return weaponId != null && weaponId.toLowerCase().contains("defuse");
    }

    @EventHandler
    public void onItemHeldChange(PlayerItemHeldEvent event) {
        Player player = event.getPlayer();
        Match match = plugin.getMatchManager().getPlayerMatch(player);
        if (match == null) return;

        // Cancel any in-progress reload and auto-fire when switching weapons
        PlayerSession session = plugin.getMatchManager().getPlayerSession(player);
        // Reload and auto-fire are cancelled so they cannot carry over to the newly selected item.
        if (session != null && session.isReloading()) {
            session.cancelReload();
        }
        if (session != null) {
            session.cancelAutoFire();
        }

        // Reset zoom / iron sights when switching weapons
        clearZoom(player, session);

        // The held-item event fires before the slot changes, so the main-hand item is read one
        // tick later. The match is looked up again because the player may have left it by then.
        plugin.getServer().getScheduler().runTask(plugin, () -> {
            applyWeaponSpeed(player);
            Match current = plugin.getMatchManager().getPlayerMatch(player);
            if (current != null) {
                current.refreshActionBar(player);
            }
        });
    }

    /**
     * Any case that is not a known weapon in a match resets to the default. Example: movementSpeed
     * 0.9 gives 0.1 × 0.9 = 0.09. Results are clamped to the range 0 to 1.
     */
    public void applyWeaponSpeed(Player player) {
        Match match = plugin.getMatchManager().getPlayerMatch(player);
        if (match == null) {
            resetWalkSpeed(player);
            return;
        }

        ItemStack held = player.getInventory().getItemInMainHand();
        if (held.getType() == Material.AIR || !held.hasItemMeta()) {
            resetWalkSpeed(player);
            return;
        }

        String weaponId = held.getItemMeta().getPersistentDataContainer().get(
                plugin.getWeaponManager().getWeaponKey(), PersistentDataType.STRING);
        if (weaponId == null) {
            resetWalkSpeed(player);
            return;
        }

        Weapon weapon = plugin.getWeaponManager().getWeapon(weaponId);
        if (weapon == null) {
            resetWalkSpeed(player);
            return;
        }

        double speed = DEFAULT_WALK_SPEED * weapon.getMovementSpeed();
        speed = Math.max(0.0, Math.min(speed, 1.0));

        AttributeInstance attr = AttributeCompat.getInstance(player, AttributeCompat.MOVEMENT_SPEED);
        // If the attribute cannot be found through the compatibility helper, speed is left
        // unchanged.
        if (attr != null) attr.setBaseValue(speed);
    }

    private void resetWalkSpeed(Player player) {
        AttributeInstance attr = AttributeCompat.getInstance(player, AttributeCompat.MOVEMENT_SPEED);
        // Sets the base value, not the player's walk-speed setting, so it undoes exactly what
        // applyWeaponSpeed changed.
        if (attr != null) attr.setBaseValue(DEFAULT_WALK_SPEED);
    }
}
