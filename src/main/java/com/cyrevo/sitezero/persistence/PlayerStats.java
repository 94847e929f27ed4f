/*
 * Holds lifetime counters for a single player UUID: kills, deaths, wins, losses, bombs planted and
 * defused, headshots, money earned and assists. Every counter starts at zero and changes only
 * through its plain setter. Setters store whatever value they are given without checks. Each
 * counter is a volatile int, so a write on one thread is visible to later reads on others. A getX
 * followed by setX is still two separate steps, so callers updating from several threads must
 * coordinate increments themselves.
 */
package com.cyrevo.sitezero.persistence;

import java.util.UUID;

public class PlayerStats {
    /**
     * The only final field; it identifies whose counters these are.
     */
    private final UUID uuid;
    private volatile int kills;
    private volatile int deaths;
    private volatile int wins;
    private volatile int losses;
    private volatile int bombsPlanted;
    private volatile int bombsDefused;
    private volatile int headshots;
    /**
     * An int like the others, so it holds values only up to Integer.MAX_VALUE.
     */
    private volatile int moneyEarned;
    private volatile int assists;

    public PlayerStats(UUID uuid) {
        this.uuid = uuid;
        this.kills = 0;
        this.deaths = 0;
        this.wins = 0;
        this.losses = 0;
        this.bombsPlanted = 0;
        this.bombsDefused = 0;
        this.headshots = 0;
        this.moneyEarned = 0;
        this.assists = 0;
    }

    public UUID getUuid() {
        return uuid;
    }

    public int getKills() {
        return kills;
    }

    public void setKills(int kills) {
        this.kills = kills;
    }

    public int getDeaths() {
        return deaths;
    }

    public void setDeaths(int deaths) {
        this.deaths = deaths;
    }

    public int getWins() {
        return wins;
    }

    public void setWins(int wins) {
        this.wins = wins;
    }

    public int getLosses() {
        return losses;
    }

    public void setLosses(int losses) {
        this.losses = losses;
    }

    public int getBombsPlanted() {
        return bombsPlanted;
    }

    public void setBombsPlanted(int bombsPlanted) {
        this.bombsPlanted = bombsPlanted;
    }

    public int getBombsDefused() {
        return bombsDefused;
    }

    public void setBombsDefused(int bombsDefused) {
        this.bombsDefused = bombsDefused;
    }

    public int getHeadshots() {
        return headshots;
    }

    public void setHeadshots(int headshots) {
        this.headshots = headshots;
    }

    public int getMoneyEarned() {
        return moneyEarned;
    }

    public void setMoneyEarned(int moneyEarned) {
        this.moneyEarned = moneyEarned;
    }

    public int getAssists() {
        return assists;
    }

    public void setAssists(int assists) {
        this.assists = assists;
    }
}
