package dev.telsania.linkedportals.rules.conditions;

import dev.telsania.linkedportals.rules.attributes.IAttributeMgr;

/**
 * Test if from.world.name is a given value.
 */
public class FromWorldCond implements ICondition
{
   /**
    * Name of the attribute to test.
    */
   private static final String ATTRIBUTE_NAME = "from.world.name";

   /**
    * World name to compare against.
    */
   private final String worldName;

   /**
    * Constructs the condition.
    *
    * @param worldName world name to check.
    */
   public FromWorldCond(final String worldName)
   {
      this.worldName = worldName;
   }

   /**
    * Checks if the source world has the given name.
    *
    * @param attributeMgr manager to execute query through.
    * @return true if the world names match.
    */
   @Override
   public boolean isMatch(final IAttributeMgr attributeMgr)
   {
      final String fromWorldName = attributeMgr.getString(FromWorldCond.ATTRIBUTE_NAME);
      // Comparing from the configured name keeps a null attribute value a plain non-match; a null
      // configured name would throw instead.
      return this.worldName.equals(fromWorldName);
   }

   @Override
   public String toString()
   {
      // Produces text like: from.world.name is 'world_nether'.
      return String.format("%s is '%s'", FromWorldCond.ATTRIBUTE_NAME, this.worldName);
   }
}
