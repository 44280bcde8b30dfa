// Stand-in for the Paper/Bukkit API, which no registry serves here (see README).
package org.bukkit.event;

// Handlers run in this order.
public enum EventPriority {
    LOWEST, LOW, NORMAL, HIGH, HIGHEST, MONITOR
}
