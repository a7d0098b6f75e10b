// Host stand-in for the Bukkit API: a block position in a world; its state lives in the world.
package org.bukkit.block;

import java.util.Objects;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;
import org.bukkit.util.BoundingBox;

public class Block {
    private final World world;
    private final int x;
    private final int y;
    private final int z;

    public Block(World world, int x, int y, int z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public World getWorld() {
        return world;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getZ() {
        return z;
    }

    public Location getLocation() {
        return new Location(world, x, y, z);
    }

    public Material getType() {
        return getBlockData().getMaterial();
    }

    public void setType(Material type) {
        setBlockData(type.createBlockData());
    }

    public BlockData getBlockData() {
        return world.getBlockData(this);
    }

    public void setBlockData(BlockData data) {
        world.setBlockData(this, data);
    }

    public Block getRelative(int modX, int modY, int modZ) {
        return world.getBlockAt(x + modX, y + modY, z + modZ);
    }

    public Block getRelative(BlockFace face) {
        return getRelative(face.getModX(), face.getModY(), face.getModZ());
    }

    /** The whole cube of the block. */
    public BoundingBox getBoundingBox() {
        // This is always the full unit cube, whatever the block's type, unlike Bukkit, which gives
        // the block's own shape and an empty box for blocks without one, such as air.
        return new BoundingBox(x, y, z, x + 1, y + 1, z + 1);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Block && ((Block) other).world == world
                && ((Block) other).x == x && ((Block) other).y == y && ((Block) other).z == z;
    }

    @Override
    public int hashCode() {
        return Objects.hash(world.getName(), x, y, z);
    }

    @Override
    public String toString() {
        return String.format("%s at %d %d %d in %s", getType(), x, y, z, world.getName());
    }
}
