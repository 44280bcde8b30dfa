// Stand-in for the Paper/Bukkit API, which no registry serves here (see README).
// Every event here carries the cancelled flag (Cancellable on a real server).
package org.bukkit.event;

public abstract class Event {
    private boolean cancelled;

    public boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(boolean cancel) {
        cancelled = cancel;
    }
}
