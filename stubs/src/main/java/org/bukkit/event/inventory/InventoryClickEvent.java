// Stand-in for the Paper/Bukkit API, which no registry serves here (see README).
package org.bukkit.event.inventory;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public class InventoryClickEvent extends Event {
    private final InventoryView view;
    private final int rawSlot;
    private final Inventory clickedInventory;
    private final int slot;

    // Raw slots below the top inventory's size are in it; the rest are the player's 27 storage
    // slots (9-35) and then the hotbar (0-8). A negative raw slot is a click outside.
    public InventoryClickEvent(InventoryView view, int rawSlot) {
        this.view = view;
        this.rawSlot = rawSlot;
        int topSize = view.getTopInventory().getSize();
        if (rawSlot < 0) {
            clickedInventory = null;
            slot = rawSlot;
        } else if (rawSlot < topSize) {
            clickedInventory = view.getTopInventory();
            slot = rawSlot;
        } else {
            clickedInventory = view.getBottomInventory();
            slot = rawSlot - topSize < 27 ? rawSlot - topSize + 9 : rawSlot - topSize - 27;
        }
    }

    public InventoryView getView() {
        return view;
    }

    public int getRawSlot() {
        return rawSlot;
    }

    public Inventory getClickedInventory() {
        return clickedInventory;
    }

    public ItemStack getCurrentItem() {
        return clickedInventory == null ? null : clickedInventory.getItem(slot);
    }

    public Player getWhoClicked() {
        return view.getPlayer();
    }
}
