// Stand-in for the Paper API, written for this project.
package org.bukkit.event;

/** Each concrete event class keeps its own HandlerList, returned here and by a static getHandlerList(). */
public abstract class Event {
    public abstract HandlerList getHandlers();

    public String getEventName() { return getClass().getSimpleName(); }
}
