// Stand-in for the Paper/Bukkit API, which no registry serves here (see README).
package org.bukkit;

import org.bukkit.block.data.BlockData;

public enum Material {
    AIR, BARRIER, BREWING_STAND, CHISELED_STONE_BRICKS, DIAMOND, DIAMOND_BLOCK, EMERALD, ENDER_EYE, ENDER_PEARL,
    GOLD_BLOCK, GOLD_INGOT, GRAY_CONCRETE, GRAY_STAINED_GLASS_PANE, LODESTONE, NAME_TAG, NETHERITE_BLOCK,
    NETHERITE_INGOT, NETHER_STAR, ORANGE_DYE, PAINTING, PAPER, POLISHED_ANDESITE, REPEATER, RESIN_BLOCK,
    SMOOTH_STONE_SLAB, STONE_BRICKS, TRIPWIRE_HOOK;

    public BlockData createBlockData() {
        return new BlockData(this);
    }
}
