// Host stand-in for the Bukkit API: asks whether a block may be placed.
package org.bukkit.event.block;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.event.Event;

public class BlockCanBuildEvent extends Event {
    private final Block block;
    private final Material material;

    public BlockCanBuildEvent(Block block, Material material) {
        this.block = block;
        this.material = material;
    }

    public Block getBlock() {
        return block;
    }

    public Material getMaterial() {
        return material;
    }
}
