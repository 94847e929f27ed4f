package com.cyrevo.sitezero.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Zone bounds, centre and storage, which sites, buy zones, spawn zones and the boundary rest on. */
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
        assertTrue(zone.contains(new Location(world, 14.99, 66.5, 14.99)), "the corner blocks count");
        assertTrue(zone.contains(new Location(world, 10, 64, 10)));
        assertFalse(zone.contains(new Location(world, 15, 65, 12)));
        assertFalse(zone.contains(new Location(world, 9.99, 65, 12)));
        assertFalse(zone.contains(new Location(world, 12, 67, 12)));
        assertFalse(zone.contains(new Location(new World("other"), 12, 65, 12)));

        Location center = zone.getCenter();
        assertEquals(12.45, center.getX(), 1e-9);
        assertEquals(64, center.getY(), "the lower Y");
        assertEquals(12.1, center.getZ(), 1e-9);
        assertNotSame(center, zone.getCenter());
    }

    @Test
    void savedCornersLoadBackAndACornerInAnUnloadedWorldIsNull() {
        Server server = new Server(root, null);
        World mars = server.createWorld("mars");
        Zone zone = new Zone();
        zone.setPos1(new Location(server.getWorld("world"), 1, 64, 2));
        zone.setPos2(new Location(mars, 3, 65, 4));
        YamlConfiguration yaml = new YamlConfiguration();
        zone.save(yaml.createSection("zone"));

        Zone loaded = new Zone();
        loaded.load(yaml.getConfigurationSection("zone"));
        assertEquals(3.0, loaded.getPos2().getX());
        assertEquals("mars", loaded.getPos2().getWorld().getName());

        new Server(root, null);
        loaded.load(yaml.getConfigurationSection("zone"));
        assertEquals(2.0, loaded.getPos1().getZ());
        assertNull(loaded.getPos2());
        assertFalse(loaded.isComplete());
    }
}
