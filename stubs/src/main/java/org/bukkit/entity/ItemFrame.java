// Host stand-in for the Bukkit API: an item frame that hangs in a block, facing away from the block it is attached to.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.BlockFace;
import org.bukkit.inventory.ItemStack;

public class ItemFrame extends Entity {
    private final BlockFace facing;
    private ItemStack item = new ItemStack(Material.AIR);
    private boolean visible = true;

    public ItemFrame(int id, EntityType type, Location location, BlockFace facing) {
        super(id, type, location);
        this.facing = facing;
    }

    public BlockFace getAttachedFace() {
        return facing.getOppositeFace();
    }

    public ItemStack getItem() {
        // Returns the stored stack itself; Bukkit returns a copy.
        return item;
    }

    public void setItem(ItemStack item) {
        this.item = item;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }
}
