// Stand-in for the Paper API: a player changed the held hotbar slot.
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

/**
 * Unlike Paper, this event carries no previous or new slot.
 */
public class PlayerItemHeldEvent extends PlayerEvent implements Cancellable {
    private boolean cancelled;

    public PlayerItemHeldEvent(Player player) {
        super(player);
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
