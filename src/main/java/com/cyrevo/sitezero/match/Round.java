/*
 * Records one round: per-player kill and death counts keyed by UUID, the bomb planter and defuser,
 * and an MVP. The MVP is chosen from the kill counts only when calculateMVP is called. The start
 * time is read from the system clock at construction.
 */
package com.cyrevo.sitezero.match;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class Round {
    private final int roundNumber;
    private final long startTime;
    /**
     * Only players with at least one kill or death get an entry here; the getters report 0 for
     * everyone else.
     */
    private final Map<UUID, Integer> playerKills;
    private final Map<UUID, Integer> playerDeaths;
    private UUID bombPlanter;
    private UUID bombDefuser;
    /**
     * Stays null until calculateMVP runs, and also afterwards if nobody scored a kill.
     */
    private UUID mvp;

    public Round(int roundNumber) {
        this.roundNumber = roundNumber;
        this.startTime = System.currentTimeMillis();
        this.playerKills = new HashMap<>();
        this.playerDeaths = new HashMap<>();
    }

    public void addKill(UUID player) {
        // merge inserts 1 for a first kill and otherwise adds 1, so three calls give a count of 3.
        playerKills.merge(player, 1, Integer::sum);
    }

    public void addDeath(UUID player) {
        playerDeaths.merge(player, 1, Integer::sum);
    }

    public int getKills(UUID player) {
        return playerKills.getOrDefault(player, 0);
    }

    public int getDeaths(UUID player) {
        return playerDeaths.getOrDefault(player, 0);
    }

    /**
     * Picks the highest kill count using a strict greater-than. With kills {A:2, B:3} the MVP is
     * B. On a tie, whichever player the HashMap yields first wins.
     */
    public void calculateMVP() {
        int maxKills = 0;
        UUID mvpPlayer = null;

        for (Map.Entry<UUID, Integer> entry : playerKills.entrySet()) {
            if (entry.getValue() > maxKills) {
                maxKills = entry.getValue();
                mvpPlayer = entry.getKey();
            }
        }

        this.mvp = mvpPlayer;
    }

    public int getRoundNumber() {
        return roundNumber;
    }

    public long getStartTime() {
        return startTime;
    }

    public UUID getBombPlanter() {
        return bombPlanter;
    }

    public void setBombPlanter(UUID bombPlanter) {
        this.bombPlanter = bombPlanter;
    }

    public UUID getBombDefuser() {
        return bombDefuser;
    }

    public void setBombDefuser(UUID bombDefuser) {
        this.bombDefuser = bombDefuser;
    }

    public UUID getMvp() {
        return mvp;
    }
}
