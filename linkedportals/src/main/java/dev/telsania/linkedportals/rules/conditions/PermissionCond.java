/*
 * Passes when the given attribute manager grants one permission node, which is fixed at
 * construction, so rules can require a permission.
 */
package dev.telsania.linkedportals.rules.conditions;

import dev.telsania.linkedportals.rules.attributes.IAttributeMgr;

/**
 * Test whether the player has a given permission.
 */
public class PermissionCond implements ICondition
{
   private final String permissionName;

   public PermissionCond(final String permissionName)
   {
      this.permissionName = permissionName;
   }

   @Override
   public boolean isMatch(final IAttributeMgr attributeMgr)
   {
      // The manager decides who is checked, so the same condition can give different results for
      // different managers.
      return attributeMgr.hasPermission(this.permissionName);
   }

   @Override
   public String toString()
   {
      return String.format("player has permission '%s'", this.permissionName);
   }
}
