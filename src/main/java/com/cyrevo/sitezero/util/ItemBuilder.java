/*
 * Builds one ItemStack by chaining setters that each change a held ItemMeta and return the
 * builder; build applies that meta to the item and returns it.
 */
package com.cyrevo.sitezero.util;

import java.util.Arrays;

import net.kyori.adventure.text.Component;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;

/**
 * Fluent builder of an ItemStack; the meta is written back to the item in build().
 */
public class ItemBuilder {
    private final ItemStack item;
    private final ItemMeta meta;

    public ItemBuilder(Material material) {
        this.item = new ItemStack(material);
        // getItemMeta hands back a copy, so setters change only this copy until build writes it.
        this.meta = item.getItemMeta();
    }

    public ItemBuilder setName(Component name) {
        meta.displayName(name);
        return this;
    }

    public ItemBuilder setLore(Component... lines) {
        // Replaces any lore set earlier instead of adding to it.
        meta.lore(Arrays.asList(lines));
        return this;
    }

    public <P, C> ItemBuilder setPersistentData(NamespacedKey key, PersistentDataType<P, C> type, C value) {
        meta.getPersistentDataContainer().set(key, type, value);
        return this;
    }

    public ItemBuilder setCustomModelData(int data) {
        meta.setCustomModelData(data);
        return this;
    }

    public ItemBuilder setUnbreakable(boolean unbreakable) {
        meta.setUnbreakable(unbreakable);
        return this;
    }

    public ItemStack build() {
        // Each build returns the same ItemStack; setters called afterwards reach it only through
        // another build.
        item.setItemMeta(meta);
        return item;
    }
}
