// Host stand-in for the Bukkit API: something that happens, which listeners may cancel.
package org.bukkit.event;

public abstract class Event {
    /**
     * Every event can be cancelled here; in Bukkit only Cancellable ones can.
     */
    private boolean cancelled;

    public boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(boolean cancel) {
        cancelled = cancel;
    }
}
