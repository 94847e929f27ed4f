// Stand-in for the Paper API: marks a class whose @EventHandler methods are registered.
package org.bukkit.event;

public interface Listener {
}
