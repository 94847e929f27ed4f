/*
 * Runs the arena commands on a started test server and checks, across restarts, what reaches the
 * arena files and the ArenaManager. One test sets up, reads back and deletes arenas. One checks
 * the checklist lines, and one counts the hologram armour stands through show, match start, stop
 * and shutdown. The last moves an arena into a world that loads only after start. Each test starts
 * a fresh server and joins a player named admin.
 */
package com.cyrevo.sitezero;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyrevo.sitezero.arena.Arena;
import com.cyrevo.sitezero.util.HologramManager;

import java.nio.file.Files;
import java.util.List;

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.entity.ArmorStand;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Jobs 4, 5, 6 and 20: arena setup kept in files, the checklist, holograms, late worlds. */
class ArenaTest extends ServerTest {

    @BeforeEach
    void start() {
        server = new ServerHarness(root).start();
        server.join("admin", true);
    }

    @Test
    void setupIsKeptInFilesReadBackAndDeleted() {
        // The second command fails because dust has no setup, and the third because arena names
        // ignore case.
        server.run("admin /sz createarena dust", "admin /sz enablearena dust", "admin /sz createarena DUST");
        assertTrue(server.got("admin", "Arena is not fully configured!"));
        assertTrue(server.got("admin", "Arena already exists!"));
        server.setupArena("mirage");
        // Overwrites parts of mirage's setup: the attacker buy zone spans X -5 to 5 and Z -25 to
        // -15, and the defender spawn zone gets corners at X 3 and 7.
        server.run("admin tp -5 64 -25", "admin /sz setbuyzone mirage attackers pos1", "admin tp 5 64 -15",
                "admin /sz setbuyzone mirage attackers pos2", "admin tp 3 64 3 90 0",
                "admin /sz setspawn mirage defenders pos1", "admin tp 7 64 9 45 0",
                "admin /sz setspawn mirage defenders pos2", "admin /sz disablearena dust");
        // A restart reloads everything from the arena files, so the checks below test what was
        // saved.
        server.restart();

        // Upper case on purpose, because lookup ignores case.
        Arena mirage = server.plugin().getArenaManager().getArena("MIRAGE");
        assertTrue(mirage.isReady() && mirage.isEnabled());
        // The centre X is (3 + 7) / 2 = 5.0, from the two corners set above.
        assertEquals(5.0, mirage.getDefenderSpawnZone().getCenter().getX());
        assertTrue(mirage.getAttackerBuyZone().contains(mirage.getAttackerSpawn()));
        assertTrue(mirage.getBombSites().get("B").isInSite(mirage.getBombSites().get("B").getPlantLocation()));
        assertTrue(mirage.getArenaBoundary().isComplete());
        assertFalse(server.plugin().getArenaManager().getArena("dust").isEnabled());

        server.join("admin", true);
        // Deletes a real arena and one that does not exist, then calls setspawn without its
        // position argument.
        server.run("admin /sz deletearena dust", "admin /sz deletearena nope", "admin /sz setspawn mirage");
        assertFalse(server.dataFile("arenas/dust.yml").exists());
        assertNull(server.plugin().getArenaManager().getArena("dust"));
        assertTrue(server.got("admin", "Arena 'nope' does not exist."));
        assertTrue(server.got("admin", "Usage: /sitezero setspawn <arena>"));
    }

    @Test
    void checklistListsWhatIsSetAndWhatIsMissing() {
        // Only the lobby and one corner of site A are set, so the checklist mixes ticks and
        // crosses.
        server.run("admin /sz createarena dust", "admin /sz setlobby dust", "admin tp 10 64 10",
                "admin /sz setsite dust A pos1", "admin /sz checklist dust");
        List<String> lines = server.messages("admin");
        assertTrue(lines.contains("  ✓ Lobby spawn set"));
        assertTrue(lines.contains("  ✗ Attacker spawn missing"));
        assertTrue(lines.contains("  ✗ Bombsite A zone incomplete (set pos1 and pos2)"));
        assertTrue(lines.contains("  ✗ Bombsite B not configured"));
        assertTrue(lines.contains("⚠ Arena is not fully configured yet."));
        server.setupArena("dust");
        server.run("admin /sz checklist dust");
        assertTrue(server.got("admin", "✓ Arena is fully configured and ready to use!"));
        assertTrue(server.messages("admin").contains("  ✓ Arena enabled"));
    }

    @Test
    void hologramsLabelBothSitesAndGoAtStopAndDisable() {
        server.setupArena("dust");
        server.run("admin /sz showholograms dust");
        List<String> names = stands().stream()
                .map(s -> PlainTextComponentSerializer.plainText().serialize(s.customName())).toList();
        // Each show places ten stands; these counts change if labels are added or removed.
        assertEquals(10, names.size());
        assertTrue(names.contains("BOMBSITE A") && names.contains("BOMBSITE B"));
        assertEquals(4, names.stream().filter("A"::equals).count());

        server.startMatch("dust", "alice/bob");
        assertEquals(10, stands().size(), "a started match shows them again");
        server.run("sz stop dust");
        assertEquals(0, stands().size());
        server.run("admin /sz showholograms dust");
        // Shutting the server down removes stands that a command showed outside any match.
        server.stop();
        assertEquals(0, stands().size());
    }

    private List<ArmorStand> stands() {
        // Only stands with the hologram tag count, so other armour stands in the world do not.
        return server.server.getWorld("world").getEntitiesByClass(ArmorStand.class).stream()
                .filter(s -> s.getScoreboardTags().contains(HologramManager.HOLOGRAM_TAG)).toList();
    }

    @Test
    void arenaInAWorldLoadedLaterBecomesUsable() throws Exception {
        server.setupArena("dust");
        // Every world key becomes mars, a world not loaded at restart, so the corners come back
        // null and the arena loads incomplete.
        String text = Files.readString(server.dataFile("arenas/dust.yml").toPath()).replace("world: world", "world: mars");
        Files.writeString(server.dataFile("arenas/mars.yml").toPath(), text.replace("id: dust", "id: mars"));
        server.restart();
        Arena mars = server.plugin().getArenaManager().getArena("mars");
        assertTrue(mars.isLoadedIncomplete() && !mars.isReady());
        // saveArena skips incomplete arenas, so the file must still match exactly what the test
        // wrote.
        server.plugin().getArenaManager().saveArenas();
        assertEquals(text.replace("id: dust", "id: mars"), Files.readString(server.dataFile("arenas/mars.yml").toPath()),
                "an incomplete arena is not written back");

        // Loading mars fires the world-load event, whose listener rereads the incomplete arena
        // from its file.
        server.run("world mars");
        // Fetched again because the reread arena is a new object stored under the same key.
        mars = server.plugin().getArenaManager().getArena("mars");
        assertTrue(mars.isReady() && mars.isEnabled());
        assertEquals("mars", mars.getLobbySpawn().getWorld().getName());
    }
}
