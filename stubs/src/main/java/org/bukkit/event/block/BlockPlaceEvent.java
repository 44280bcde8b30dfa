// Stand-in for the Paper/Bukkit API, which no registry serves here (see README).
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.inventory.ItemStack;

public class BlockPlaceEvent extends Event {
    private final Block placedBlock;
    private final ItemStack itemInHand;
    private final Player player;
    // False where the server forbids building, e.g. near spawn.
    private boolean canBuild = true;

    public BlockPlaceEvent(Block placedBlock, ItemStack itemInHand, Player player) {
        this.placedBlock = placedBlock;
        this.itemInHand = itemInHand;
        this.player = player;
    }

    public Block getBlock() {
        return placedBlock;
    }

    public ItemStack getItemInHand() {
        return itemInHand;
    }

    public Player getPlayer() {
        return player;
    }

    public boolean canBuild() {
        return canBuild;
    }

    public void setBuild(boolean canBuild) {
        this.canBuild = canBuild;
    }
}
