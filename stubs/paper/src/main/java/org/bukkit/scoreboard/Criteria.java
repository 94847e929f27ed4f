// Stand-in for the Paper API: what drives an objective's scores (only plug-in set scores here).
package org.bukkit.scoreboard;

public final class Criteria {
    public static final Criteria DUMMY = new Criteria();

    private Criteria() {
    }
}
