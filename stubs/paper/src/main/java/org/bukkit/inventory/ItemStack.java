// Stand-in for the Paper API: a stack of items with optional meta; serializable for the object streams.
package org.bukkit.inventory;

import java.io.Serializable;

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;

public class ItemStack implements Serializable, Cloneable {
    private Material type;
    private int amount;
    private ItemMeta meta;

    public ItemStack(Material type) {
        this(type, 1);
    }

    public ItemStack(Material type, int amount) {
        this.type = type;
        this.amount = amount;
    }

    public Material getType() {
        return type;
    }

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    public boolean hasItemMeta() {
        // Any set meta counts, even an empty one; Paper reports empty meta as none.
        return meta != null;
    }

    /** A copy of the meta (a new one when none is set); null for air. */
    public ItemMeta getItemMeta() {
        if (type == Material.AIR) {
            return null;
        }
        return meta != null ? meta.clone() : new ItemMeta();
    }

    public boolean setItemMeta(ItemMeta meta) {
        this.meta = meta != null ? meta.clone() : null;
        return true;
    }

    @Override
    public ItemStack clone() {
        ItemStack copy = new ItemStack(type, amount);
        copy.meta = meta != null ? meta.clone() : null;
        return copy;
    }

    @Override
    public String toString() {
        String name = meta != null && meta.displayName() != null
                ? " \"" + PlainTextComponentSerializer.plainText().serialize(meta.displayName()) + "\"" : "";
        return type + " x" + amount + name;
    }
}
