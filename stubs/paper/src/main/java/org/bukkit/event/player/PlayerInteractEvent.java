// Stand-in for the Paper API: a player clicked with an item; cancelling denies both the item use and the block.
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.block.Action;
import org.bukkit.inventory.EquipmentSlot;

public class PlayerInteractEvent extends PlayerEvent implements Cancellable {
    private final Action action;
    private final EquipmentSlot hand;
    private Result useItemInHand = Result.DEFAULT;
    private Result useInteractedBlock = Result.DEFAULT;

    public PlayerInteractEvent(Player player, Action action, EquipmentSlot hand) {
        super(player);
        this.action = action;
        this.hand = hand;
    }

    public Action getAction() {
        return action;
    }

    public EquipmentSlot getHand() {
        return hand;
    }

    public Result useItemInHand() {
        return useItemInHand;
    }

    @Override
    public boolean isCancelled() {
        return useInteractedBlock == Result.DENY;
    }

    @Override
    public void setCancelled(boolean cancel) {
        // Un-cancelling resets both results to DEFAULT here, while Paper keeps a result that was
        // set to ALLOW.
        useInteractedBlock = cancel ? Result.DENY : Result.DEFAULT;
        useItemInHand = cancel ? Result.DENY : Result.DEFAULT;
    }
}
