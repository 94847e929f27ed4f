/*
 * Checks Zone's point test and centre on a world of a test server: bounds are whole blocks, both
 * ends count, and only the zone's own world matches.
 */
package com.cyrevo.sitezero.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.World;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Zone bounds and centre, which sites, buy zones, spawn zones and the boundary rest on. */
class ZoneTest {
    @TempDir
    File root;

    @Test
    void containsInclusiveBlockBoundsInTheSameWorldOnly() {
        World world = new Server(root, null).getWorlds().get(0);
        Zone zone = new Zone();
        zone.setPos1(new Location(world, 14.9, 64, 10));
        assertFalse(zone.contains(new Location(world, 14.5, 64, 10)), "incomplete");
        zone.setPos2(new Location(world, 10, 66, 14.2));
        // Corners (14.9, 64, 10) and (10, 66, 14.2) cover blocks x 10 to 14, y 64 to 66 and z 10
        // to 14. A point counts when its floored coordinates fall inside, so 14.99 and 66.5 do,
        // while 15, 9.99 and 67 do not.
        assertTrue(zone.contains(new Location(world, 14.99, 66.5, 14.99)), "the corner blocks count");
        assertTrue(zone.contains(new Location(world, 10, 64, 10)));
        assertFalse(zone.contains(new Location(world, 15, 65, 12)));
        assertFalse(zone.contains(new Location(world, 9.99, 65, 12)));
        assertFalse(zone.contains(new Location(world, 12, 67, 12)));
        assertFalse(zone.contains(new Location(new World("other"), 12, 65, 12)));

        Location center = zone.getCenter();
        // The centre averages the raw corners, not blocks: (14.9 + 10) / 2 = 12.45 and (10 + 14.2)
        // / 2 = 12.1, while Y takes the lower corner.
        assertEquals(12.45, center.getX(), 1e-9);
        assertEquals(64, center.getY(), "the lower Y");
        assertEquals(12.1, center.getZ(), 1e-9);
        assertNotSame(center, zone.getCenter());
    }
}
