// Stand-in for the Paper/Bukkit API, which no registry serves here (see README).
package org.bukkit.command;

public interface CommandSender {
    void sendMessage(String message);

    boolean hasPermission(String permission);
}
