package com.cyrevo.sitezero.match;

/**
 * Match phases; the order listed here has no effect.
 */
public enum MatchState {
    WAITING,
    COUNTDOWN,
    STARTING,
    BUY_TIME,
    LIVE,
    BOMB_PLANTED,
    ROUND_END,
    MATCH_END
}
