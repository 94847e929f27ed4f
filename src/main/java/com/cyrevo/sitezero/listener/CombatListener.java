package com.cyrevo.sitezero.listener;

import com.cyrevo.sitezero.SiteZero;
import com.cyrevo.sitezero.match.Match;
import com.cyrevo.sitezero.match.MatchState;
import com.cyrevo.sitezero.model.PlayerSession;
import com.cyrevo.sitezero.weapon.Weapon;

import io.papermc.paper.entity.TeleportFlag;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.Color;
import org.bukkit.FluidCollisionMode;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.entity.Arrow;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.entity.Snowball;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.entity.ProjectileHitEvent;
import org.bukkit.event.player.PlayerAnimationEvent;
import org.bukkit.event.player.PlayerAnimationType;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

/**
 * Combat event listener.
 * Handles weapon shooting, headshots, damage, and kills.
 */
public class CombatListener implements Listener {

    private final SiteZero plugin;
    private final MiniMessage mm = MiniMessage.miniMessage();

    /** HP damage per damage point dealt. Higher = faster kills. */
    public static final double DAMAGE_TO_HP = 0.20;

    public CombatListener(SiteZero plugin) {
        this.plugin = plugin;
    }

    /**
     * Handle player interactions for weapon shooting.
     * Left-click fires a hitscan ray from the player's eye location; right-click
     * zooms or toggles iron sights.
     * Runs at HIGH priority and cancels all weapon clicks in a live match so no
     * secondary interaction fires.
     */
    @EventHandler(priority = EventPriority.HIGH)
    public void onPlayerInteract(PlayerInteractEvent event) {
        boolean leftClick = event.getAction().isLeftClick();
        boolean rightClick = event.getAction().isRightClick();

        // Only handle left/right clicks
        if (!leftClick && !rightClick)
            return;
        // Only handle main hand
        if (event.getHand() != EquipmentSlot.HAND)
            return;

        // Item use already denied elsewhere, skip entirely
        if (rightClick && event.useItemInHand() == Event.Result.DENY)
            return;

        Player player = event.getPlayer();
        Match match = plugin.getMatchManager().getPlayerMatch(player);

        // Not in a match
        if (match == null)
            return;

        // Must be in live match
        if (match.getState() != MatchState.LIVE && match.getState() != MatchState.BOMB_PLANTED)
            return;

        ItemStack item = player.getInventory().getItemInMainHand();
        if (item.getType() == Material.AIR)
            return;
        if (!item.hasItemMeta())
            return;

        // Check if this is a weapon
        String weaponId = item.getItemMeta().getPersistentDataContainer()
                .get(plugin.getWeaponManager().getWeaponKey(), PersistentDataType.STRING);
        if (weaponId == null)
            return;

        Weapon weapon = plugin.getWeaponManager().getWeapon(weaponId);
        if (weapon == null)
            return;
        if (weapon.getMagazineSize() <= 0)
            return;

        // Cancel ALL shoot-related events when in match so secondary events
        // never fire
        event.setCancelled(true);

        if (leftClick) {
            // Left-click: fire (semi-auto or first shot of auto)
            fireWeapon(player, match, weapon);
        } else {
            // Right-click: aim down sights
            if (weapon.getZoomLevel() > 0) {
                PlayerSession zoomSession = match.getPlayerSession(player);
                if (zoomSession != null) {
                    PlayerListener.cycleZoom(player, zoomSession, weapon);
                }
            } else {
                PlayerSession session = match.getPlayerSession(player);
                if (session != null) {
                    PlayerListener.toggleIronSights(player, session, weapon);
                }
            }
        }
    }

    /**
     * Handle arm swing for automatic weapons.
     * When the arm swings and the held item is a full-auto weapon, we start an
     * auto-fire loop.
     */
    @EventHandler
    public void onPlayerAnimation(PlayerAnimationEvent event) {
        if (event.getAnimationType() != PlayerAnimationType.ARM_SWING)
            return;
        Player player = event.getPlayer();
        Match match = plugin.getMatchManager().getPlayerMatch(player);
        if (match == null)
            return;
        if (match.getState() != MatchState.LIVE && match.getState() != MatchState.BOMB_PLANTED)
            return;

        Weapon weapon = heldWeapon(player);
        if (weapon == null || weapon.getMagazineSize() <= 0)
            return;
        if (!weapon.isAutomatic())
            return; // Only full-auto weapons

        PlayerSession session = match.getPlayerSession(player);
        if (session == null || !session.isAlive())
            return;

        // Mark as actively holding fire
        session.setAutoFireIntent(System.currentTimeMillis());
        // Only one loop runs per player. Later swings only refresh the intent timestamp that the
        // running loop checks.
        if (session.getAutoFireTask() == null) {
            startAutoFire(player);
        }
    }

    /**
     * Start a repeating auto-fire loop for a player.
     * The loop runs as long as autoFireIntent was set in the last 250ms
     * (i.e., the player is still swinging their arm).
     */
    private void startAutoFire(Player player) {
        BukkitTask task = new BukkitRunnable() {
            @Override
            public void run() {
                Match match = plugin.getMatchManager().getPlayerMatch(player);
                PlayerSession s = match != null ? match.getPlayerSession(player) : null;
                if (s == null || !s.isAlive() ||
                        (match.getState() != MatchState.LIVE && match.getState() != MatchState.BOMB_PLANTED)) {
                    end(s);
                    return;
                }
                // Stop if trigger not held (no arm swing in 250ms)
                if (System.currentTimeMillis() - s.getAutoFireIntent() > 250) {
                    end(s);
                    return;
                }

                Weapon w = heldWeapon(player);
                if (w == null || w.getMagazineSize() <= 0 || !w.isAutomatic()) {
                    end(s);
                    return;
                }

                fireWeapon(player, match, w);
            }

            private void end(PlayerSession s) {
                // The task slot is cleared so the next arm swing can start a fresh loop.
                cancel();
                if (s != null)
                    s.setAutoFireTask(null);
            }
        }.runTaskTimer(plugin, 1L, 1L);

        PlayerSession session = plugin.getMatchManager().getPlayerSession(player);
        if (session != null)
            session.setAutoFireTask(task);
    }

    /** Returns the Weapon the player is currently holding, or null. */
    private Weapon heldWeapon(Player player) {
        ItemStack item = player.getInventory().getItemInMainHand();
        if (item.getType() == Material.AIR || !item.hasItemMeta())
            return null;
        String weaponId = item.getItemMeta().getPersistentDataContainer()
                .get(plugin.getWeaponManager().getWeaponKey(), PersistentDataType.STRING);
        return weaponId != null ? plugin.getWeaponManager().getWeapon(weaponId) : null;
    }

    /**
     * Fire the weapon - main shooting logic using hitscan ray trace.
     */
    private void fireWeapon(Player player, Match match, Weapon weapon) {
        PlayerSession session = plugin.getMatchManager().getPlayerSession(player);
        if (session == null)
            return;

        // Can't fire while reloading
        if (session.isReloading())
            return;

        // Check fire rate
        long now = System.currentTimeMillis();
        long lastFire = session.getLastWeaponFire();
        // Example: a fire rate of 10 gives 100ms between shots, which also caps the one-tick
        // auto-fire loop. A fire rate of 0 makes the division produce infinity, and the cast
        // saturates it so the weapon never fires.
        long fireDelay = (long) (1000.0 / weapon.getFireRate());
        if (now - lastFire < fireDelay)
            return;

        int ammo = session.getAmmo(weapon.getId());
        if (ammo <= 0) {
            // Dry fire with an empty magazine starts a reload instead of shooting.
            startReload(player, session, weapon);
            return;
        }

        // Consume ammo
        session.setLastWeaponFire(now);
        session.setAmmo(weapon.getId(), ammo - 1);

        // Ray trace from eye
        Location eye = player.getEyeLocation();
        Vector direction = eye.getDirection();
        double range = weapon.getRange();

        // Perform ray trace with entity filter
        RayTraceResult result = player.getWorld().rayTrace(
                eye,
                direction,
                range,
                FluidCollisionMode.NEVER,
                true,
                plugin.getConfigManager().getHitscanRaySize(),
                entity -> {
                    // The filter limits hits to other living match players who are not spectators.
                    // Blocks still stop the ray because of the collision mode and the
                    // ignore-passable flag.
                    if (!(entity instanceof Player target))
                        return false;
                    if (target == player)
                        return false;
                    PlayerSession targetSession = match.getPlayerSession(target);
                    return targetSession != null && targetSession.isAlive() &&
                            target.getGameMode() != GameMode.SPECTATOR;
                });

        // Bullet tracer from eye to hit point (or max range if missed)
        Vector endPoint = (result != null) ? result.getHitPosition()
                : eye.toVector().add(direction.clone().multiply(range));
        // When the shot misses, this length equals the full range, so the tracer runs the whole
        // way.
        double shotLength = endPoint.distance(eye.toVector());

        // Muzzle flash: smoke at the gun
        player.getWorld().spawnParticle(
                Particle.SMOKE,
                eye.clone().add(direction.clone().multiply(0.8)),
                3, 0.02, 0.02, 0.02, 0.005);

        // Bullet trail: dust particles along the shot path
        Particle.DustOptions tracerDust = new Particle.DustOptions(Color.BLACK, 0.8f);
        // The trail starts 1 block out so particles do not cover the shooter's own view. It places
        // one particle every half block.
        for (double d = 1.0; d < shotLength; d += 0.5) {
            Location point = eye.clone().add(direction.clone().multiply(d));
            player.getWorld().spawnParticle(Particle.DUST, point, 1, 0, 0, 0, 0, tracerDust);
        }

        // Bullet impact smoke at the hit point
        Location impact = eye.clone().add(direction.clone().multiply(shotLength));
        player.getWorld().spawnParticle(Particle.SMOKE, impact, 4, 0.05, 0.05, 0.05, 0.01);

        // Shoot sound (per-weapon)
        if (plugin.getConfigManager().useSounds()) {
            player.getWorld().playSound(player.getLocation(),
                    weapon.getShootSound(),
                    (float) weapon.getShootVolume(),
                    (float) weapon.getShootPitch());
        }

        if (result != null && result.getHitEntity() instanceof Player victim) {
            // Headshot if the hit is within 0.3 blocks of eye height
            boolean headshot = Math.abs(result.getHitPosition().getY() -
                    victim.getEyeLocation().getY()) < 0.3;

            // Calculate effective range-based damage
            double distance = eye.toVector().distance(result.getHitPosition());
            applyWeaponDamage(match, player, victim, weapon, headshot, distance, null);
        }

        // Recoil kick: pitch up + slight horizontal randomness (skipped when
        // recoil is disabled)
        applyRecoil(player, session, weapon);

        // Refresh action bar to show updated ammo count
        match.refreshActionBar(player);

        // Auto-reload when magazine is empty
        if (session.getAmmo(weapon.getId()) <= 0) {
            startReload(player, session, weapon);
        }
    }

    /**
     * Apply the camera recoil kick for a weapon shot.
     * Rotates the player via teleport while keeping their velocity.
     * Does nothing if recoil is disabled in config.
     */
    private void applyRecoil(Player player, PlayerSession session, Weapon weapon) {
        if (!plugin.getConfigManager().isRecoilEnabled())
            return;

        double kick = weapon.getRecoil();
        if (kick <= 0)
            return;

        // Vertical: config multiplier (0 = no vertical kick)
        kick *= plugin.getConfigManager().getRecoilVerticalMultiplier();

        if (session.isAimingDownSights())
            kick *= plugin.getConfigManager().getAimingRecoilMultiplier();

        // The multipliers can bring the kick down to zero, and this second check catches that
        // case.
        if (kick <= 0)
            return;

        double spread = kick * plugin.getConfigManager().getRecoilHorizontalSpread();
        // Yaw jitter is uniform in the range from -spread to +spread.
        double yawKick = (ThreadLocalRandom.current().nextDouble() * 2.0 - 1.0) * spread;

        Location loc = player.getLocation();
        // Pitch decreases when looking up, so subtracting the kick raises the view. It is clamped
        // at -90, straight up.
        loc.setPitch((float) Math.max(-90.0, loc.getPitch() - kick));
        loc.setYaw((float) (loc.getYaw() + yawKick));
        // The relative velocity flags keep the player's momentum through the rotate-by-teleport,
        // so recoil does not stop movement.
        player.teleport(loc, TeleportFlag.Relative.VELOCITY_X, TeleportFlag.Relative.VELOCITY_Y,
                TeleportFlag.Relative.VELOCITY_Z);
    }

    /**
     * Player requested a reload of the held weapon.
     * Works in LIVE and BOMB_PLANTED phases.
     */
    public void requestReload(Player player) {
        Match match = plugin.getMatchManager().getPlayerMatch(player);
        if (match == null)
            return;
        if (match.getState() != MatchState.LIVE && match.getState() != MatchState.BOMB_PLANTED)
            return;

        PlayerSession session = match.getPlayerSession(player);
        if (session == null || !session.isAlive())
            return;

        Weapon weapon = heldWeapon(player);
        if (weapon == null || weapon.getMagazineSize() <= 0)
            return;

        startReload(player, session, weapon);
    }

    /**
     * Begin a reload cycle for the active weapon.
     *
     * - Starts from wherever the current mag is — never resets to zero.
     * - Subtracts only the bullets NEEDED to top up (not a full mag).
     * - Takes weapon.getReloadTime() seconds.
     * - Action bar shows a green progress bar while reloading.
     * - Sound: ITEM_ARMOR_EQUIP_IRON on completion.
     * - No refill if the player died or left the match meanwhile.
     */
    private void startReload(Player player, PlayerSession session, Weapon weapon) {
        if (session.isReloading())
            return;

        int current = session.getAmmo(weapon.getId());
        // A full magazine never starts a reload, and neither does an empty reserve below.
        if (current >= weapon.getMagazineSize())
            return; // Already full

        int reserve = session.getReserveAmmo(weapon.getId());
        if (reserve <= 0) {
            // Out of reserve ammo — can't reload
            player.sendActionBar(mm.deserialize("<red>Out of ammo!"));
            if (plugin.getConfigManager().useSounds())
                player.playSound(player.getLocation(), Sound.BLOCK_DISPENSER_FAIL, 1f, 1.5f);
            return;
        }

        session.setReloading(true);

        // Seconds are converted to ticks at 20 ticks per second. Example: 2.5s gives 50 ticks. Any
        // fraction of a tick is dropped.
        final int reloadTicks = (int) (weapon.getReloadTime() * 20);

        // Schedule the actual ammo refill at the end of the animation
        BukkitTask refillTask = plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
            session.setReloadTask(null);
            Match match = plugin.getMatchManager().getPlayerMatch(player);
            // The refill is dropped if the reload was cleared elsewhere, or if the player left or
            // died during the wait. The reloading flag is always cleared so the player is not
            // stuck.
            if (!session.isReloading() || match == null || !session.isAlive()) {
                session.setReloading(false);
                return;
            }

            // Only grab as many bullets as needed to top up
            int cur = session.getAmmo(weapon.getId());
            int res = session.getReserveAmmo(weapon.getId());
            int needed = weapon.getMagazineSize() - cur;
            // Example: magazine 30, current 12, reserve 10 gives needed 18 and taken 10, leaving
            // 22 in the magazine and 0 in reserve.
            int taken = Math.min(needed, res);

            session.setAmmo(weapon.getId(), cur + taken);
            session.setReserveAmmo(weapon.getId(), res - taken);
            session.setReloading(false);

            // Completion sound
            if (plugin.getConfigManager().useSounds())
                player.playSound(player.getLocation(), Sound.ITEM_ARMOR_EQUIP_IRON, 1f, 1f);

            match.refreshActionBar(player);
        }, reloadTicks);

        session.setReloadTask(refillTask);

        // Progress animation: runs every 2 ticks showing fill bar
        final int BAR_LEN = 20;
        new BukkitRunnable() {
            int elapsed = 0;

            @Override
            public void run() {
                // The bar stops when the refill clears the reloading flag or when the elapsed
                // ticks reach the total. Elapsed advances by 2 to match the timer period.
                if (!session.isReloading() || elapsed >= reloadTicks) {
                    cancel();
                    return;
                }
                // Example: 20 elapsed out of 50 ticks gives 0.4, which is 8 of 20 segments filled
                // and 40%.
                float progress = Math.min(1f, (float) elapsed / reloadTicks);
                int filled = (int) (progress * BAR_LEN);
                StringBuilder bar = new StringBuilder();
                for (int i = 0; i < BAR_LEN; i++)
                    bar.append(i < filled ? "<green>|" : "<dark_gray>|");
                int pct = (int) (progress * 100);
                player.sendActionBar(mm.deserialize(
                        "<yellow>🔄 Reloading <gray>[" + bar + "<gray>] <white>" + pct + "%"));
                elapsed += 2;
            }
        }.runTaskTimer(plugin, 0L, 2L);
    }

    /**
     * Handle projectile hit.
     */
    @EventHandler
    public void onProjectileHit(ProjectileHitEvent event) {
        if (!(event.getEntity() instanceof Arrow arrow))
            return;
        // Only arrows tagged with the weapon key are removed. Ordinary arrows behave as usual.
        if (!arrow.getPersistentDataContainer().has(plugin.getWeaponManager().getWeaponKey(),
                PersistentDataType.STRING)) {
            return;
        }

        // Remove bullet on hit
        arrow.remove();
    }

    /**
     * Handle entity damage (for melee and projectiles).
     */
    @EventHandler(priority = EventPriority.HIGH)
    public void onEntityDamage(EntityDamageByEntityEvent event) {
        if (!(event.getEntity() instanceof Player victim))
            return;

        Match match = plugin.getMatchManager().getPlayerMatch(victim);
        if (match == null)
            return;

        Player attacker = null;
        Weapon weapon = null;
        boolean headshot = false;

        if (event.getDamager() instanceof Projectile projectile) {
            // Snowballs deal no damage here — block it
            if (projectile instanceof Snowball) {
                event.setCancelled(true);
                return;
            }
            // Shooter is not a player — block damage
            if (!(projectile.getShooter() instanceof Player shooter)) {
                event.setCancelled(true);
                return;
            }

            attacker = shooter;

            // Get weapon from projectile metadata
            String weaponId = projectile.getPersistentDataContainer().get(
                    plugin.getWeaponManager().getWeaponKey(),
                    PersistentDataType.STRING);
            if (weaponId != null) {
                weapon = plugin.getWeaponManager().getWeapon(weaponId);
            }

            // Check headshot based on collision point
            double hitY = projectile.getLocation().getY();
            double victimEyeY = victim.getEyeLocation().getY();
            // For projectiles, the headshot check uses the projectile's position when it makes
            // contact, not an exact hit point.
            headshot = Math.abs(hitY - victimEyeY) < 0.3;
        } else if (event.getDamager() instanceof Player damager) {
            attacker = damager;

            // Melee attack - use no ammo
            ItemStack item = attacker.getInventory().getItemInMainHand();
            if (item.hasItemMeta()) {
                String weaponId = item.getItemMeta().getPersistentDataContainer()
                        .get(plugin.getWeaponManager().getWeaponKey(), PersistentDataType.STRING);
                if (weaponId != null) {
                    weapon = plugin.getWeaponManager().getWeapon(weaponId);
                }
            }
        }

        // Damage with no player attacker is cancelled, including environmental entity damage and
        // self-hits.
        if (attacker == null || attacker == victim) {
            event.setCancelled(true);
            return;
        }

        // Only allow combat during live match phases
        MatchState state = match.getState();
        if (state != MatchState.LIVE && state != MatchState.BOMB_PLANTED) {
            event.setCancelled(true);
            return;
        }

        // Calculate range
        double distance = -1;
        if (weapon != null && event.getDamager() instanceof Projectile) {
            distance = attacker.getLocation().distance(victim.getLocation());
        }

        applyWeaponDamage(match, attacker, victim, weapon, headshot, distance, event);
    }

    /**
     * Apply weapon damage with range falloff, armor, and headshots.
     */
    private void applyWeaponDamage(Match match, Player attacker, Player victim,
            Weapon weapon, boolean headshot, double distance,
            EntityDamageByEntityEvent event) {
        PlayerSession attackerSession = match.getPlayerSession(attacker);
        PlayerSession victimSession = match.getPlayerSession(victim);

        if (attackerSession == null || victimSession == null) {
            if (event != null)
                event.setCancelled(true);
            return;
        }

        // Team check — block friendly fire unless enabled
        boolean sameTeam = attackerSession.getTeam() == victimSession.getTeam();
        if (sameTeam && !plugin.getConfigManager().isFriendlyFire()) {
            if (event != null)
                event.setCancelled(true);
            attacker.sendMessage(plugin.getMessageManager().getMessage("combat.team-damage"));
            return;
        }

        // Apply range falloff
        double damage = weapon != null ? weapon.getDamage() : 10;

        if (weapon != null && distance >= 0) {
            if (distance > weapon.getRange()) {
                // Out of range, no damage
                if (event != null)
                    event.setCancelled(true);
                return;
            }
            // Linear falloff after 70% range
            if (distance > weapon.getRange() * 0.7) {
                // Linear falloff from 100% at 70% range down to 0% at full range, floored at 30%.
                // Example: range 50 with distance 45 gives 1 - (45 - 35) / 15, about 0.33, so 33%
                // damage.
                double falloff = 1.0 - ((distance - weapon.getRange() * 0.7) /
                        (weapon.getRange() * 0.3));
                damage *= Math.max(falloff, 0.3); // Min 30% damage
            }
        }

        // Apply headshot multiplier
        if (headshot) {
            double hsMultiplier = weapon != null
                    ? weapon.getHeadshotMultiplier()
                    : plugin.getConfigManager().getHeadshotMultiplier();
            damage *= hsMultiplier;
        }

        // ---- Armor ----
        if (victimSession.getArmorPoints() > 0) {
            // Hits with no weapon use 0.5 armor penetration.
            double penetration = weapon != null ? weapon.getArmorPenetration() : 0.5;
            // Effective damage through armor (controlled by armor-reduction config)
            double damageBefore = damage;
            double armorReduction = plugin.getConfigManager().getArmorReduction();
            // Armor removes armorReduction of the damage, scaled down by penetration. Example:
            // armorReduction 0.5 and penetration 0.5 give a factor of 1 - 0.5 * 0.5 = 0.75, so 40
            // damage becomes 30.
            damage = damage * (1.0 - armorReduction * (1.0 - penetration));
            // Extra helmet reduction for headshots
            if (headshot && victimSession.hasHelmet()) {
                double helmetReduction = plugin.getConfigManager().getHelmetReduction();
                // The helmet reduction stacks multiplicatively on top of the body armor factor and
                // uses the same penetration term.
                damage = damage * (1.0 - helmetReduction * (1.0 - penetration));
            }
            // Absorbed is measured against the damage after falloff and headshot, so one hit wears
            // the armor by the total reduction from both the body and helmet steps.
            double absorbed = damageBefore - damage;
            // lossFactor (from config) controls how much armor is consumed per
            // point of absorbed damage.
            double lossFactor = plugin.getConfigManager().getArmorLossFactor();
            // Armor can fall below zero; the break branch below treats any value of zero or less
            // as broken.
            double newArmor = victimSession.getArmorPoints() - absorbed * lossFactor;
            victimSession.setArmorPoints(newArmor);

            // Armor broke — remove visual gear and notify
            if (newArmor <= 0) {
                victimSession.clearArmor();
                victim.getInventory().setChestplate(null);
                victim.getInventory().setHelmet(null);
                // Notify only the victim
                victim.sendActionBar(mm.deserialize("<red>Your armor broke!"));
                if (plugin.getConfigManager().useSounds())
                    victim.playSound(victim.getLocation(), Sound.ITEM_SHIELD_BREAK, 1f, 1f);
            } else {
                // Show armor HP bar update to the armored player only
                victim.sendActionBar(mm.deserialize(
                        "<gray>Armor: <aqua>" + (int) Math.ceil(newArmor)));
            }
        }

        // ---- Cancel defuse if interrupted by damage ----
        if (plugin.getBombService().isDefusing(victim)) {
            plugin.getBombService().cancelAction(victim);
            victim.sendMessage(mm.deserialize("<red>Defuse interrupted - you were hit!"));
        }

        // ---- Track damage for assists ----
        if (!sameTeam) {
            // Assist tracking records post-armor damage in raw damage points, not HP. The assist
            // threshold is compared against these same units.
            victimSession.addDamageTaken(attacker.getUniqueId(), damage);
        }

        // ---- HP-based scaling ----
        // Armor reduces the damage first; the remainder is converted to HP
        // through DAMAGE_TO_HP.
        double hpDamage = damage * DAMAGE_TO_HP;

        // Check if player would die from this hit
        if (hpDamage >= victim.getHealth()) {
            // Kill the player
            if (event != null)
                event.setCancelled(true);

            // Deaths are counted even for team kills. Kills, money and assists below are only
            // awarded when the attacker is on the other team.
            plugin.getDatabase().incrementDeaths(victim.getUniqueId());

            if (!sameTeam) {
                plugin.getEconomyService().handleKill(attacker, headshot);
                plugin.getDatabase().incrementKills(attacker.getUniqueId());
                if (headshot)
                    plugin.getDatabase().incrementHeadshots(attacker.getUniqueId());

                match.handleKill(attacker.getUniqueId());

                // Award assists to players who dealt significant damage
                double assistThreshold = plugin.getConfigManager().getAssistDamageThreshold();
                for (Map.Entry<UUID, Double> contribution : victimSession.getDamageTaken()
                        .entrySet()) {
                    UUID contributorId = contribution.getKey();
                    // The killer may also have an entry in the damage map, so it is skipped to
                    // avoid giving them both a kill and an assist.
                    if (contributorId.equals(attacker.getUniqueId()))
                        continue; // Skip killer
                    if (contribution.getValue() >= assistThreshold) {
                        plugin.getDatabase().incrementAssists(contributorId);
                        // Contributors who have gone offline still get the assist stat, but no
                        // money, because getPlayer returns null for them.
                        Player contributor = plugin.getServer().getPlayer(contributorId);
                        if (contributor != null)
                            plugin.getEconomyService().handleAssist(contributor);
                    }
                }
            }

            // Clear damage tracker for the dead player
            victimSession.clearDamageTaken();

            // Kill feed message
            String message = plugin.getMessageManager().getMessage(
                    headshot ? "combat.killed-headshot" : "combat.killed");
            message = message
                    .replace("{killer}", attacker.getName())
                    .replace("{victim}", victim.getName());
            match.broadcastMessage(message);

            // Handle death - delegate to match
            match.handlePlayerDeath(victim);
        } else {
            // Non-fatal: directly apply HP damage then hurt effects.
            // Cancel the Bukkit event so vanilla damage isn't applied as well.
            if (event != null)
                event.setCancelled(true);

            // Manually reduce the player's HP
            victim.setHealth(Math.max(0, victim.getHealth() - hpDamage));

            // Play hurt effects manually
            victim.setNoDamageTicks(0);
            victim.playHurtAnimation(0f);
            if (plugin.getConfigManager().useSounds())
                victim.getWorld().playSound(victim.getLocation(), Sound.ENTITY_PLAYER_HURT, 1f, 1f);
        }
    }

    /**
     * Handle death drops and respawn.
     */
    @EventHandler(priority = EventPriority.HIGH)
    public void onPlayerDeath(PlayerDeathEvent event) {
        Player victim = event.getPlayer();
        Match match = plugin.getMatchManager().getPlayerMatch(victim);

        if (match == null)
            return;

        // Clear drops
        event.getDrops().clear();
        event.setDroppedExp(0);
        event.deathMessage(null);

        // Prevent keeping inventory
        event.setKeepInventory(false);
        // Deaths from causes outside this listener's gunfire path are counted here. The fatal-shot
        // path above cancels the event, so this does not count those deaths a second time.
        plugin.getDatabase().incrementDeaths(victim.getUniqueId());
        // Delegate death handling
        match.handlePlayerDeath(victim);

        // Force respawn quickly
        plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
            if (victim.isDead()) {
                // The respawn is delayed one tick so death handling finishes before the player is
                // brought back.
                victim.spigot().respawn();
            }
        }, 1L);
    }

    /**
     * Cancel fall damage for match players during buy time.
     */
    @EventHandler
    public void onDamage(EntityDamageEvent event) {
        if (!(event.getEntity() instanceof Player player))
            return;

        Match match = plugin.getMatchManager().getPlayerMatch(player);
        if (match == null)
            return;

        MatchState state = match.getState();
        // Falls are blocked only during buy time. In every other match state, all damage, falls
        // included, passes to the handlers above.
        if (state == MatchState.BUY_TIME) {
            // Only fall damage is cancelled; other sources pass through
            if (event.getCause() == EntityDamageEvent.DamageCause.FALL)
                event.setCancelled(true);
            return;
        }
    }
}
