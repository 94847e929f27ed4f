// Stand-in for the Paper API: particle kinds; the stand-in accepts them and draws nothing.
package org.bukkit;

public enum Particle {
    SMOKE, DUST, EXPLOSION, CAMPFIRE_SIGNAL_SMOKE;

    public static class DustOptions {
        private final Color color;
        private final float size;

        public DustOptions(Color color, float size) {
            this.color = color;
            this.size = size;
        }

        public Color getColor() {
            return color;
        }

        public float getSize() {
            return size;
        }
    }
}
