// Host stand-in for the Bukkit API: a player's items, the same ones as its equipment.
package org.bukkit.inventory;

public class PlayerInventory extends EntityEquipment {
}
