// Stand-in for the Paper API: a named set of entry scores, shown in a display slot.
package org.bukkit.scoreboard;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.kyori.adventure.text.Component;

public class Objective {
    private final Component displayName;
    private final Map<String, Integer> scores = new LinkedHashMap<>();
    private DisplaySlot displaySlot;

    Objective(Component displayName) {
        this.displayName = displayName;
    }

    public Component displayName() {
        return displayName;
    }

    public DisplaySlot getDisplaySlot() {
        return displaySlot;
    }

    public void setDisplaySlot(DisplaySlot slot) {
        this.displaySlot = slot;
    }

    public Score getScore(String entry) {
        return new Score(this, entry);
    }

    Map<String, Integer> scores() {
        return scores;
    }

    /** Stand-in: the entries from the highest score down. */
    public List<String> getEntriesByScore() {
        List<String> entries = new ArrayList<>(scores.keySet());
        entries.sort((a, b) -> Integer.compare(scores.get(b), scores.get(a)));
        return entries;
    }
}
