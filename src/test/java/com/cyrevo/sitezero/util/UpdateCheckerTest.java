/*
 * Checks whether isNewer finds the first version newer, comparing the parts as numbers: 1.0.10
 * beats 1.0.9 and 2.0 beats 1.9.9, and 1.1.0-beta still beats 1.0.0. Neither 1.0 against 1.0.0 nor
 * an empty string counts as newer.
 */
package com.cyrevo.sitezero.util;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** The version rule of the update notice: dotted numbers compared as numbers. */
class UpdateCheckerTest {
    @Test
    void newerOnlyWhenAPartIsAHigherNumber() {
        assertTrue(UpdateChecker.isNewer("1.0.10", "1.0.9"));
        assertTrue(UpdateChecker.isNewer("2.0", "1.9.9"));
        assertTrue(UpdateChecker.isNewer("1.1.0-beta", "1.0.0"));
        assertFalse(UpdateChecker.isNewer("1.0", "1.0.0"));
        assertFalse(UpdateChecker.isNewer("1.0.9", "1.0.10"));
        assertFalse(UpdateChecker.isNewer("", "1.0.0"));
    }
}
