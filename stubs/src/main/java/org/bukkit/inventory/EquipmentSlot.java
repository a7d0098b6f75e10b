// Host stand-in for the Bukkit API: the slots an entity holds items in.
package org.bukkit.inventory;

public enum EquipmentSlot {
    HAND,
    OFF_HAND
}
