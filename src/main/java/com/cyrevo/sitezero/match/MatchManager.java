/*
 * Keeps at most one Match per arena, keyed by the arena id in lower case, plus a lookup from
 * player UUID to the match that player is linked to. Matches are created lazily by
 * getOrCreateMatch. removeMatch and stopAllMatches drop player links together with the matches, so
 * neither map keeps an entry for a discarded match.
 */
package com.cyrevo.sitezero.match;

import com.cyrevo.sitezero.SiteZero;
import com.cyrevo.sitezero.arena.Arena;
import com.cyrevo.sitezero.model.PlayerSession;

import java.util.ArrayList;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;

public class MatchManager {
    private final SiteZero plugin;
    /**
     * Key is the lower-cased arena id, so "Dust" and "dust" resolve to the same entry.
     */
    private final Map<String, Match> matches;
    /**
     * Separate reverse index; it is filled only through setPlayerMatch and never derived from the
     * matches themselves.
     */
    private final Map<UUID, Match> playerMatches;

    public MatchManager(SiteZero plugin) {
        this.plugin = plugin;
        this.matches = new ConcurrentHashMap<>();
        this.playerMatches = new ConcurrentHashMap<>();
    }

    public Match getOrCreateMatch(Arena arena) {
        // computeIfAbsent builds the Match only when the key is missing, so repeated calls for one
        // arena return the same instance.
        return matches.computeIfAbsent(matchKey(arena), id -> new Match(plugin, arena));
    }

    public Match getMatch(Arena arena) {
        return matches.get(matchKey(arena));
    }

    private String matchKey(Arena arena) {
        return arena.getId().toLowerCase();
    }

    public Match getPlayerMatch(Player player) {
        return playerMatches.get(player.getUniqueId());
    }

    /**
     * Passing null unlinks the player instead of storing a null value.
     */
    public void setPlayerMatch(Player player, Match match) {
        if (match == null) {
            playerMatches.remove(player.getUniqueId());
        } else {
            playerMatches.put(player.getUniqueId(), match);
        }
    }

    public boolean hasActivePlayers() {
        return !playerMatches.isEmpty();
    }

    /**
     * Returns null when the player has no linked match; otherwise the match decides what session
     * to return.
     */
    public PlayerSession getPlayerSession(Player player) {
        Match match = getPlayerMatch(player);
        if (match == null) return null;
        return match.getPlayerSession(player);
    }

    public void removeMatch(Match match) {
        // The two-argument remove deletes the entry only if the key still maps to this exact
        // match, so a newer match created under the same arena key stays registered.
        matches.remove(matchKey(match.getArena()), match);
        // Compares by reference, so only player links to this very match instance are dropped.
        playerMatches.entrySet().removeIf(entry -> entry.getValue() == match);
    }

    public void stopAllMatches() {
        // Loops over a copy of the values, so the set of matches stopped is fixed at the moment
        // the loop starts.
        for (Match match : new ArrayList<>(matches.values())) {
            match.stop();
        }
        // Both maps are emptied after every match has been stopped.
        matches.clear();
        playerMatches.clear();
    }
}
