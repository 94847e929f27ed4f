// Stand-in for the Paper API: the base of all events.
package org.bukkit.event;

/**
 * There is no HandlerList here; Paper events must declare getHandlers.
 */
public abstract class Event {
    public enum Result {
        DENY, DEFAULT, ALLOW
    }
}
