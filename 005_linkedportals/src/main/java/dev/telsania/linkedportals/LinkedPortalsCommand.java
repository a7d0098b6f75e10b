/*
 * Handles the plugin's top-level command by registering the "reload" and "show" subcommands on the
 * inherited dispatcher, each built around the same plugin.
 */
package dev.telsania.linkedportals;

import dev.telsania.linkedportals.commands.CommandDispatcher;
import dev.telsania.linkedportals.commands.ReloadCommand;
import dev.telsania.linkedportals.commands.ShowCommand;

public class LinkedPortalsCommand extends CommandDispatcher {
  public LinkedPortalsCommand(LinkedPortals plugin) {
    super(plugin);
    registerCommand("reload", new ReloadCommand(plugin));
    registerCommand("show", new ShowCommand(plugin));
  }
}
