package com.cyrevo.sitezero.config;

import com.cyrevo.sitezero.SiteZero;
import com.cyrevo.sitezero.util.ConfigMerger;

import java.io.File;

import org.bukkit.ChatColor;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Messages from messages.yml, with '&' colour codes turned into '§'.
 */
public class MessageManager {

    private final SiteZero plugin;
    private YamlConfiguration messages;

    public MessageManager(SiteZero plugin) {
        this.plugin = plugin;
    }

    /**
     * Writes the bundled file when absent and merges keys added since, then reads it.
     */
    public void loadMessages() {
        File file = new File(plugin.getDataFolder(), "messages.yml");
        // The bundled copy is written only when the file is absent, so the admin's edits are never
        // overwritten.
        if (!file.exists()) {
            plugin.saveResource("messages.yml", false);
        }
        // The merge comes before the read, so the keys it adds are already in the loaded messages.
        ConfigMerger.mergeDefaults(plugin, "messages.yml");
        messages = YamlConfiguration.loadConfiguration(file);
    }

    /**
     * The prefix followed by the message.
     */
    public String getMessage(String key) {
        // The prefix gets its own colour translation. A missing prefix adds nothing.
        return ChatColor.translateAlternateColorCodes('&', messages.getString("prefix", "")) + getRawMessage(key);
    }

    /**
     * The message alone; a missing key gives a placeholder that names it.
     */
    public String getRawMessage(String key) {
        String message = messages.getString(key);
        if (message == null) {
            return ChatColor.RED + "Missing message: " + key;
        }
        return ChatColor.translateAlternateColorCodes('&', message);
    }
}
