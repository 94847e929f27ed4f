/*
 * Keeps every arena in memory in a map keyed by its lower-cased id, filled from the .yml files of
 * the arenas folder and written back one file per arena. loadArenas replaces the whole map, while
 * saveArena, createArena and deleteArena keep the map and the files in step.
 * reloadIncompleteArenas rereads arenas whose worlds were missing, and WorldListener calls it on
 * each world load. An arena's file path comes from its id, not from the name of the file it was
 * read from.
 */
package com.cyrevo.sitezero.arena;

import com.cyrevo.sitezero.SiteZero;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Keeps the arenas, one YAML file each in the data folder's arenas/ directory, looked up ignoring
 * case.
 */
public class ArenaManager {
    private final SiteZero plugin;
    /**
     * Linked, so iteration and getArenaNames follow load order and then creation order.
     */
    private final Map<String, Arena> arenas = new LinkedHashMap<>();

    public ArenaManager(SiteZero plugin) {
        this.plugin = plugin;
    }

    private File getArenaFolder() {
        return new File(plugin.getDataFolder(), "arenas");
    }

    private File getArenaFile(Arena arena) {
        return new File(getArenaFolder(), arena.getId() + ".yml");
    }

    /**
     * Replaces the arenas in memory with those in the files.
     */
    public void loadArenas() {
        arenas.clear();
        File[] files = getArenaFolder().listFiles((dir, name) -> name.endsWith(".yml"));
        // listFiles gives null when the folder is absent or cannot be read; the map then stays
        // empty.
        if (files == null) {
            return;
        }
        // Sorted by path, so when two files give ids that differ only in case, the later one in
        // that order takes the key.
        Arrays.sort(files);
        for (File file : files) {
            Arena arena = readArena(file);
            arenas.put(arena.getId().toLowerCase(), arena);
        }
        plugin.getLogger().info("Loaded " + arenas.size() + " arena(s)");
    }

    private Arena readArena(File file) {
        YamlConfiguration config = YamlConfiguration.loadConfiguration(file);
        String fileId = file.getName().substring(0, file.getName().length() - ".yml".length());
        // An id key in the YAML overrides the file name; a file dust.yml without one gives the id
        // dust.
        Arena arena = new Arena(config.getString("id", fileId));
        arena.load(config);
        return arena;
    }

    /**
     * Reads again every arena that loaded incompletely and that no match uses, so one whose world
     * loaded later becomes usable.
     */
    public void reloadIncompleteArenas() {
        // Loops over a copy because the loop puts into the map.
        for (Arena arena : new ArrayList<>(arenas.values())) {
            // Arenas a match is using are left as they are; the next world load checks them again.
            if (arena.isLoadedIncomplete() && plugin.getMatchManager().getMatch(arena) == null) {
                Arena reloaded = readArena(getArenaFile(arena));
                // The new object replaces the old one under the key, so callers holding the old
                // reference must look the arena up again.
                arenas.put(reloaded.getId().toLowerCase(), reloaded);
                if (!reloaded.isLoadedIncomplete()) {
                    plugin.getLogger().info("Arena '" + reloaded.getId() + "' is complete now that its world is loaded");
                }
            }
        }
    }

    public void saveArenas() {
        for (Arena arena : arenas.values()) {
            saveArena(arena);
        }
    }

    /**
     * An arena that loaded incompletely is not written back, so the settings for its missing
     * world stay in the file.
     */
    public void saveArena(Arena arena) {
        if (arena.isLoadedIncomplete()) {
            return;
        }
        YamlConfiguration config = new YamlConfiguration();
        arena.save(config);
        try {
            config.save(getArenaFile(arena));
        } catch (IOException e) {
            plugin.getLogger().severe("Could not save arena '" + arena.getId() + "': " + e.getMessage());
        }
    }

    /**
     * Null when an arena of that name exists.
     */
    public Arena createArena(String id) {
        // Lookup ignores case: with dust present, creating DUST returns null.
        if (arenas.containsKey(id.toLowerCase())) {
            return null;
        }
        Arena arena = new Arena(id);
        arenas.put(id.toLowerCase(), arena);
        // Written at once, so the arena survives a restart even if it is never edited.
        saveArena(arena);
        return arena;
    }

    public boolean deleteArena(String id) {
        // The file is found from the removed arena's own id, whatever case the caller typed.
        Arena arena = arenas.remove(id.toLowerCase());
        if (arena == null) {
            return false;
        }
        File file = getArenaFile(arena);
        if (file.exists() && !file.delete()) {
            plugin.getLogger().warning("Could not delete " + file);
        }
        return true;
    }

    public Arena getArena(String id) {
        return arenas.get(id.toLowerCase());
    }

    public Collection<Arena> getArenas() {
        // A live view of the map, not a copy.
        return arenas.values();
    }

    public List<String> getArenaNames() {
        List<String> names = new ArrayList<>();
        for (Arena arena : arenas.values()) {
            names.add(arena.getId());
        }
        return names;
    }
}
