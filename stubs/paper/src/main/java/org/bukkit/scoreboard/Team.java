// Stand-in for the Paper API: a scoreboard team of entry names, with a colour and options.
package org.bukkit.scoreboard;

import java.util.EnumMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.kyori.adventure.text.format.NamedTextColor;

public class Team {
    public enum Option {
        NAME_TAG_VISIBILITY, COLLISION_RULE
    }

    public enum OptionStatus {
        ALWAYS, NEVER, FOR_OTHER_TEAMS, FOR_OWN_TEAM
    }

    private final String name;
    private final Set<String> entries = new HashSet<>();
    private final Map<Option, OptionStatus> options = new EnumMap<>(Option.class);
    private NamedTextColor color;

    Team(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void color(NamedTextColor color) {
        this.color = color;
    }

    public NamedTextColor color() {
        return color;
    }

    public void setOption(Option option, OptionStatus status) {
        options.put(option, status);
    }

    public boolean hasEntry(String entry) {
        return entries.contains(entry);
    }

    public void addEntry(String entry) {
        entries.add(entry);
    }

    public boolean removeEntry(String entry) {
        return entries.remove(entry);
    }
}
