// Stand-in for the Paper/Bukkit API, which no registry serves here (see README).
package org.bukkit.command;

public interface CommandExecutor {
    boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}
