// Stand-in for the Paper API: the contents of a plug-in's plugin.yml.
package org.bukkit.plugin;

import java.io.Reader;
import java.util.Collections;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

public class PluginDescriptionFile {
    private final Map<String, Object> data;

    @SuppressWarnings("unchecked")
    public PluginDescriptionFile(Reader reader) {
        this.data = (Map<String, Object>) new Yaml().load(reader);
    }

    public String getName() {
        // A missing key gives the text "null"; Paper refuses such a file.
        return String.valueOf(data.get("name"));
    }

    public String getVersion() {
        return String.valueOf(data.get("version"));
    }

    public String getMain() {
        return String.valueOf(data.get("main"));
    }

    /** Command name to its settings (aliases, description...). */
    @SuppressWarnings("unchecked")
    public Map<String, Map<String, Object>> getCommands() {
        return (Map<String, Map<String, Object>>) data.getOrDefault("commands", Collections.emptyMap());
    }

    /** Permission name to its settings (default, children). */
    @SuppressWarnings("unchecked")
    public Map<String, Map<String, Object>> getPermissions() {
        return (Map<String, Map<String, Object>>) data.getOrDefault("permissions", Collections.emptyMap());
    }
}
