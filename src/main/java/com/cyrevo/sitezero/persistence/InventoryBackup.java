/*
 * Stores a saved inventory string, game mode, world and coordinates with view angles.
 */
package com.cyrevo.sitezero.persistence;

public record InventoryBackup(
        String data,
        String gamemode,
        String world,
        double x,
        double y,
        double z,
        float yaw,
        float pitch
) {
}
