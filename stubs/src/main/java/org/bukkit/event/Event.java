// A stand-in for the Paper server: the base of every event.
package org.bukkit.event;

public abstract class Event {
    /** Whether an action an event stands for goes ahead. */
    public enum Result {
        DENY, DEFAULT, ALLOW
    }

    public String getEventName() {
        return getClass().getSimpleName();
    }
}
