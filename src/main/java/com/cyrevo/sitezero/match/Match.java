/*
 * Runs one attack-versus-defend match on a single arena, from lobby through rounds to the final
 * score and back to the lobby. The state field moves WAITING → COUNTDOWN → STARTING → BUY_TIME →
 * LIVE (→ BOMB_PLANTED) → ROUND_END, then either loops into the next round or goes to MATCH_END
 * and, after a delay, reset() returns it to WAITING. Membership lives in the UUID set and session
 * map, which addPlayer and removePlayer keep in step. At most one repeating one-second timer sits
 * in currentTask and one delayed step in pendingTask. Bomb, economy, scoreboard, shop and database
 * work is handed to the plugin's services, so the match must be registered with the bomb service
 * at construction and cleaned up on stop.
 */
package com.cyrevo.sitezero.match;

import com.cyrevo.sitezero.SiteZero;
import com.cyrevo.sitezero.arena.Arena;
import com.cyrevo.sitezero.listener.PlayerListener;
import com.cyrevo.sitezero.model.PlayerSession;
import com.cyrevo.sitezero.model.Team;
import com.cyrevo.sitezero.util.AttributeCompat;
import com.cyrevo.sitezero.weapon.Weapon;
import com.cyrevo.sitezero.weapon.WeaponType;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;
import java.util.logging.Level;
import java.util.stream.Collectors;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.title.Title;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitTask;

public class Match {

    /**
     * Scoreboard tag put on item entities that dropWeapons spawns for dead players;
     * removeDroppedItems deletes only entities carrying it, so other items lying in the world are
     * left alone.
     */
    public static final String DROPPED_ITEM_TAG = "sitezero_drop";

    private final SiteZero plugin;
    private final Arena arena;
    private final UUID matchId;
    /**
     * Per-player state keyed by UUID, not by Player, so getPlayers can resolve entries back to
     * online players and skip anyone who has gone offline.
     */
    private final Map<UUID, PlayerSession> playerSessions;
    /**
     * Membership set whose size drives the min/max player checks; each add or remove here is
     * paired with the same change in playerSessions.
     */
    private final Set<UUID> players;
    private MatchState state;
    private Round currentRound;
    private int roundNumber;
    private int attackerScore;
    private int defenderScore;
    /**
     * The single repeating 20-tick timer of the current phase (countdown, buy phase or live
     * round); each phase cancels it before replacing it, and endRound and stop cancel it too.
     */
    private BukkitTask currentTask;
    private BukkitTask pendingTask;  // Delayed next-round start or post-match reset
    /**
     * Seconds left in whichever phase is running; each timer tick lowers it by one, bombPlanted
     * overwrites it with the fuse length, and the action bar shows it.
     */
    private int timeRemaining;
    /**
     * Guard that lets endRound run only once per round, even when an elimination and the timer
     * both try to end it; it is cleared when a new round starts and on reset.
     */
    private boolean roundEnding;
    /**
     * Wall-clock time at which the live phase began; isBuyAllowed measures the extended buy window
     * from it.
     */
    private long liveStartMillis;
    private final MiniMessage mm = MiniMessage.miniMessage();

    /**
     * The bomb service is told about the match here, before anyone joins; the matching
     * cleanupMatch call happens in stop and when the last player leaves a waiting match.
     */
    public Match(SiteZero plugin, Arena arena) {
        this.plugin = plugin;
        this.arena = arena;
        this.matchId = UUID.randomUUID();
        this.playerSessions = new ConcurrentHashMap<>();
        this.players = ConcurrentHashMap.newKeySet();
        this.state = MatchState.WAITING;
        this.roundNumber = 0;
        this.attackerScore = 0;
        this.defenderScore = 0;
        this.roundEnding = false;
        plugin.getBombService().initMatch(this);
    }

    /**
     * Returns false when the player is already a member, the match is past COUNTDOWN, or the cap
     * is reached. Membership is added before the join message is built, so {current} counts the
     * newcomer: with a max of 10 and 9 members, the tenth passes the 9 < 10 check and the message
     * reads 10/10.
     */
    public boolean addPlayer(Player player) {
        if (players.contains(player.getUniqueId())) {
            return false;
        }

        if (state != MatchState.WAITING && state != MatchState.COUNTDOWN) {
            player.sendMessage(mm.deserialize("<red>Match already in progress!"));
            return false;
        }

        if (players.size() >= plugin.getConfigManager().getMaxPlayers()) {
            player.sendMessage(mm.deserialize("<red>Match is full!"));
            return false;
        }

        players.add(player.getUniqueId());
        PlayerSession session = new PlayerSession(player.getUniqueId());
        playerSessions.put(player.getUniqueId(), session);
        plugin.getMatchManager().setPlayerMatch(player, this);

        if (plugin.getConfigManager().manageInventory()) {
            // Snapshot everything the player carried so we can give it back on leave.
            session.snapshotPlayerState(player);
            // Also keep a backup through the inventory backup service.
            plugin.getInventoryBackupService().save(player,
                    player.getInventory().getContents(),
                    player.getGameMode(),
                    player.getLocation());
            // The snapshot and backup above must be taken before this clear, or the carried items
            // would be lost.
            player.setGameMode(GameMode.ADVENTURE);
            player.getInventory().clear();
            if (arena.getLobbySpawn() != null) {
                player.teleport(arena.getLobbySpawn());
            }
        } else {
            // Inventory is not managed: only remember where they were so we can bring them back afterwards.
            session.snapshotLocationOnly(player);
            if (arena.getLobbySpawn() != null) {
                player.teleport(arena.getLobbySpawn());
            }
            player.setGameMode(GameMode.ADVENTURE);
        }
        // Both branches end with the same baseline: default walk speed, full health, food and
        // saturation.
        resetMovementSpeed(player);
        player.setHealth(20.0);
        player.setFoodLevel(20);
        player.setSaturation(20.0f);

        plugin.getEconomyService().resetPlayer(player);
        plugin.getScoreboardService().createScoreboard(player, this);

        String joinMsg = plugin.getMessageManager().getMessage("match.join")
                .replace("{player}", player.getName())
                .replace("{current}", String.valueOf(players.size()))
                .replace("{max}", String.valueOf(plugin.getConfigManager().getMaxPlayers()));
        broadcastMessage(joinMsg);

        // Only a WAITING match starts a countdown, so players joining during COUNTDOWN never start
        // a second timer.
        if (players.size() >= plugin.getConfigManager().getMinPlayers() && state == MatchState.WAITING) {
            if (plugin.getConfigManager().isAutoStart()) {
                startCountdown();
            } else {
                broadcastMessage(mm.deserialize("<green>Enough players! An admin can start the match with <yellow>/sitezero start "
                        + arena.getId() + "<green>."));
            }
        }

        return true;
    }

    /**
     * Does nothing for non-members. A bomb carrier drops the bomb one block above their feet while
     * a round is active. The session is removed and used to restore the player's state. The match
     * then reacts according to its state, which can cancel a countdown, unregister an empty match,
     * stop the match, or end the round.
     */
    public void removePlayer(Player player) {
        if (!players.contains(player.getUniqueId())) {
            return;
        }

        // Any plant or defuse in progress is cancelled first, so it cannot finish for a player who
        // is leaving.
        plugin.getBombService().cancelAction(player);

        if ((state == MatchState.LIVE || state == MatchState.BOMB_PLANTED || state == MatchState.BUY_TIME)
                && plugin.getBombService().hasBomb(player)) {
            plugin.getBombService().dropBomb(player, player.getLocation().add(0, 1, 0));
        }

        players.remove(player.getUniqueId());
        // May be null; clearZoom and the restore branch below both allow for that.
        PlayerSession session = playerSessions.remove(player.getUniqueId());
        plugin.getMatchManager().setPlayerMatch(player, null);

        plugin.getEconomyService().removePlayer(player);
        plugin.getScoreboardService().removeScoreboard(player);
        // Match items are cleared before the snapshot is restored, so nothing from the match stays
        // behind.
        player.getInventory().clear();
        resetMovementSpeed(player);
        clearZoom(player, session);

        // Restore the player's state from the session snapshot.
        if (session != null) {
            session.restorePlayerState(player);
        } else {
            player.setGameMode(GameMode.ADVENTURE);
        }
        // During shutdown the backup is left in place; otherwise it is no longer needed.
        if (!plugin.isShuttingDown()) {
            plugin.getInventoryBackupService().clear(player.getUniqueId());
        }

        String leaveMsg = plugin.getMessageManager().getMessage("match.leave")
                .replace("{player}", player.getName());
        broadcastMessage(leaveMsg);

        // Falling below the minimum during the countdown cancels its timer. With a minimum of 2
        // and two players counting down, one leaving gives 1 < 2, and the match goes back to
        // WAITING.
        if (state == MatchState.COUNTDOWN) {
            if (players.size() < plugin.getConfigManager().getMinPlayers()) {
                if (currentTask != null) {
                    currentTask.cancel();
                }
                state = MatchState.WAITING;
                broadcastMessage(mm.deserialize("<red>Not enough players - countdown cancelled!"));
            }
        } else if (state == MatchState.WAITING || state == MatchState.MATCH_END) {
            if (state == MatchState.WAITING && players.isEmpty()) {
                plugin.getBombService().cleanupMatch(this);
                plugin.getMatchManager().removeMatch(this);
            }
        } else {
            if (players.size() < plugin.getConfigManager().getMinPlayers()) {
                stop();
            } else {
                checkRoundEnd();
            }
        }
    }

    /**
     * Unknown or already-dead players are ignored, so a second death event for the same player is
     * not processed twice.
     */
    public void handlePlayerDeath(Player victim) {
        PlayerSession session = playerSessions.get(victim.getUniqueId());
        if (session == null || !session.isAlive()) {
            return;
        }

        // Marking the player dead first keeps them out of getAliveTeamPlayers when checkRoundEnd
        // runs at the end of this method.
        session.setAlive(false);
        if (currentRound != null) {
            currentRound.addDeath(victim.getUniqueId());
        }

        plugin.getBombService().cancelAction(victim);
        clearZoom(victim, session);
        session.cancelAutoFire();

        if (plugin.getBombService().hasBomb(victim)) {
            plugin.getBombService().dropBomb(victim, victim.getLocation().add(0, 1, 0));
        }

        // Weapons are dropped before the inventory clear below, which would otherwise delete them.
        dropWeapons(victim);

        // Only when the entity is not already dead: it is healed to its max-health attribute (20
        // if that is missing), cleared, switched to spectator and moved to the spectator spawn if
        // one is set.
        if (!victim.isDead()) {
            AttributeInstance maxHp = AttributeCompat.getInstance(victim, AttributeCompat.MAX_HEALTH);
            victim.setHealth(maxHp != null ? maxHp.getValue() : 20.0);
            victim.getInventory().clear();
            victim.setGameMode(GameMode.SPECTATOR);
            if (arena.getSpectatorSpawn() != null) {
                victim.teleport(arena.getSpectatorSpawn());
            }
        }

        victim.sendMessage(plugin.getMessageManager().getMessage("combat.spectating"));

        // Deaths during the buy phase do not trigger the round-end check from here.
        if (state == MatchState.LIVE || state == MatchState.BOMB_PLANTED) {
            checkRoundEnd();
        }
    }

    /**
     * Credits the kill to the current round for MVP selection; kills before the first round has
     * started are ignored.
     */
    public void handleKill(UUID killerUuid) {
        if (currentRound != null) {
            currentRound.addKill(killerUuid);
        }
    }

    /**
     * Ticks once per second starting immediately, announcing every multiple of 5 and each of the
     * last five seconds. With 12 seconds the announcements are 10, 5, 4, 3, 2 and 1; the tick
     * after "1" finds zero, cancels the timer and calls start.
     */
    private void startCountdown() {
        state = MatchState.COUNTDOWN;
        timeRemaining = plugin.getConfigManager().getCountdownTime();

        currentTask = plugin.getServer().getScheduler().runTaskTimer(plugin, () -> {
            if (timeRemaining > 0) {
                if (timeRemaining <= 5 || timeRemaining % 5 == 0) {
                    String msg = plugin.getMessageManager().getMessage("match.starting-countdown")
                            .replace("{seconds}", String.valueOf(timeRemaining));
                    broadcastMessage(msg);
                }
                timeRemaining--;
            } else {
                currentTask.cancel();
                start();
            }
        }, 0L, 20L);
    }

    /**
     * Players are shuffled, then preferences are honoured up to each team's cap. Attackers get
     * floor(n/2) places and defenders the rest, so with 5 players the caps are 2 and 3. Anyone
     * whose preferred team is full, or who has no preference, fills attackers first and then
     * defenders. With all 5 preferring attackers, the first two in shuffled order attack and the
     * other three defend.
     */
    private void start() {
        state = MatchState.STARTING;

        List<Player> allPlayers = getPlayers();
        Collections.shuffle(allPlayers);

        int maxAttackers = allPlayers.size() / 2;
        int maxDefenders = allPlayers.size() - maxAttackers;

        List<Player> newAttackers = new ArrayList<>();
        List<Player> newDefenders = new ArrayList<>();
        List<Player> unassigned = new ArrayList<>();

        for (Player p : allPlayers) {
            PlayerSession session = playerSessions.get(p.getUniqueId());
            Team preferred = session != null ? session.getPreferredTeam() : null;

            if (preferred == Team.ATTACKERS && newAttackers.size() < maxAttackers) {
                newAttackers.add(p);
            } else if (preferred == Team.DEFENDERS && newDefenders.size() < maxDefenders) {
                newDefenders.add(p);
            } else {
                unassigned.add(p);
            }
        }

        for (Player p : unassigned) {
            if (newAttackers.size() < maxAttackers) {
                newAttackers.add(p);
            } else {
                newDefenders.add(p);
            }
        }

        // The two lists together always hold every player and stay within their caps, so no player
        // is left without a team.
        assignTeam(newAttackers, Team.ATTACKERS, "teams.attackers");
        assignTeam(newDefenders, Team.DEFENDERS, "teams.defenders");

        // The first round is set up before the holograms and start announcement, and that setup is
        // what moves players to their spawns.
        startNewRound();
        plugin.getHologramManager().createBombsiteHolograms(arena);

        broadcastMessage(plugin.getMessageManager().getMessage("match.match-start"));
    }

    /**
     * Sets each player's team in their session and tells them which team they joined, using the
     * raw team name from the messages.
     */
    private void assignTeam(List<Player> teamPlayers, Team team, String teamNameKey) {
        for (Player player : teamPlayers) {
            PlayerSession session = playerSessions.get(player.getUniqueId());
            if (session != null) {
                session.setTeam(team);
            }
            String msg = plugin.getMessageManager().getMessage("match.team-assignment")
                    .replace("{team}", plugin.getMessageManager().getRawMessage(teamNameKey));
            player.sendMessage(msg);
        }
    }

    /**
     * Allowed only in WAITING or COUNTDOWN. It cancels any running countdown so its timer cannot
     * call start a second time. The player count is not checked here; canStart is the separate
     * check for that.
     */
    public boolean forceStart() {
        if (state != MatchState.WAITING && state != MatchState.COUNTDOWN) {
            return false;
        }
        if (currentTask != null) {
            currentTask.cancel();
        }
        start();
        return true;
    }

    /**
     * Runs from the delayed pendingTask, so it first confirms the match is still the arena's
     * registered match and has not ended. Exceptions are logged with the round number about to
     * start instead of escaping the scheduler task.
     */
    private void startNewRound() {
        // Skip if this match is no longer the one registered for the arena, or it has already ended.
        if (plugin.getMatchManager().getMatch(arena) != this || state == MatchState.MATCH_END) {
            return;
        }
        try {
            startNewRoundInternal();
        } catch (Exception e) {
            plugin.getLogger().log(Level.SEVERE,
                    "Failed to start round " + (roundNumber + 1) + " on arena '" + arena.getId() + "'", e);
        }
    }

    private void startNewRoundInternal() {
        roundNumber++;
        roundEnding = false;
        currentRound = new Round(roundNumber);
        state = MatchState.BUY_TIME;

        // The side switch happens on the round after the configured one. With switchSidesRound at
        // 12, round 13 swaps teams before loadouts are handed out.
        boolean halfTime = roundNumber == plugin.getConfigManager().getSwitchSidesRound() + 1;
        if (halfTime) {
            switchSides();
        }

        // The bomb state and leftover dropped weapons are cleared before players are re-equipped.
        plugin.getBombService().resetMatch(this);
        removeDroppedItems();

        for (Player player : getPlayers()) {
            try {
                PlayerSession session = playerSessions.get(player.getUniqueId());

                // Full re-equip on the first round, at the side switch and for players who died;
                // survivors keep their loadout with ammo topped up.
                boolean keepLoadout = roundNumber > 1 && !halfTime && session.isAlive();

                // Must come after keepLoadout is computed, because keepLoadout reads the alive
                // flag left over from the previous round.
                session.setAlive(true);
                session.resetRoundStats();
                player.setGameMode(GameMode.ADVENTURE);
                resetMovementSpeed(player);
                clearZoom(player, session);
                player.setHealth(20.0);
                player.setFoodLevel(20);
                player.setSaturation(20.0f);

                if (keepLoadout) {
                    // Keep weapons/armor/purchased items; strip bomb, refill ammo, keep knife available.
                    removeBombItems(player);
                    refillAmmo(player, session);
                    ensureKnife(player);
                } else {
                    // Wipe weapon & armor state and re-equip the starting loadout.
                    session.clearLoadout();
                    session.resetAllAmmo();
                    session.clearArmor();
                    player.getInventory().clear();
                    giveDefaultEquipment(player);
                }

                // Any team other than ATTACKERS, including no team, spawns at the defender spawn.
                if (session.getTeam() == Team.ATTACKERS) {
                    player.teleport(arena.getAttackerSpawn());
                } else {
                    player.teleport(arena.getDefenderSpawn());
                }
            } catch (Exception e) {
                // One failing player must not abort the whole round.
                plugin.getLogger().warning("Round start handling failed for " + player.getName() + ": " + e.getMessage());
            }
        }

        // The bomb is handed out after every inventory has been cleared and re-equipped, so the
        // loop above cannot wipe it. The carrier is picked uniformly at random from the online
        // attackers.
        List<Player> attackers = getTeamPlayers(Team.ATTACKERS);
        if (!attackers.isEmpty()) {
            Player bombCarrier = attackers.get(ThreadLocalRandom.current().nextInt(attackers.size()));
            plugin.getBombService().giveBomb(bombCarrier);
        }

        timeRemaining = plugin.getConfigManager().getBuyTime();

        String startMsg = plugin.getMessageManager().getMessage("match.round-start")
                .replace("{round}", String.valueOf(roundNumber))
                .replace("{state}", "Buy Phase");
        broadcastMessage(startMsg);

        // An optional config switch, off by default, that opens the shop for every player as the
        // buy phase begins.
        if (plugin.getConfigManager().getConfig().getBoolean("shop.auto-open-on-round-start", false)) {
            for (Player player : getPlayers()) {
                plugin.getShopService().openShop(player);
            }
        }

        // Refreshes the HUD each second of the buy phase; at zero it cancels itself and starts the
        // live phase, which installs its own timer in currentTask.
        currentTask = plugin.getServer().getScheduler().runTaskTimer(plugin, () -> {
            if (timeRemaining > 0) {
                updateHUD();
                timeRemaining--;
            } else {
                currentTask.cancel();
                startRoundLive();
            }
        }, 0L, 20L);
    }

    /**
     * Records when the live phase began for the extended buy window. When its timer reaches zero,
     * a planted bomb gives the round to attackers and otherwise defenders win on time. endRound
     * cancels this timer, and roundEnding stops a second call on a later tick.
     */
    private void startRoundLive() {
        state = MatchState.LIVE;
        liveStartMillis = System.currentTimeMillis();
        timeRemaining = plugin.getConfigManager().getRoundTime();

        broadcastMessage(plugin.getMessageManager().getMessage("match.round-live"));

        currentTask = plugin.getServer().getScheduler().runTaskTimer(plugin, () -> {
            if (timeRemaining > 0) {
                updateHUD();
                timeRemaining--;
            } else {
                if (state == MatchState.BOMB_PLANTED) {
                    endRound(Team.ATTACKERS, "bomb");
                } else {
                    endRound(Team.DEFENDERS, "time");
                }
            }
        }, 0L, 20L);
    }

    /**
     * The live timer keeps running but now counts down the fuse: with 20 seconds of round time
     * left and a 40-second bomb timer, timeRemaining jumps to 40, and at zero the timer sees
     * BOMB_PLANTED and awards the round to attackers.
     */
    public void bombPlanted() {
        state = MatchState.BOMB_PLANTED;
        timeRemaining = plugin.getConfigManager().getBombTimer();
        broadcastMessage(plugin.getMessageManager().getMessage("bomb.planted"));

        if (plugin.getConfigManager().useSounds()) {
            for (Player player : getPlayers()) {
                player.playSound(player.getLocation(), Sound.ENTITY_ENDER_DRAGON_GROWL, 1.0f, 1.0f);
            }
        }
    }

    public void bombDefused() {
        endRound(Team.DEFENDERS, "defuse");
    }

    /**
     * Runs only during the buy phase, live phase or planted phase. An empty defender side always
     * hands the round to attackers, and is checked first, so it wins even when both sides are
     * empty. An empty attacker side ends the round only before the bomb is planted; after a plant,
     * defenders still have to defuse or wait for the timer.
     */
    private void checkRoundEnd() {
        if (state != MatchState.LIVE && state != MatchState.BOMB_PLANTED && state != MatchState.BUY_TIME) {
            return;
        }

        List<Player> aliveAttackers = getAliveTeamPlayers(Team.ATTACKERS);
        List<Player> aliveDefenders = getAliveTeamPlayers(Team.DEFENDERS);

        if (aliveDefenders.isEmpty()) {
            endRound(Team.ATTACKERS, "elimination");
        } else if (aliveAttackers.isEmpty() && state != MatchState.BOMB_PLANTED) {
            endRound(Team.DEFENDERS, "elimination");
        }
    }

    /**
     * Guarded so it runs once per round. It cancels the phase timer, scores the round, announces
     * the MVP and the win reason, pays out round money, detonates the bomb on a bomb win and
     * resets bomb state. It then either ends the match or schedules the next round after the
     * configured delay in seconds times 20 ticks; a 5-second delay gives 100 ticks.
     */
    private void endRound(Team winner, String reason) {
        if (roundEnding) {
            return;
        }
        roundEnding = true;

        if (currentTask != null) {
            currentTask.cancel();
        }

        state = MatchState.ROUND_END;

        if (winner == Team.ATTACKERS) {
            attackerScore++;
        } else {
            defenderScore++;
        }

        if (currentRound != null) {
            currentRound.calculateMVP();
            UUID mvpUuid = currentRound.getMvp();
            if (mvpUuid != null) {
                Player mvp = plugin.getServer().getPlayer(mvpUuid);
                if (mvp != null) {
                    String mvpMsg = plugin.getMessageManager().getMessage("round.mvp")
                            .replace("{player}", mvp.getName())
                            .replace("{kills}", String.valueOf(currentRound.getKills(mvpUuid)));
                    broadcastMessage(mvpMsg);
                }
            }
        }

        String winMsg = switch (reason) {
            case "elimination" -> plugin.getMessageManager().getMessage("round.win-elimination");
            case "bomb" -> plugin.getMessageManager().getMessage("round.win-bomb");
            case "defuse" -> plugin.getMessageManager().getMessage("round.win-defuse");
            case "time" -> plugin.getMessageManager().getMessage("round.win-time");
            // Any reason outside the four known ones falls back to this fixed text.
            default -> "Round ended!";
        };

        String teamName = winner == Team.ATTACKERS ?
                plugin.getMessageManager().getRawMessage("teams.attackers") :
                plugin.getMessageManager().getRawMessage("teams.defenders");
        winMsg = winMsg.replace("{team}", teamName);
        broadcastMessage(winMsg);

        for (Player player : getPlayers()) {
            PlayerSession session = playerSessions.get(player.getUniqueId());
            // A player wins when their session team matches the winner; economy handleRoundEnd
            // decides the actual payout.
            boolean won = session.getTeam() == winner;
            plugin.getEconomyService().handleRoundEnd(player, won);
        }

        // The explosion is triggered only on a bomb win, and before resetMatch below clears the
        // bomb state it would use.
        if ("bomb".equals(reason)) {
            plugin.getBombService().explode(this);
        }

        plugin.getBombService().resetMatch(this);

        int roundsToWin = plugin.getConfigManager().getRoundsToWin();
        // The first side to reach roundsToWin ends the match; with 13, a 13–11 score ends it.
        // Because scores swap at the side switch, each count follows its group of players, not the
        // side they currently play.
        if (attackerScore >= roundsToWin || defenderScore >= roundsToWin) {
            endMatch();
        } else {
            pendingTask = plugin.getServer().getScheduler().runTaskLater(plugin, this::startNewRound,
                    plugin.getConfigManager().getRoundEndDelay() * 20L);
        }

        // Refreshes the scoreboard and action bar so the new score shows during the pause between
        // rounds.
        updateHUD();
    }

    /**
     * The higher score wins and a tie goes to defenders. Wins and losses are written per player,
     * and reset is scheduled 100 ticks later, which is the 5 seconds given in the log line.
     */
    private void endMatch() {
        state = MatchState.MATCH_END;

        Team winnerTeam = attackerScore > defenderScore ? Team.ATTACKERS : Team.DEFENDERS;
        Team loserTeam = winnerTeam == Team.ATTACKERS ? Team.DEFENDERS : Team.ATTACKERS;

        for (Player player : getTeamPlayers(winnerTeam)) {
            plugin.getDatabase().incrementWins(player.getUniqueId());
        }

        for (Player player : getTeamPlayers(loserTeam)) {
            plugin.getDatabase().incrementLosses(player.getUniqueId());
        }

        pendingTask = plugin.getServer().getScheduler().runTaskLater(plugin, this::reset, 100L);

        String teamName = winnerTeam == Team.ATTACKERS ?
                plugin.getMessageManager().getRawMessage("teams.attackers") :
                plugin.getMessageManager().getRawMessage("teams.defenders");
        // Strips legacy colour and format codes (an & or § followed by a code character) before
        // the name goes into MiniMessage, so "&cAttackers" becomes "Attackers".
        String plainName = teamName.replaceAll("[&§][0-9a-fk-orA-FK-OR]", "");
        Component title = mm.deserialize("<gold>" + plainName + " Win!");
        Component subtitle = mm.deserialize("<gray>" + attackerScore + " - " + defenderScore);

        // Bring spectators back to a team spawn before showing the title.
        for (Player player : getPlayers()) {
            try {
                PlayerSession session = playerSessions.get(player.getUniqueId());
                if (player.getGameMode() == GameMode.SPECTATOR) {
                    player.setGameMode(GameMode.ADVENTURE);
                    if (session != null && session.getTeam() == Team.DEFENDERS) {
                        player.teleport(arena.getDefenderSpawn());
                    } else {
                        player.teleport(arena.getAttackerSpawn());
                    }
                }
                // Everyone is marked alive again so no one stays counted as dead into the next
                // match.
                if (session != null) session.setAlive(true);
                player.showTitle(Title.title(title, subtitle,
                        Title.Times.times(Duration.ofMillis(500), Duration.ofSeconds(3), Duration.ofMillis(500))));
            } catch (Exception e) {
                plugin.getLogger().warning("Match end handling failed for " + player.getName() + ": " + e.getMessage());
            }
        }

        plugin.getLogger().info("Match on arena '" + arena.getId() + "' ended " + attackerScore + "-" + defenderScore + " - returning to lobby in 5s");
    }

    /**
     * Players stay in the match. Round and score state is zeroed, holograms and dropped weapons
     * are removed, players go back to the lobby with fresh money and a new scoreboard, and the
     * match then either counts down again or waits.
     */
    private void reset() {
        // Skip if this match has been replaced or removed from the arena in the meantime.
        if (plugin.getMatchManager().getMatch(arena) != this) {
            plugin.getLogger().warning("Match reset on arena '" + arena.getId() + "' skipped - match no longer registered");
            return;
        }

        state = MatchState.WAITING;
        roundNumber = 0;
        attackerScore = 0;
        defenderScore = 0;
        currentRound = null;
        roundEnding = false;

        plugin.getHologramManager().removeHolograms(arena.getId());
        removeDroppedItems();

        for (Player player : getPlayers()) {
            try {
                player.setGameMode(GameMode.ADVENTURE);
                player.getInventory().clear();
                resetMovementSpeed(player);
                if (arena.getLobbySpawn() != null) {
                    player.teleport(arena.getLobbySpawn());
                }

                plugin.getEconomyService().resetPlayer(player);
                plugin.getScoreboardService().createScoreboard(player, this);
            } catch (Exception e) {
                plugin.getLogger().warning("Match reset failed for " + player.getName() + ": " + e.getMessage());
            }
        }

        // Start the next countdown only with enough players and auto-start on; otherwise wait,
        // announcing manual start when enough players remain.
        if (players.size() >= plugin.getConfigManager().getMinPlayers()
                && plugin.getConfigManager().isAutoStart()) {
            plugin.getLogger().info("Match on arena '" + arena.getId() + "' reset to lobby - starting countdown with "
                    + players.size() + " players");
            startCountdown();
        } else {
            plugin.getLogger().info("Match on arena '" + arena.getId() + "' reset to lobby - waiting ("
                    + players.size() + " players, auto-start=" + plugin.getConfigManager().isAutoStart() + ")");
            if (players.size() >= plugin.getConfigManager().getMinPlayers()) {
                broadcastMessage(mm.deserialize("<green>An admin can start the next match with <yellow>/sitezero start "
                        + arena.getId() + "<green>."));
            }
        }
    }

    public void stop() {
        if (currentTask != null) {
            currentTask.cancel();
        }
        if (pendingTask != null) {
            pendingTask.cancel();
        }
        // MATCH_END is set before players are removed, so each removePlayer call in the loop below
        // takes the MATCH_END branch and never re-enters stop.
        state = MatchState.MATCH_END;
        plugin.getHologramManager().removeHolograms(arena.getId());
        plugin.getBombService().cleanupMatch(this);
        removeDroppedItems();

        // getPlayers returns a new list, so removePlayer can change the player set while the loop
        // is running.
        for (Player player : getPlayers()) {
            removePlayer(player);
        }

        // Unregisters the match after all players have been removed and the bomb state has been
        // cleaned up.
        plugin.getMatchManager().removeMatch(this);
    }

    /**
     * Flips every session to the other side, and any team other than ATTACKERS becomes ATTACKERS.
     * The scores are swapped too, so each score stays with the same players: attackers leading 7–5
     * become defenders who still have 7. Every player's money is reset for the new half.
     */
    private void switchSides() {
        for (PlayerSession session : playerSessions.values()) {
            if (session.getTeam() == Team.ATTACKERS) {
                session.setTeam(Team.DEFENDERS);
            } else {
                session.setTeam(Team.ATTACKERS);
            }
        }

        int temp = attackerScore;
        attackerScore = defenderScore;
        defenderScore = temp;

        for (Player player : getPlayers()) {
            plugin.getEconomyService().resetPlayer(player);
        }

        broadcastMessage(mm.deserialize("<yellow>Sides have been switched!"));
    }

    /**
     * Runs once per second from the phase timers and once more after each round ends.
     */
    private void updateHUD() {
        for (Player player : getPlayers()) {
            plugin.getScoreboardService().updateScoreboard(player, this);
            refreshActionBar(player);
        }
    }

    /**
     * Shows nothing when the action bar is disabled in config. The time is formatted as minutes
     * and zero-padded seconds, so 95 seconds shows as 1:35.
     */
    public void refreshActionBar(Player player) {
        if (!plugin.getConfigManager().useActionBar()) {
            return;
        }
        // While reloading, hold off so the ammo count doesn't overwrite the reload feedback.
        PlayerSession session = playerSessions.get(player.getUniqueId());
        if (session != null && session.isReloading()) {
            return;
        }
        String ammoPart = buildAmmoPart(player);
        String timeText = String.format("%d:%02d", timeRemaining / 60, timeRemaining % 60);

        Component actionBar = mm.deserialize(
                ammoPart +
                "<gray>Time: <yellow>" + timeText + " " +
                "<gray>| Money: <green>$" + plugin.getEconomyService().getMoney(player)
        );

        player.sendActionBar(actionBar);
    }

    /**
     * Returns an empty string unless the held item carries a weapon id, that weapon is known and
     * has a positive magazine, and the player has a session. An empty magazine turns red, for
     * example "⦿ 0/24".
     */
    private String buildAmmoPart(Player player) {
        ItemStack mainHand = player.getInventory().getItemInMainHand();
        if (!mainHand.hasItemMeta()) return "";

        String weaponId = mainHand.getItemMeta().getPersistentDataContainer()
                .get(plugin.getWeaponManager().getWeaponKey(), PersistentDataType.STRING);
        if (weaponId == null) return "";

        Weapon weapon = plugin.getWeaponManager().getWeapon(weaponId);
        if (weapon == null || weapon.getMagazineSize() <= 0) return "";

        PlayerSession session = playerSessions.get(player.getUniqueId());
        if (session == null) return "";

        int mag = session.getAmmo(weaponId);
        int reserve = session.getReserveAmmo(weaponId);
        String magColor = mag == 0 ? "<red>" : "<yellow>";
        return "<gray>⦿ " + magColor + mag + "<gray>/<white>" + reserve + " <dark_gray>| ";
    }

    /**
     * Sends an Adventure component to every online member.
     */
    @SuppressWarnings("deprecation")
    public void broadcastMessage(Component message) {
        for (Player player : getPlayers()) {
            player.sendMessage(message);
        }
    }

    /**
     * Sends a plain string to every online member; used for text from the message manager.
     */
    @SuppressWarnings("deprecation")
    public void broadcastMessage(String message) {
        for (Player player : getPlayers()) {
            player.sendMessage(message);
        }
    }

    /**
     * Builds a new list on every call and skips offline members, so callers can shuffle it (as
     * start does) or remove players while looping over it (as stop does).
     */
    public List<Player> getPlayers() {
        return players.stream()
                .map(plugin.getServer()::getPlayer)
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
    }

    /**
     * Members with no session or another team are left out.
     */
    public List<Player> getTeamPlayers(Team team) {
        return getPlayers().stream()
                .filter(p -> {
                    PlayerSession session = playerSessions.get(p.getUniqueId());
                    return session != null && session.getTeam() == team;
                })
                .collect(Collectors.toList());
    }

    /**
     * Adds the alive filter on top of getTeamPlayers; the round-end check relies on it.
     */
    public List<Player> getAliveTeamPlayers(Team team) {
        return getTeamPlayers(team).stream()
                .filter(p -> {
                    PlayerSession session = playerSessions.get(p.getUniqueId());
                    return session != null && session.isAlive();
                })
                .collect(Collectors.toList());
    }

    /**
     * Only the minimum player count is checked; the current state is not.
     */
    public boolean canStart() {
        return players.size() >= plugin.getConfigManager().getMinPlayers();
    }

    /**
     * Buying is open for the whole buy phase and for the first extended-buy seconds of the live
     * phase. Elapsed time is whole seconds rounded down, so with a 10-second window, 9.9 seconds
     * counts as 9 and is allowed, while 10.0 is refused.
     */
    public boolean isBuyAllowed() {
        if (state == MatchState.BUY_TIME) return true;
        if (state == MatchState.LIVE) {
            long elapsedSec = (System.currentTimeMillis() - liveStartMillis) / 1000;
            return elapsedSec < plugin.getConfigManager().getExtendedBuyTime();
        }
        return false;
    }

    /**
     * Gives the default knife, then a side pistol: attackers get the glock and everyone else the
     * usp, falling back to the usp if the glock is missing. Magazine and reserve ammo are set only
     * when a session exists and the pistol has a magazine.
     */
    private void giveDefaultEquipment(Player player) {
        PlayerSession session = playerSessions.get(player.getUniqueId());

        Weapon knife = plugin.getWeaponManager().getWeapon("knife_default");
        if (knife != null) {
            player.getInventory().addItem(knife.createItem(false));
        } else {
            plugin.getLogger().warning("Weapon 'knife_default' not found in weapons.yml!");
        }

        String pistolId = session != null && session.getTeam() == Team.ATTACKERS
                ? "pistol_glock"
                : "pistol_usp";
        Weapon pistol = plugin.getWeaponManager().getWeapon(pistolId);

        if (pistol == null) {
            pistol = plugin.getWeaponManager().getWeapon("pistol_usp");
        }

        if (pistol != null) {
            player.getInventory().addItem(pistol.createItem(false));
            if (session != null && pistol.getMagazineSize() > 0) {
                session.setAmmo(pistol.getId(), pistol.getMagazineSize());
                session.setReserveAmmo(pistol.getId(), pistol.getReserveAmmo());
            }
        } else {
            plugin.getLogger().warning("Weapon 'pistol_usp' not found in weapons.yml!");
        }
    }

    /**
     * Scans every slot and drops each weapon item except knives (any id containing "knife",
     * case-insensitively) and armour. Each slot is emptied before its item is dropped half a block
     * up and tagged for cleanup; setPersistent(false) keeps the entity from being saved with the
     * chunk.
     */
    private void dropWeapons(Player victim) {
        for (int slot = 0; slot < victim.getInventory().getSize(); slot++) {
            ItemStack item = victim.getInventory().getItem(slot);
            if (item == null || !item.hasItemMeta()) continue;

            String weaponId = item.getItemMeta().getPersistentDataContainer()
                    .get(plugin.getWeaponManager().getWeaponKey(), PersistentDataType.STRING);
            if (weaponId == null) continue;
            if (weaponId.toLowerCase().contains("knife")) continue;

            Weapon weapon = plugin.getWeaponManager().getWeapon(weaponId);
            if (weapon != null && weapon.getType() == WeaponType.ARMOR) continue;

            victim.getInventory().setItem(slot, null);
            Item dropped = victim.getWorld().dropItemNaturally(victim.getLocation().add(0, 0.5, 0), item);
            dropped.addScoreboardTag(DROPPED_ITEM_TAG);
            dropped.setPersistent(false);
        }
    }

    /**
     * The world is taken from the attacker spawn, or the lobby spawn if that is missing, and
     * tagged items are removed. When the arena boundary is complete, only items inside it are
     * removed; otherwise every tagged item in that world goes.
     */
    private void removeDroppedItems() {
        Location refLoc = (arena.getAttackerSpawn() != null) ? arena.getAttackerSpawn() : arena.getLobbySpawn();
        if (refLoc == null || refLoc.getWorld() == null) return;

        for (Item item : refLoc.getWorld().getEntitiesByClass(Item.class)) {
            if (item.getScoreboardTags().contains(DROPPED_ITEM_TAG)) {
                if (arena.getArenaBoundary() != null && arena.getArenaBoundary().isComplete()
                    && !arena.getArenaBoundary().contains(item.getLocation())) continue;
                item.remove();
            }
        }
    }

    /**
     * Empties every slot that the bomb service recognises as a bomb, so a surviving carrier does
     * not carry the bomb into the next round.
     */
    private void removeBombItems(Player player) {
        for (int i = 0; i < player.getInventory().getSize(); i++) {
            if (plugin.getBombService().isBombItem(player.getInventory().getItem(i))) {
                player.getInventory().setItem(i, null);
            }
        }
    }

    /**
     * Sets magazine and reserve back to full for each weapon found in the inventory; a weapon id
     * that appears twice is simply set to the same full values again.
     */
    private void refillAmmo(Player player, PlayerSession session) {
        for (ItemStack item : player.getInventory().getContents()) {
            if (item == null || !item.hasItemMeta()) continue;
            String weaponId = item.getItemMeta().getPersistentDataContainer()
                    .get(plugin.getWeaponManager().getWeaponKey(), PersistentDataType.STRING);
            if (weaponId == null) continue;
            Weapon weapon = plugin.getWeaponManager().getWeapon(weaponId);
            if (weapon != null && weapon.getMagazineSize() > 0) {
                session.setAmmo(weaponId, weapon.getMagazineSize());
                session.setReserveAmmo(weaponId, weapon.getReserveAmmo());
            }
        }
    }

    /**
     * Gives a default knife only if no item with that exact weapon id is already in the inventory.
     */
    private void ensureKnife(Player player) {
        for (ItemStack item : player.getInventory().getContents()) {
            if (item == null || !item.hasItemMeta()) continue;
            String weaponId = item.getItemMeta().getPersistentDataContainer()
                    .get(plugin.getWeaponManager().getWeaponKey(), PersistentDataType.STRING);
            if ("knife_default".equals(weaponId)) return;
        }
        Weapon knife = plugin.getWeaponManager().getWeapon("knife_default");
        if (knife != null) {
            player.getInventory().addItem(knife.createItem(false));
        }
    }

    /**
     * Clears zoom and aim-down-sights state and removes the player's slowness effect whatever its
     * source; does nothing without a session or when the player is not zoomed.
     */
    private void clearZoom(Player player, PlayerSession session) {
        if (session == null) return;
        if (session.isZoomed() || session.isAimingDownSights()) {
            player.removePotionEffect(PotionEffectType.SLOWNESS);
            session.setZoomStage(0);
            session.setAimingDownSights(false);
        }
    }

    /**
     * Sets the base walk speed back to the listener's default, which undoes any speed change still
     * on the player; skipped when the attribute is missing.
     */
    private void resetMovementSpeed(Player player) {
        AttributeInstance attr = AttributeCompat.getInstance(player, AttributeCompat.MOVEMENT_SPEED);
        if (attr != null) {
            attr.setBaseValue(PlayerListener.DEFAULT_WALK_SPEED);
        }
    }

    public Arena getArena() {
        return arena;
    }

    public UUID getMatchId() {
        return matchId;
    }

    public MatchState getState() {
        return state;
    }

    public int getRoundNumber() {
        return roundNumber;
    }

    public int getAttackerScore() {
        return attackerScore;
    }

    public int getDefenderScore() {
        return defenderScore;
    }

    public int getTimeRemaining() {
        return timeRemaining;
    }

    /**
     * Returns null for players who are not members of this match.
     */
    public PlayerSession getPlayerSession(Player player) {
        return playerSessions.get(player.getUniqueId());
    }
}
