// Stand-in for the Paper API: one block of a world.
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;

/**
 * Gives only stone or air by height, not placed blocks as Bukkit does.
 */
public class Block {
    private final World world;
    private final int x;
    private final int y;
    private final int z;

    public Block(World world, int x, int y, int z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public Material getType() {
        return world.isSolidAt(x, y, z) ? Material.STONE : Material.AIR;
    }

    public boolean isPassable() {
        return !getType().isSolid();
    }

    public Location getLocation() {
        return new Location(world, x, y, z);
    }
}
