/*
 * Command handler for /linkedportals that routes the reload and show subcommands through
 * CommandDispatcher, and load installs it as both executor and tab completer.
 */
package dev.telsania.linkedportals;

import dev.telsania.linkedportals.commands.CommandDispatcher;
import dev.telsania.linkedportals.commands.ReloadCommand;
import dev.telsania.linkedportals.commands.ShowCommand;

class LinkedPortalsCommand extends CommandDispatcher {
    public LinkedPortalsCommand(LinkedPortals plugin) {
        super(plugin);

        registerCommand("reload", new ReloadCommand(plugin));
        registerCommand("show", new ShowCommand(plugin));
    }
}
