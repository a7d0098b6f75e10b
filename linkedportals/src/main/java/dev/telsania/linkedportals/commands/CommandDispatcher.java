package dev.telsania.linkedportals.commands;

import dev.telsania.linkedportals.LinkedPortals;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;

/**
 * Hands a command to the subcommand that its first argument names.
 */
public class CommandDispatcher implements CommandExecutor, TabCompleter {
    /**
     * The TreeMap keeps subcommand names sorted, so first-argument completions come out in
     * alphabetical order.
     */
    private final Map<String, ICommand> commands = new TreeMap<>();

    /**
     * The plugin is not kept: the subcommands hold what they need.
     */
    public CommandDispatcher(LinkedPortals plugin) {
    }

    public void registerCommand(String name, ICommand command) {
        // Registering a second command under an existing name replaces the first.
        commands.put(name, command);
    }

    /**
     * No argument or an unknown subcommand returns false, so the server prints the usage.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // The lookup is exact and case-sensitive.
        ICommand subcommand = args.length == 0 ? null : commands.get(args[0]);
        if (subcommand == null) {
            return false;
        }

        List<String> rawArgs = Arrays.asList(args);
        // Both lists come from Arrays.asList, so they are fixed-size. The parsed list is a view
        // that starts after the subcommand's name.
        return subcommand.onCommand(sender, rawArgs.subList(1, rawArgs.size()), rawArgs);
    }

    /**
     * The first argument completes to the subcommands the sender may use; later ones are left to
     * the subcommand.
     */
    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (args.length <= 1) {
            String typed = args.length == 0 ? "" : args[0];
            return commands.entrySet().stream()
                    .filter(entry -> entry.getKey().startsWith(typed) && entry.getValue().hasPermission(sender))
                    .map(Map.Entry::getKey)
                    .collect(Collectors.toList());
        }

        ICommand subcommand = commands.get(args[0]);
        if (subcommand == null) {
            // An unknown subcommand name gets no suggestions.
            return ICommand.getEmptyList();
        }
        return subcommand.onTabComplete(sender, alias, Arrays.copyOfRange(args, 1, args.length));
    }
}
