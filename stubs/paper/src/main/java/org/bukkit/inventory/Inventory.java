// Stand-in for the Paper API: a fixed number of item slots, with an optional title.
package org.bukkit.inventory;

import java.util.Arrays;
import java.util.HashMap;

import net.kyori.adventure.text.Component;

public class Inventory {
    private final ItemStack[] items;
    private final Component title;

    public Inventory(int size, Component title) {
        this.items = new ItemStack[size];
        this.title = title;
    }

    public Component getTitle() {
        return title;
    }

    public int getSize() {
        return items.length;
    }

    public ItemStack getItem(int slot) {
        return items[slot];
    }

    public void setItem(int slot, ItemStack item) {
        items[slot] = item;
    }

    public ItemStack[] getContents() {
        return items.clone();
    }

    public void setContents(ItemStack[] contents) {
        Arrays.fill(items, null);
        System.arraycopy(contents, 0, items, 0, Math.min(contents.length, items.length));
    }

    public void clear() {
        Arrays.fill(items, null);
    }

    /** Puts each stack in the first empty slot; what does not fit comes back by argument index. */
    public HashMap<Integer, ItemStack> addItem(ItemStack... stacks) {
        HashMap<Integer, ItemStack> leftover = new HashMap<>();
        for (int i = 0; i < stacks.length; i++) {
            // Unlike Paper, which first tops up matching partial stacks, this only uses empty
            // slots.
            int free = Arrays.asList(items).indexOf(null);
            if (free < 0) {
                leftover.put(i, stacks[i]);
            } else {
                items[free] = stacks[i];
            }
        }
        return leftover;
    }
}
