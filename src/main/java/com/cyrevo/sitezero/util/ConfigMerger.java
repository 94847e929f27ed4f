package com.cyrevo.sitezero.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Brings keys added to a bundled file into the admin's copy in the data folder.
 */
public final class ConfigMerger {

    private ConfigMerger() {}

    /**
     * Adds every key of the bundled resource that the file lacks, keeping the admin's values;
     * the file is written only when something was added.
     */
    public static void mergeDefaults(JavaPlugin plugin, String resourceName) {
        File file = new File(plugin.getDataFolder(), resourceName);
        // With no file there is nothing to merge into. Callers write the bundled copy first.
        if (!file.exists()) {
            return;
        }

        YamlConfiguration defaults;
        try (InputStream in = plugin.getResource(resourceName)) {
            // A resource name not in the jar means nothing is merged.
            if (in == null) {
                return;
            }
            defaults = YamlConfiguration.loadConfiguration(new InputStreamReader(in, StandardCharsets.UTF_8));
        } catch (IOException e) {
            plugin.getLogger().warning("Could not read bundled " + resourceName + ": " + e.getMessage());
            return;
        }

        YamlConfiguration current = YamlConfiguration.loadConfiguration(file);
        if (current.getKeys(false).isEmpty() && file.length() > 0) {
            // A file that does not load is the admin's to fix; saving over it would lose their edits.
            return;
        }
        boolean added = false;
        // getKeys(true) gives full dotted paths, for example "a" and "a.b".
        for (String key : defaults.getKeys(true)) {
            // Sections are walked through to their values, so a missing section arrives with its keys.
            if (defaults.getConfigurationSection(key) == null && !current.contains(key)) {
                // set creates any parent sections that are missing along the path.
                current.set(key, defaults.get(key));
                added = true;
            }
        }

        // An unchanged file is never rewritten.
        if (added) {
            try {
                current.save(file);
                plugin.getLogger().info("Added new default keys to " + resourceName);
            } catch (IOException e) {
                plugin.getLogger().warning("Could not save " + resourceName + ": " + e.getMessage());
            }
        }
    }
}
