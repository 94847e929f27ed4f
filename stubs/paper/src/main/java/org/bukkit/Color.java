// Stand-in for the Paper API: an RGB colour.
package org.bukkit;

public final class Color {
    /**
     * No RGB values here, unlike Bukkit.
     */
    public static final Color WHITE = new Color();
    public static final Color BLACK = new Color();

    private Color() {
    }
}
