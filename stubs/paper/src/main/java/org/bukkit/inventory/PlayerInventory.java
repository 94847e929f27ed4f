// Stand-in for the Paper API: a player's 36 slots, held slot and armour.
package org.bukkit.inventory;

import org.bukkit.Material;

public class PlayerInventory extends Inventory {
    private int heldItemSlot;
    private ItemStack helmet;
    private ItemStack chestplate;

    public PlayerInventory() {
        super(36, null);
    }

    public int getHeldItemSlot() {
        return heldItemSlot;
    }

    public void setHeldItemSlot(int slot) {
        // No 0 to 8 check; Paper rejects a slot outside the hotbar.
        this.heldItemSlot = slot;
    }

    /** The stored stack itself, or a new air stack when the slot is empty. */
    public ItemStack getItemInMainHand() {
        ItemStack item = getItem(heldItemSlot);
        return item != null ? item : new ItemStack(Material.AIR);
    }

    public void setItemInMainHand(ItemStack item) {
        setItem(heldItemSlot, item);
    }

    public ItemStack getHelmet() {
        return helmet;
    }

    public void setHelmet(ItemStack helmet) {
        this.helmet = helmet;
    }

    public ItemStack getChestplate() {
        return chestplate;
    }

    public void setChestplate(ItemStack chestplate) {
        this.chestplate = chestplate;
    }

    @Override
    public void clear() {
        super.clear();
        helmet = null;
        chestplate = null;
    }
}
