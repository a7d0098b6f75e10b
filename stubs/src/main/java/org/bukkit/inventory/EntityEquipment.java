// Host stand-in for the Bukkit API: the items an entity holds; an empty hand holds AIR.
package org.bukkit.inventory;

import java.util.EnumMap;
import java.util.Map;

import org.bukkit.Material;

public class EntityEquipment {
    private final Map<EquipmentSlot, ItemStack> items = new EnumMap<>(EquipmentSlot.class);

    public ItemStack getItem(EquipmentSlot slot) {
        return items.getOrDefault(slot, new ItemStack(Material.AIR));
    }

    public void setItem(EquipmentSlot slot, ItemStack item) {
        // A null item reads back as null; Bukkit gives AIR.
        items.put(slot, item);
    }

    public ItemStack getItemInMainHand() {
        return getItem(EquipmentSlot.HAND);
    }

    public ItemStack getItemInOffHand() {
        return getItem(EquipmentSlot.OFF_HAND);
    }
}
