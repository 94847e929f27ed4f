// Stand-in for the Paper API: a display entity that shows an item.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.Transformation;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public class ItemDisplay extends Entity {
    public enum ItemDisplayTransform {
        NONE, GROUND, FIXED, HEAD, GUI
    }

    private Transformation transformation =
            new Transformation(new Vector3f(), new Quaternionf(), new Vector3f(1, 1, 1), new Quaternionf());

    public ItemDisplay(Location location) {
        super(location);
    }

    /**
     * The item is discarded here, unlike Paper, where the display shows the given item.
     */
    public void setItemStack(ItemStack itemStack) {
    }

    public void setItemDisplayTransform(ItemDisplayTransform transform) {
    }

    public Transformation getTransformation() {
        return transformation;
    }

    public void setTransformation(Transformation transformation) {
        this.transformation = transformation;
    }
}
