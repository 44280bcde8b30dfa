// Stand-in for the Paper/Bukkit API, which no registry serves here (see README).
package org.bukkit.inventory;

public interface InventoryHolder {
    Inventory getInventory();
}
