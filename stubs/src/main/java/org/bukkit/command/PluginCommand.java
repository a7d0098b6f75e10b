// Host stand-in for the Bukkit API: a command that a plug-in declares in its plugin.yml.
package org.bukkit.command;

import java.util.ArrayList;
import java.util.List;

public class PluginCommand extends Command {
    private final String usage;
    private CommandExecutor executor;
    private TabCompleter completer;

    public PluginCommand(String usage) {
        this.usage = usage;
    }

    public void setExecutor(CommandExecutor executor) {
        this.executor = executor;
    }

    public void setTabCompleter(TabCompleter completer) {
        this.completer = completer;
    }

    /** Runs the executor; when there is none or it returns false, the sender gets the usage. */
    public boolean execute(CommandSender sender, String label, String[] args) {
        // No enabled or permission check here, unlike Bukkit.
        if (executor == null || !executor.onCommand(sender, this, label, args)) {
            sender.sendMessage(usage.replace("<command>", label));
            return false;
        }
        return true;
    }

    /** The completer's list, or none when there is no completer. */
    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        // Bukkit would fall back to player names.
        List<String> completions = completer == null ? null : completer.onTabComplete(sender, this, alias, args);
        return completions == null ? new ArrayList<>() : completions;
    }
}
