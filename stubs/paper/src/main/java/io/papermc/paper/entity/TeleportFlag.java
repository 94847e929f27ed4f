// Stand-in for the Paper API: flags that keep parts of an entity's motion through a teleport.
package io.papermc.paper.entity;

public class TeleportFlag {
    public static final class Relative extends TeleportFlag {
        public static final Relative VELOCITY_X = new Relative();
        public static final Relative VELOCITY_Y = new Relative();
        public static final Relative VELOCITY_Z = new Relative();

        private Relative() {
        }
    }
}
