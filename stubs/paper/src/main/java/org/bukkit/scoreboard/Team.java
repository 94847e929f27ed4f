// Stand-in for the Paper API: a scoreboard team of entry names (colour and options are accepted, not shown).
package org.bukkit.scoreboard;

import java.util.HashSet;
import java.util.Set;

import net.kyori.adventure.text.format.NamedTextColor;

public class Team {
    public enum Option {
        NAME_TAG_VISIBILITY, COLLISION_RULE
    }

    public enum OptionStatus {
        ALWAYS, NEVER, FOR_OTHER_TEAMS, FOR_OWN_TEAM
    }

    private final Set<String> entries = new HashSet<>();

    public void color(NamedTextColor color) {
    }

    public void setOption(Option option, OptionStatus status) {
    }

    public boolean hasEntry(String entry) {
        return entries.contains(entry);
    }

    public void addEntry(String entry) {
        // Unlike Paper, leaves the entry in any former team.
        entries.add(entry);
    }

    public boolean removeEntry(String entry) {
        return entries.remove(entry);
    }
}
