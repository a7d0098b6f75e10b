// Host stand-in for the Bukkit API: a world that holds its own blocks and entities.
package org.bukkit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Entity;

public class World {
    private final String name;
    private final Map<Block, BlockData> blocks = new HashMap<>();
    private final List<Entity> entities = new ArrayList<>();

    public World(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public Block getBlockAt(int x, int y, int z) {
        return new Block(this, x, y, z);
    }

    /** Every block that is not air, for the host's own searches. */
    public List<Block> getSetBlocks() {
        return new ArrayList<>(blocks.keySet());
    }

    public List<Entity> getEntities() {
        return new ArrayList<>(entities);
    }

    /** The host's part of Block.getBlockData: unset blocks are air. */
    public BlockData getBlockData(Block block) {
        return blocks.getOrDefault(block, Material.AIR.createBlockData());
    }

    /** The host's part of Block.setBlockData. */
    public void setBlockData(Block block, BlockData data) {
        if (data.getMaterial() == Material.AIR) {
            blocks.remove(block);
        } else {
            blocks.put(block, data);
        }
    }

    /** The host adds and removes entities as they spawn, travel and break. */
    public void addEntity(Entity entity) {
        entities.add(entity);
    }

    public void removeEntity(Entity entity) {
        entities.remove(entity);
    }
}
