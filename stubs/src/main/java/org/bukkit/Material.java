// Host stand-in for the Bukkit API: block and item types.
package org.bukkit;

import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.Orientable;

public enum Material {
    AIR,
    STONE,
    DIRT,
    OBSIDIAN,
    LODESTONE,
    NETHER_PORTAL,
    END_PORTAL,
    END_GATEWAY,
    COMPASS;

    /** The block's default state; a nether portal block carries an axis, X unless set. */
    public BlockData createBlockData() {
        return this == NETHER_PORTAL ? new Orientable(this, Axis.X) : new BlockData(this);
    }
}
