/*
 * Implements the reload subcommand. The dispatcher routes "reload" here, and this class checks the
 * sender's permission, has the plugin reload, then reports back with the plugin's name. It offers
 * no completions and requires a single permission node.
 */
package dev.telsania.linkedportals.commands;

import dev.telsania.linkedportals.LinkedPortals;

import java.util.List;

import org.bukkit.command.CommandSender;

/**
 * Rereads the settings and starts the plugin's parts anew.
 */
public class ReloadCommand implements ICommand {
    private final LinkedPortals plugin;

    public ReloadCommand(LinkedPortals plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, List<String> parsedArgs, List<String> rawArgs) {
        // A refusal still returns true, so the server does not print the usage below the message
        // the way it does for an unknown subcommand.
        if (!this.hasPermission(sender)) {
            sender.sendMessage("You do not have permission to use this command.");
            return true;
        }

        this.plugin.reload();
        sender.sendMessage(String.format("%s reloaded.", this.plugin.getName()));
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, String alias, String[] args) {
        return ICommand.getEmptyList();
    }

    @Override
    public List<String> getPermissionRequired() {
        return List.of("linkedportals.command.reload");
    }
}
