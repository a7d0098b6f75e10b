/*
 * Sends a sender the plugin's name and version, then one chat line for each configuration setting:
 * log level, recognized item frame types, frame hiding and strict linking. Nothing is sent beyond
 * a refusal message unless hasPermission passes, and tab completion offers nothing.
 */
package dev.telsania.linkedportals.commands;

import dev.telsania.linkedportals.LinkedPortals;
import dev.telsania.linkedportals.LinkedPortalsConfig;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.command.CommandSender;

public class ShowCommand implements ICommand {
    private final LinkedPortals plugin;


    public ShowCommand(LinkedPortals plugin) {
        this.plugin = plugin;
    }


    @Override
    public boolean onCommand(CommandSender sender, List<String> parsedArgs,
                             List<String> rawArgs) {
        // Returns true even on refusal, so this message is the only sign of denial.
        if (!this.hasPermission(sender)) {
            sender.sendMessage("You do not have permission to use this command.");
            return true;
        }

        sender.sendMessage(String.format(
                "%s version %s",
                this.plugin.getName(),
                this.plugin.getDescription().getVersion()
        ));

        // The configuration is fetched once, so every line below reports the same object.
        LinkedPortalsConfig config = this.plugin.getPluginConfig();

        sender.sendMessage(String.format(
                "Logging level is %s.",
                config.getLogLevel()
        ));

        sender.sendMessage(String.format(
                "Recognizes item frame types: %s.",
                config.getItemFrames()
        ));

        // Each boolean setting maps to exactly one of two fixed sentences.
        if (config.hideFrameWhenValid()) {
            sender.sendMessage("Hides item frames containing compasses.");
        } else {
            sender.sendMessage("Does not hide item frames.");
        }

        if (config.useStrictLinking()) {
            sender.sendMessage("Only allows linking to portals normally reachable.");
        } else {
            sender.sendMessage("Allows linking between any portals.");
        }

        return true;
    }


    @Override
    public List<String> onTabComplete(CommandSender sender, String alias, String[] args) {
        // The command takes no arguments, so there is nothing to suggest.
        return ICommand.getEmptyList();
    }


    @Override
    public List<String> getPermissionRequired() {
        return permissionRequired;
    }

    /**
     * Double-brace initialization makes an anonymous ArrayList subclass, which triggers the
     * serialization warning being suppressed here.
     */
    @SuppressWarnings("serial")
    final static List<String> permissionRequired = new ArrayList<String>() {{
        add("linkedportals.command.show");
    }};
}
