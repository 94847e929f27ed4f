package com.cyrevo.sitezero.service;

import com.cyrevo.sitezero.SiteZero;
import com.cyrevo.sitezero.listener.CombatListener;
import com.cyrevo.sitezero.match.Match;
import com.cyrevo.sitezero.match.MatchState;
import com.cyrevo.sitezero.model.PlayerSession;
import com.cyrevo.sitezero.weapon.Weapon;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.Color;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.entity.Snowball;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.ProjectileHitEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.util.Vector;

/**
 * Listens for grenade throws and impacts. A thrown grenade is a Snowball tagged with its type
 * under grenadeTypeKey, and only tagged snowballs trigger an effect on impact.
 */
public class GrenadeService implements Listener {

    private final SiteZero plugin;
    private final NamespacedKey grenadeTypeKey;
    private final MiniMessage mm = MiniMessage.miniMessage();

    // Track active smoke clouds so they can be cancelled on cleanup
    private final List<BukkitTask> activeSmokeEffects = new ArrayList<>();

    public GrenadeService(SiteZero plugin) {
        this.plugin = plugin;
        this.grenadeTypeKey = new NamespacedKey(plugin, "grenade_type");
    }

    @EventHandler
    public void onPlayerInteract(PlayerInteractEvent event) {
        // Only handle right-click actions
        if (!event.getAction().isRightClick()) return;

        // Only handle main hand to prevent dual-hand throwing
        if (event.getHand() != EquipmentSlot.HAND) return;

        Player player = event.getPlayer();
        Match match = plugin.getMatchManager().getPlayerMatch(player);

        if (match == null) return; // Player is not in a match

        ItemStack item = player.getInventory().getItemInMainHand();
        if (item.getType() == Material.AIR || !item.hasItemMeta()) return;

        // Grenades can only be thrown during a live round.
        if (match.getState() != MatchState.LIVE && match.getState() != MatchState.BOMB_PLANTED) {
            // Not cancelled - just block the throw in non-combat phases
            String weaponId = item.getItemMeta().getPersistentDataContainer()
                    .get(plugin.getWeaponManager().getWeaponKey(), PersistentDataType.STRING);
            if (weaponId != null) {
                Weapon w = plugin.getWeaponManager().getWeapon(weaponId);
                if (w != null && w.getGrenadeType() != null) {
                    plugin.getLogger().info(player.getName() + " tried to throw a grenade but the round is " + match.getState() + " (only LIVE/BOMB_PLANTED allowed)");
                }
            }
            return;
        }

        // Only tagged weapons can be grenades. The grenade type comes from the weapon definition;
        // fall back to the material if the weapon has no valid grenade type configured.
        String grenadeType = null;
        String weaponId = item.getItemMeta().getPersistentDataContainer()
                .get(plugin.getWeaponManager().getWeaponKey(), PersistentDataType.STRING);
        if (weaponId == null) return;
        Weapon weapon = plugin.getWeaponManager().getWeapon(weaponId);
        if (weapon != null && weapon.getGrenadeType() != null) {
            String fromTag = weapon.getGrenadeType().toLowerCase();
            if (fromTag.equals("flashbang") || fromTag.equals("smoke") || fromTag.equals("he")) {
                grenadeType = fromTag;
            }
        }
        if (grenadeType == null) {
            // Fallback: infer from the material
            grenadeType = switch (item.getType()) {
                case SNOWBALL -> "flashbang";
                case SLIME_BALL -> "smoke";
                case MAGMA_CREAM -> "he";
                default -> null;
            };
        }

        // Untagged items, or items whose material maps to no grenade, return here before anything
        // is consumed or cancelled.
        if (grenadeType == null) return;

        // Cancel the default interaction
        event.setCancelled(true);

        plugin.getLogger().info(player.getName() + " threw a " + grenadeType);

        // Consume item
        if (item.getAmount() > 1) {
            item.setAmount(item.getAmount() - 1);
        } else {
            // With a stack of one the hand is emptied instead of leaving a zero-amount stack
            // behind.
            player.getInventory().setItemInMainHand(null);
        }

        // Throw grenade (Using Snowball as projectile)
        throwGrenade(player, grenadeType);
    }

    private void throwGrenade(Player player, String grenadeType) {
        // A speed of 1.5 scales the look direction, which is a unit vector, so the throw leaves at
        // 1.5 blocks per tick.
        Vector direction = player.getLocation().getDirection().multiply(1.5); // Throw force

        Snowball projectile = player.launchProjectile(Snowball.class, direction);
        // Store grenade type in PDC (NamespacedKey)
        projectile.getPersistentDataContainer().set(grenadeTypeKey, PersistentDataType.STRING, grenadeType);

        if (plugin.getConfigManager().useSounds()) {
            player.getWorld().playSound(player.getLocation(), Sound.ENTITY_SNOWBALL_THROW, 1.0f, 0.8f);
        }
    }

    @EventHandler
    public void onProjectileHit(ProjectileHitEvent event) {
        if (!(event.getEntity() instanceof Snowball snowball)) return;
        // Only player-thrown snowballs can carry the tag, and the shooter is needed to find the
        // match.
        if (!(snowball.getShooter() instanceof Player shooter)) return;

        String grenadeType = snowball.getPersistentDataContainer().get(grenadeTypeKey, PersistentDataType.STRING);
        if (grenadeType == null) return;

        Location hitLocation = snowball.getLocation();
        Match match = plugin.getMatchManager().getPlayerMatch(shooter);

        if (match == null) return;

        // Re-check the round state on impact: a grenade thrown just before the round ended can land
        // after it, and must not apply any effect then.
        if (match.getState() != MatchState.LIVE && match.getState() != MatchState.BOMB_PLANTED) {
            plugin.getLogger().info("Grenade (" + grenadeType + ") landed after the round ended (" + match.getState() + ") - no effect applied");
            return;
        }

        // An unknown tag value matches no case, so the hit does nothing.
        switch (grenadeType) {
            case "flashbang" -> handleFlashbang(hitLocation, match, shooter);
            case "smoke" -> handleSmoke(hitLocation);
            case "he" -> handleHe(hitLocation, match, shooter);
        }
    }

    private void handleHe(Location location, Match match, Player thrower) {
        World world = location.getWorld();
        if (world == null) return;

        // The particle and sound play before the round-state and radius checks for players, so
        // they happen even when nobody takes damage.
        world.spawnParticle(Particle.EXPLOSION, location, 1);
        if (plugin.getConfigManager().useSounds()) {
            world.playSound(location, Sound.ENTITY_GENERIC_EXPLODE, 2.0f, 1.0f);
        }

        double radius = plugin.getConfigManager().getHeRadius();
        double maxDamage = plugin.getConfigManager().getHeDamage();
        boolean friendlyFire = plugin.getConfigManager().isFriendlyFire();
        PlayerSession throwerSession = plugin.getMatchManager().getPlayerSession(thrower);

        for (Player p : match.getPlayers()) {
            if (!p.isOnline() || p.getGameMode() == GameMode.SPECTATOR) continue;
            PlayerSession session = plugin.getMatchManager().getPlayerSession(p);
            if (session == null || !session.isAlive()) continue;
            double dist = p.getLocation().distance(location);
            if (dist > radius) continue;

            // Friendly-fire gate: skip teammates when FF is off.
            // Self-damage is still allowed - a player blasting themselves is their own business.
            boolean isSelf = p.equals(thrower);
            // A null thrower session means nobody counts as a teammate, so everyone but the
            // thrower is treated as an enemy.
            boolean isTeammate = !isSelf && throwerSession != null && session.getTeam() == throwerSession.getTeam();
            if (isTeammate && !friendlyFire) continue;

            // Damage falls off linearly: with radius 5 and maxDamage 100, a player 2 blocks away
            // takes 100 * (1 - 0.4) = 60.
            double damage = maxDamage * (1.0 - (dist / radius));
            if (damage <= 0.0) continue;

            // Only enemy damage credits the thrower for assist/kill
            if (!isSelf && !isTeammate) {
                // Self and team damage is kept out of the damage map so it can never earn an
                // assist.
                session.addDamageTaken(thrower.getUniqueId(), damage);
            }

            // Grenade 100-damage -> 20 HP (scale 0.2)
            double hpDamage = damage * CombatListener.DAMAGE_TO_HP;

            // A lethal hit skips setHealth and goes through match death handling, so the player
            // never reaches 0 HP through this path.
            if (hpDamage >= p.getHealth()) {
                // Manually trigger kill logic
                handleGrenadeKill(thrower, p, match, isSelf || isTeammate); // self/team kill -> no reward
            } else {
                // Damage player without triggering EntityDamageEvent (to avoid double logic)
                p.setHealth(Math.max(1.0, p.getHealth() - hpDamage));
                if (plugin.getConfigManager().useSounds()) p.playSound(p.getLocation(), Sound.ENTITY_PLAYER_HURT, 1.0f, 1.0f);
            }
        }
    }

    private void handleGrenadeKill(Player killer, Player victim, Match match, boolean noReward) {
        // Deaths are counted for every grenade death, including self-kills and team-kills.
        plugin.getDatabase().incrementDeaths(victim.getUniqueId());

        PlayerSession victimSession = plugin.getMatchManager().getPlayerSession(victim);

        // A grenade kill awards the same stats/money/round credit as a gun kill.
        // Skip entirely for self-kill or team-kill (noReward == true).
        if (!noReward) {
            plugin.getEconomyService().handleKill(killer, false);
            plugin.getDatabase().incrementKills(killer.getUniqueId());
            match.handleKill(killer.getUniqueId());

            // Assist: everyone (other than the killer) whose accumulated damage on the victim meets
            // the threshold gets an assist. Drained below after the death resolves.
            double threshold = plugin.getConfigManager().getAssistDamageThreshold();
            if (victimSession != null) {
                for (Map.Entry<UUID, Double> c : victimSession.getDamageTaken().entrySet()) {
                    // The killer is skipped so the same player cannot get both a kill and an
                    // assist.
                    if (c.getKey().equals(killer.getUniqueId())) continue;
                    if (c.getValue() >= threshold) {
                        plugin.getDatabase().incrementAssists(c.getKey());
                        Player assister = plugin.getServer().getPlayer(c.getKey());
                        if (assister != null) plugin.getEconomyService().handleAssist(assister);
                    }
                }
            }

            String msg = plugin.getMessageManager().getMessage("combat.killed")
                    .replace("{killer}", killer.getName())
                    .replace("{victim}", victim.getName());
            match.broadcastMessage(msg);
        }

        // Damage is cleared whether or not a reward was given, so stale damage cannot earn assists
        // on the victim's next death.
        if (victimSession != null) victimSession.clearDamageTaken();
        match.handlePlayerDeath(victim);
    }

    private void handleFlashbang(Location location, Match match, Player thrower) {
        // A blind depends on three factors: DISTANCE (linear falloff from the burst), ANGLE (how
        // directly the victim is looking at the flash) and line of sight. Distance and angle scale
        // how long the blind lasts.
        double radius = plugin.getConfigManager().getFlashRadius();
        int flashDurationTicks = plugin.getConfigManager().getFlashDurationTicks();
        // Two burst points, 0.5 and 1.2 blocks up, give the sight check a second chance when the
        // grenade lands behind low cover.
        Location burst = location.clone().add(0.0, 0.5, 0.0);
        Location burstHigh = location.clone().add(0.0, 1.2, 0.0);
        int affected = 0, checked = 0;
        double nearest = Double.MAX_VALUE;
        for (Player p : match.getPlayers()) {
            if (!p.isOnline() || p.getGameMode() == GameMode.SPECTATOR) continue;
            checked++;
            double distance = p.getLocation().distance(location);
            nearest = Math.min(nearest, distance);
            if (distance > radius) continue;
            // If the eye sits exactly on the burst point, normalize() yields NaN. The view
            // comparison is then false, so the player is not skipped.
            Vector toFlash = burst.toVector().subtract(p.getEyeLocation().toVector()).normalize();
            Vector look = p.getLocation().getDirection().normalize();
            double view = toFlash.dot(look); // cos of the angle between the viewing direction and the flash
            if (view < plugin.getConfigManager().getFlashViewThreshold()) continue;
            // Within 4 blocks, line of sight is not required.
            boolean los = distance < 4.0 || p.hasLineOfSight(burst) || p.hasLineOfSight(burstHigh);
            if (!los) continue;
            // Example: base 100 ticks, radius 10, distance 5 and view 0.8 give 100 * 0.5 * 0.8 =
            // 40, which the floor below raises to 60.
            int ticks = (int) (flashDurationTicks * (1.0 - distance / radius) * view);
            ticks = Math.max(ticks, 60);
            p.addPotionEffect(new PotionEffect(PotionEffectType.BLINDNESS, ticks, 0, false, false, false));
            // Slowness lasts half as long as the blind, at amplifier 1.
            p.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, ticks / 2, 1, false, false, false));
            // Cover the view with white particles stuck to the eye, plus a ringing that fades
            // over the blind.
            startWhiteout(p, ticks);
            playFlashTinnitus(p, ticks);
            affected++;
        }
        plugin.getLogger().info("Flashbang detonated at " + location.getBlockX() + "," + location.getBlockY()
                + "," + location.getBlockZ() + " - blinded " + affected + "/" + checked
                + " player(s) (range=" + radius + ", nearest=" + (checked > 0 ? String.format("%.1f", nearest) : "n/a") + ")");
    }

    /** Spawns a dense field of white particles in front of the victim's eye, re-anchored every tick
     *  so walking/turning never breaks the flash. */
    private void startWhiteout(Player player, int ticks) {
        final Particle.DustOptions white = new Particle.DustOptions(Color.WHITE, 4.0f);
        new BukkitRunnable() {
            int elapsed = 0;

            @Override
            public void run() {
                // Stops at the blind's length, or early on logout or a switch to spectator.
                if (elapsed >= ticks || !player.isOnline() || player.getGameMode() == GameMode.SPECTATOR) {
                    cancel();
                    return;
                }
                Match match = plugin.getMatchManager().getPlayerMatch(player);
                PlayerSession session = match != null
                        ? match.getPlayerSession(player) : null;
                // A dead player in a match loses the whiteout. A player no longer in a match keeps
                // it until the blind ends.
                if (session != null && !session.isAlive()) {
                    cancel();
                    return;
                }

                double remaining = 1.0 - (double) elapsed / ticks;
                // The particle count fades from 300 down to a floor of 105 (300 * 0.35) as the
                // blind wears off.
                int count = (int) (300.0 * Math.max(0.35, remaining));
                Location eye = player.getEyeLocation();
                Vector forward = eye.getDirection();
                // Three layers at increasing distance and spread fill the view. They are sent only
                // to this player, so others do not see the whiteout.
                player.spawnParticle(Particle.DUST, eye.clone().add(forward.clone().multiply(0.45)), count, 0.45, 0.35, 0.45, 0.0, white);
                player.spawnParticle(Particle.DUST, eye.clone().add(forward.clone().multiply(0.7)), count, 0.7, 0.5, 0.7, 0.0, white);
                player.spawnParticle(Particle.DUST, eye.clone().add(forward.clone().multiply(1.0)), count, 0.95, 0.7, 0.95, 0.0, white);
                elapsed++;
            }
        }.runTaskTimer(plugin, 0L, 1L);
    }

    /** Flashbang tinnitus: a high-pitched ring that decays over the blind. */
    private void playFlashTinnitus(Player player, int ticks) {
        if (!plugin.getConfigManager().useSounds()) return;
        // One ring every 12 ticks, and at least 4 rings. Example: 120 ticks give 10 rings.
        final int rings = Math.max(4, ticks / 12);
        for (int i = 0; i < rings; i++) {
            // Volume falls linearly from 1.6 with a floor of 0.2, so the last rings stay audible.
            final float volume = Math.max(0.2f, 1.6f * (1.0f - (float) i / rings));
            plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
                if (!player.isOnline()) return;
                player.playSound(player.getLocation(), Sound.BLOCK_NOTE_BLOCK_CHIME, volume, 2.0f);
                player.playSound(player.getLocation(), Sound.BLOCK_NOTE_BLOCK_BELL, volume * 0.8f, 2.0f);
            }, i * 12L);
        }
    }

    private void handleSmoke(Location location) {
        if (plugin.getConfigManager().useSounds()) {
            location.getWorld().playSound(location, Sound.BLOCK_FIRE_EXTINGUISH, 1.0f, 0.5f);
        }

        double radius = plugin.getConfigManager().getSmokeRadius();
        int durationTicks = plugin.getConfigManager().getSmokeDurationSeconds() * 20;

        // Spawn smoke particles over time
        BukkitTask task = plugin.getServer().getScheduler().runTaskTimer(plugin, new Runnable() {
            int ticks = 0;
            @Override
            public void run() {
                // The timer keeps running idle after the duration until the delayed cancel below
                // stops it.
                if (ticks >= durationTicks) {
                    // Smoke dissolves
                    return;
                }

                // Spawn smoke particles in the radius
                World world = location.getWorld();
                if (world == null) return;

                for (int i = 0; i < 15; i++) {
                    double dx = (Math.random() - 0.5) * radius * 2;
                    double dy = Math.random() * 3;
                    double dz = (Math.random() - 0.5) * radius * 2;

                    world.spawnParticle(
                            Particle.CAMPFIRE_SIGNAL_SMOKE,
                            location.clone().add(dx, dy, dz),
                            1, 0.1, 0.1, 0.1, 0.01
                    );
                }

                // The counter moves by 2 because the timer period is 2 ticks, so it tracks elapsed
                // game ticks.
                ticks += 2;
            }
        }, 0L, 2L);

        activeSmokeEffects.add(task);

        // Schedule automatic cleanup
        plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
            // Cancels the particle task at the same tick count the timer uses as its limit.
            task.cancel();
            activeSmokeEffects.remove(task);
        }, durationTicks);
    }

    /**
     * Cancels all still-running smoke tasks. The delayed removal tasks may still fire later and
     * cancel a task that is already cancelled.
     */
    public void cleanup() {
        for (BukkitTask task : activeSmokeEffects) {
            task.cancel();
        }
        activeSmokeEffects.clear();
    }
}
