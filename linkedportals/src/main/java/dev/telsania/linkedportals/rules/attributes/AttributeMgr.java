package dev.telsania.linkedportals.rules.attributes;

import java.util.Map;
import java.util.function.Supplier;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;

/**
 * Answers attribute queries from a map of lazily read values: "player", "from" and "to".
 */
public class AttributeMgr implements IAttributeMgr
{
   /**
    * Attribute values by name.
    */
   private final Map<String, Supplier<Object>> attributes;

   /**
    * Constructs the mgr.
    *
    * @param attributes attribute values by name.
    */
   public AttributeMgr(final Map<String, Supplier<Object>> attributes)
   {
      // The map is kept as given.
      this.attributes = attributes;
   }

   /**
    * Answers "from.world.name" and "to.world.name" with the name of that location's world.
    *
    * @param attributeName attribute name.
    * @return the world name, or null when the attribute, its location or its world is missing.
    */
   @Override
   public String getString(final String attributeName)
   {
      final String suffix = ".world.name";
      // Any other name, "player" included, gets null.
      if (!attributeName.endsWith(suffix))
      {
         return null;
      }

      // For example, "from.world.name" (15 chars) minus the 11-char suffix gives "from".
      final Object location = get(attributeName.substring(0, attributeName.length() - suffix.length()));
      // instanceof is also false for null, so a missing attribute or a null value gives null.
      if (!(location instanceof Location))
      {
         return null;
      }

      final World world = ((Location) location).getWorld();
      // A location without a world gives null rather than a name.
      return world == null ? null : world.getName();
   }

   /**
    * Checks the "player" attribute's permission.
    *
    * @param permissionName permission node to check.
    * @return true if the player holds it; false when there is no player.
    */
   @Override
   public boolean hasPermission(final String permissionName)
   {
      final Object player = get("player");
      // instanceof is false for null, so a missing player denies every permission.
      return player instanceof Player && ((Player) player).hasPermission(permissionName);
   }

   /**
    * Reads an attribute.
    *
    * @param name attribute name.
    * @return its value, or null when it is missing.
    */
   private Object get(final String name)
   {
      final Supplier<Object> supplier = this.attributes.get(name);
      // The supplier runs on every query and its value is not cached.
      return supplier == null ? null : supplier.get();
   }
}
