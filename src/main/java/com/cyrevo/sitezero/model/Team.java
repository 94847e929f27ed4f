package com.cyrevo.sitezero.model;

/**
 * The two sides of a match; they swap roles at the side switch.
 */
public enum Team {
    /**
     * There are exactly two values, one for each side of a match.
     */
    ATTACKERS,
    DEFENDERS
}
