// Stand-in for the Paper API: an item's name, lore, model data, unbreakable flag and persistent data.
package org.bukkit.inventory.meta;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.persistence.PersistentDataContainer;

/**
 * Unlike Paper's ItemMeta, an interface saved through configuration serialization, this class uses
 * Java serialization: custom model data, the unbreakable flag and the data container go through
 * the default fields, and the name and lore go as MiniMessage text.
 */
public class ItemMeta implements Serializable, Cloneable {
    private transient Component displayName;
    private transient List<Component> lore;
    private Integer customModelData;
    private boolean unbreakable;
    private PersistentDataContainer container = new PersistentDataContainer();

    public Component displayName() {
        return displayName;
    }

    public void displayName(Component name) {
        this.displayName = name;
    }

    public List<Component> lore() {
        return lore == null ? null : new ArrayList<>(lore);
    }

    public void lore(List<Component> lines) {
        this.lore = lines == null ? null : new ArrayList<>(lines);
    }

    public boolean hasLore() {
        return lore != null && !lore.isEmpty();
    }

    public void setCustomModelData(Integer data) {
        this.customModelData = data;
    }

    public void setUnbreakable(boolean unbreakable) {
        this.unbreakable = unbreakable;
    }

    public PersistentDataContainer getPersistentDataContainer() {
        return container;
    }

    @Override
    public ItemMeta clone() {
        try {
            ItemMeta copy = (ItemMeta) super.clone();
            copy.lore(lore);
            copy.container = container.copy();
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    // Components are not serializable, so name and lore travel as MiniMessage text.
    private void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
        MiniMessage mm = MiniMessage.miniMessage();
        out.writeObject(displayName == null ? null : mm.serialize(displayName));
        List<String> lines = null;
        if (lore != null) {
            lines = new ArrayList<>();
            for (Component line : lore) {
                lines.add(mm.serialize(line));
            }
        }
        out.writeObject(lines);
    }

    @SuppressWarnings("unchecked")
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        MiniMessage mm = MiniMessage.miniMessage();
        String name = (String) in.readObject();
        displayName = name == null ? null : mm.deserialize(name);
        List<String> lines = (List<String>) in.readObject();
        if (lines != null) {
            lore = new ArrayList<>();
            for (String line : lines) {
                lore.add(mm.deserialize(line));
            }
        }
    }
}
