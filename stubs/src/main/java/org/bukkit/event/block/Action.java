// Stand-in for the Paper/Bukkit API, which no registry serves here (see README).
package org.bukkit.event.block;

public enum Action {
    RIGHT_CLICK_BLOCK, RIGHT_CLICK_AIR
}
