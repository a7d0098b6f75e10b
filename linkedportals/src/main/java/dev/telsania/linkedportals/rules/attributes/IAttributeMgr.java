package dev.telsania.linkedportals.rules.attributes;

/**
 * Provides the attributes and permissions that conditions are checked against.
 */
public interface IAttributeMgr
{
   /**
    * Gets a String attribute.
    *
    * @param attributeName attribute name.
    * @return attribute's value.
    */
   String getString(final String attributeName);

   /**
    * Checks if current user has given permission.
    *
    * @param permissionName permission node to check.
    * @return true if permission is granted.
    */
   boolean hasPermission(final String permissionName);
}
