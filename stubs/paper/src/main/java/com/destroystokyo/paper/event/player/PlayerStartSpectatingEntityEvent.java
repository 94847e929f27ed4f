// Stand-in for the Paper API: a spectator is about to follow an entity.
package com.destroystokyo.paper.event.player;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.player.PlayerEvent;

public class PlayerStartSpectatingEntityEvent extends PlayerEvent implements Cancellable {
    private final Entity newTarget;
    private boolean cancelled;

    /**
     * Paper's event also carries the current spectator target; this stub keeps only the new one.
     */
    public PlayerStartSpectatingEntityEvent(Player player, Entity newTarget) {
        super(player);
        this.newTarget = newTarget;
    }

    public Entity getNewSpectatorTarget() {
        return newTarget;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        this.cancelled = cancel;
    }
}
