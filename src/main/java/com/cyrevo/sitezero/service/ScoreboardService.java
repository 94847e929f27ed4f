/*
 * Gives each match player a private Bukkit scoreboard, stored by UUID, that shows a sidebar of
 * match and personal stats and colours name tags by side. createScoreboard builds and assigns the
 * board, then fills it through updateScoreboard. updateScoreboard must be called again whenever a
 * shown value changes, because nothing here refreshes on its own. When the config disables the
 * sidebar, updateScoreboard still syncs the name tag teams and then stops. removeScoreboard and
 * removeAllScoreboards give players back the server's main scoreboard and drop their map entries.
 */
package com.cyrevo.sitezero.service;

import com.cyrevo.sitezero.SiteZero;
import com.cyrevo.sitezero.match.Match;
import com.cyrevo.sitezero.match.MatchState;
import com.cyrevo.sitezero.model.PlayerSession;
import com.cyrevo.sitezero.model.Team;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.scoreboard.Criteria;
import org.bukkit.scoreboard.DisplaySlot;
import org.bukkit.scoreboard.Objective;
import org.bukkit.scoreboard.Scoreboard;

/**
 * Manages player scoreboards for each match.
 */
public class ScoreboardService {
    
    private final SiteZero plugin;
    /**
     * An entry exists from createScoreboard until removeScoreboard or removeAllScoreboards;
     * updateScoreboard does nothing for a player missing from this map.
     */
    private final Map<UUID, Scoreboard> playerScoreboards;
    
    public ScoreboardService(SiteZero plugin) {
        this.plugin = plugin;
        this.playerScoreboards = new HashMap<>();
    }
    
    /**
     * Create or update scoreboard for a player
     */
    public void createScoreboard(Player player, Match match) {
        // A fresh board is made on every call, so calling createScoreboard again replaces the
        // player's earlier board, together with its teams and lines.
        Scoreboard scoreboard = Bukkit.getScoreboardManager().getNewScoreboard();

        // Without this objective, updateScoreboard returns after syncing teams, so the player
        // still gets coloured name tags but no sidebar.
        if (plugin.getConfigManager().useScoreboard()) {
            Objective objective = scoreboard.registerNewObjective(
                "sitezero",
                Criteria.DUMMY,
                Component.text("SiteZero").color(NamedTextColor.GOLD).decoration(TextDecoration.BOLD, true)
            );
            objective.setDisplaySlot(DisplaySlot.SIDEBAR);
        }

        playerScoreboards.put(player.getUniqueId(), scoreboard);
        player.setScoreboard(scoreboard);

        updateScoreboard(player, match);
    }
    
    /**
     * Update scoreboard content
     */
    public void updateScoreboard(Player player, Match match) {
        Scoreboard scoreboard = playerScoreboards.get(player.getUniqueId());
        if (scoreboard == null) return;

        // Teams are synced before the objective check so name tag colours keep working when the
        // sidebar is turned off.
        syncNametagTeams(scoreboard, match);

        Objective objective = scoreboard.getObjective("sitezero");
        if (objective == null) return;
        
        // Clear all scores
        for (String entry : scoreboard.getEntries()) {
            // Sidebar lines are keyed by their text, so a changed value such as "Round: 4" would
            // otherwise appear beside the stale "Round: 3"; every entry is reset before redrawing.
            scoreboard.resetScores(entry);
        }
        
        PlayerSession session = plugin.getMatchManager().getPlayerSession(player);
        
        // Build scoreboard lines
        int line = 15;
        // Scores count down from 15 so the sidebar, which sorts by descending score, shows the
        // lines in code order.
        setLine(objective, line--, "§7§m-------------");
        setLine(objective, line--, "§fRound: §e" + match.getRoundNumber());
        // Spacer lines use one to four spaces because each entry's text must be unique; two equal
        // texts would share a single score and collapse into one line.
        setLine(objective, line--, " ");
        setLine(objective, line--, "§6Attackers: §f" + match.getAttackerScore());
        setLine(objective, line--, "§9Defenders: §f" + match.getDefenderScore());
        setLine(objective, line--, "  ");
        
        // State-specific info
        String stateDisplay = getStateDisplay(match.getState());
        setLine(objective, line--, "§fState: " + stateDisplay);
        
        // The timer is hidden while waiting and after the match ends.
        if (match.getState() != MatchState.WAITING && match.getState() != MatchState.MATCH_END) {
            int time = match.getTimeRemaining();
            // Minutes and zero-padded seconds, e.g. 125 seconds gives 125/60 = 2 and 125%60 = 5,
            // shown as "2:05".
            String timeFormat = String.format("%d:%02d", time / 60, time % 60);
            setLine(objective, line--, "§fTime: §c" + timeFormat);
        }
        
        setLine(objective, line--, "   ");
        
        // Player-specific info
        if (session != null && session.getTeam() != null) {
            String teamDisplay = session.getTeam() == Team.ATTACKERS ? "§6Attackers" : "§9Defenders";
            setLine(objective, line--, "§fTeam: " + teamDisplay);
            
            String aliveStatus = session.isAlive() ? "§aAlive" : "§cDead";
            setLine(objective, line--, "§fStatus: " + aliveStatus);
            
            if (session.getArmorPoints() > 0) {
                String helmet = session.hasHelmet() ? " §7(+Helmet)" : "";
                // Armor points are rounded up, so 12.3 shows as 13; the line is skipped entirely
                // at zero points.
                setLine(objective, line--, "§fArmor: §b" + (int)Math.ceil(session.getArmorPoints()) + helmet);
            }
        }
        
        setLine(objective, line--, "    ");
        
        // Money
        int money = plugin.getEconomyService().getMoney(player);
        setLine(objective, line--, "§fMoney: §a$" + money);
        setLine(objective, line--, "§7§m-------------§r");
    }

    /**
     * Puts each match player's name into the team for their side on this viewer's board, or takes
     * it out of both when they have no session or team. A name moves only when it is not already
     * in the right team, and it is removed from the other side's team before being added.
     */
    private void syncNametagTeams(Scoreboard scoreboard, Match match) {
        org.bukkit.scoreboard.Team attackers = getOrCreateTeam(scoreboard, "sz_attackers", NamedTextColor.GOLD);
        org.bukkit.scoreboard.Team defenders = getOrCreateTeam(scoreboard, "sz_defenders", NamedTextColor.BLUE);

        for (Player player : match.getPlayers()) {
            PlayerSession session = match.getPlayerSession(player);
            Team teamType = session != null ? session.getTeam() : null;
            String entry = player.getName();

            if (teamType == Team.ATTACKERS) {
                if (!attackers.hasEntry(entry)) {
                    defenders.removeEntry(entry);
                    attackers.addEntry(entry);
                }
            } else if (teamType == Team.DEFENDERS) {
                if (!defenders.hasEntry(entry)) {
                    attackers.removeEntry(entry);
                    defenders.addEntry(entry);
                }
            } else {
                attackers.removeEntry(entry);
                defenders.removeEntry(entry);
            }
        }
    }

    /**
     * Colour and name tag visibility are set only when the team is first registered on a board, so
     * boards that already hold the team keep their old settings; FOR_OTHER_TEAMS hides members'
     * name tags from players on other teams.
     */
    private org.bukkit.scoreboard.Team getOrCreateTeam(Scoreboard scoreboard, String name, NamedTextColor color) {
        org.bukkit.scoreboard.Team team = scoreboard.getTeam(name);
        if (team == null) {
            team = scoreboard.registerNewTeam(name);
            team.color(color);
            team.setOption(org.bukkit.scoreboard.Team.Option.NAME_TAG_VISIBILITY,
                    org.bukkit.scoreboard.Team.OptionStatus.FOR_OTHER_TEAMS);
        }
        return team;
    }
    
    /**
     * Set a line on the scoreboard
     */
    private void setLine(Objective objective, int score, String text) {
        // The score's entry is the text itself, so two calls with identical text write to the same
        // line.
        objective.getScore(text).setScore(score);
    }
    
    /**
     * Get display name for match state
     */
    private String getStateDisplay(MatchState state) {
        return switch (state) {
            case WAITING -> "§eWaiting";
            case COUNTDOWN -> "§6Starting";
            case BUY_TIME -> "§aBuy Time";
            case LIVE -> "§cLive";
            case BOMB_PLANTED -> "§4§lBOMB";
            case ROUND_END -> "§7Round End";
            case MATCH_END -> "§dMatch End";
            // Covers any MatchState constant not listed above.
            default -> "§7Unknown";
        };
    }
    
    /**
     * Remove scoreboard for player
     */
    public void removeScoreboard(Player player) {
        // Only players that had a board here are reset; others keep whatever scoreboard they
        // currently have.
        Scoreboard scoreboard = playerScoreboards.remove(player.getUniqueId());
        if (scoreboard != null) {
            player.setScoreboard(Bukkit.getScoreboardManager().getMainScoreboard());
        }
    }
    
    /**
     * Remove all scoreboards
     */
    public void removeAllScoreboards() {
        // Offline players cannot be shown a board and are skipped, but their entries are still
        // cleared below.
        for (UUID uuid : new ArrayList<>(playerScoreboards.keySet())) {
            Player player = Bukkit.getPlayer(uuid);
            if (player != null && player.isOnline()) {
                player.setScoreboard(Bukkit.getScoreboardManager().getMainScoreboard());
            }
        }
        playerScoreboards.clear();
    }
}
