// Stand-in for the Paper API: particle kinds; the stand-in accepts them and draws nothing.
package org.bukkit;

public enum Particle {
    SMOKE, DUST, EXPLOSION, CAMPFIRE_SIGNAL_SMOKE;

    public static class DustOptions {
        /**
         * Unlike Paper, the color and size are not kept.
         */
        public DustOptions(Color color, float size) {
        }
    }
}
