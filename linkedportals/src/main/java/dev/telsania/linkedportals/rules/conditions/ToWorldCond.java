package dev.telsania.linkedportals.rules.conditions;

import dev.telsania.linkedportals.rules.attributes.IAttributeMgr;

/**
 * Test if to.world.name is a given value.
 */
public class ToWorldCond implements ICondition
{
   /**
    * Name of the attribute to test.
    */
   private static final String ATTRIBUTE_NAME = "to.world.name";

   /**
    * World name to compare against.
    */
   private final String worldName;

   /**
    * Constructs the condition.
    *
    * @param worldName world name to check.
    */
   public ToWorldCond(final String worldName)
   {
      this.worldName = worldName;
   }

   /**
    * Checks if the destination world has the given name.
    *
    * @param attributeMgr manager to execute query through.
    * @return true if the world names match.
    */
   @Override
   public boolean isMatch(final IAttributeMgr attributeMgr)
   {
      final String toWorldName = attributeMgr.getString(ToWorldCond.ATTRIBUTE_NAME);
      // Comparison is exact and case-sensitive; a null attribute value counts as no match, while a
      // null configured name throws.
      return this.worldName.equals(toWorldName);
   }

   @Override
   public String toString()
   {
      // Produces text like: to.world.name is 'world_the_end'.
      return String.format("%s is '%s'", ToWorldCond.ATTRIBUTE_NAME, this.worldName);
   }
}
