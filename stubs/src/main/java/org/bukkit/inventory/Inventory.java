// Stand-in for the Paper/Bukkit API, which no registry serves here (see README).
// A stack whose amount fell to 0 is an empty slot.
package org.bukkit.inventory;

import java.util.HashMap;

public class Inventory {
    private final ItemStack[] items;
    private final String title;

    public Inventory(int size, String title) {
        this.items = new ItemStack[size];
        this.title = title;
    }

    String getTitle() {
        return title;
    }

    public int getSize() {
        return items.length;
    }

    public ItemStack getItem(int index) {
        ItemStack item = items[index];
        return item == null || item.getAmount() <= 0 ? null : item;
    }

    public void setItem(int index, ItemStack item) {
        items[index] = item;
    }

    public ItemStack[] getContents() {
        ItemStack[] contents = new ItemStack[items.length];
        for (int i = 0; i < items.length; i++) contents[i] = getItem(i);
        return contents;
    }

    // Each item goes to the first empty slot; what finds none is handed back by its argument index.
    public HashMap<Integer, ItemStack> addItem(ItemStack... add) {
        HashMap<Integer, ItemStack> leftOver = new HashMap<>();
        for (int i = 0; i < add.length; i++) {
            int free = 0;
            while (free < items.length && getItem(free) != null) free++;
            if (free < items.length) items[free] = add[i];
            else leftOver.put(i, add[i]);
        }
        return leftOver;
    }
}
