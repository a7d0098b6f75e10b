package dev.telsania.linkedportals.rules.conditions;

import dev.telsania.linkedportals.rules.attributes.IAttributeMgr;

/**
 * A condition checked against the attributes provided by an
 * {@link IAttributeMgr}.
 */
public interface ICondition
{
   /**
    * Checks if the condition holds.
    *
    * @param attributeMgr manager to execute query through.
    * @return true if the condition matches.
    */
   boolean isMatch(final IAttributeMgr attributeMgr);

   /**
    * Describes this condition.
    * @return description of this condition.
    */
   @Override
   String toString();
}
