// Stand-in for the Paper/Bukkit API, which no registry serves here (see README).
package org.bukkit;

public interface OfflinePlayer {
    // null for a player this server has never seen
    String getName();
}
