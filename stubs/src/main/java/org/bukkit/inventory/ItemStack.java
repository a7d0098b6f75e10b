// Host stand-in for the Bukkit API: an item; a compass carries compass meta.
package org.bukkit.inventory;

import org.bukkit.Material;
import org.bukkit.inventory.meta.CompassMeta;
import org.bukkit.inventory.meta.ItemMeta;

public class ItemStack {
    private final Material type;
    private final ItemMeta meta;

    public ItemStack(Material type) {
        this.type = type;
        this.meta = type == Material.COMPASS ? new CompassMeta() : new ItemMeta();
    }

    public Material getType() {
        return type;
    }

    public ItemMeta getItemMeta() {
        // Changes to this meta apply at once; Bukkit returns a copy.
        return meta;
    }

    @Override
    public String toString() {
        return type + meta.toString();
    }
}
