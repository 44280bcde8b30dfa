// Stand-in for the Paper/Bukkit API, which no registry serves here (see README).
package org.bukkit;

public enum Sound {
    ENTITY_ENDERMAN_TELEPORT
}
