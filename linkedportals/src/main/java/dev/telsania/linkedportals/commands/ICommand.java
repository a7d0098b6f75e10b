package dev.telsania.linkedportals.commands;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.command.CommandSender;

/**
 * A subcommand that a {@link CommandDispatcher} hands its arguments to.
 */
public interface ICommand {
    /**
     * @param parsedArgs the arguments after the subcommand's name.
     * @param rawArgs all arguments, the subcommand's name first.
     */
    boolean onCommand(CommandSender sender, List<String> parsedArgs, List<String> rawArgs);

    /**
     * @param args the arguments after the subcommand's name.
     */
    List<String> onTabComplete(CommandSender sender, String alias, String[] args);

    /**
     * An empty list lets every sender pass hasPermission, because allMatch on an empty stream is
     * true.
     */
    List<String> getPermissionRequired();

    /**
     * True when the sender holds every permission the command requires.
     */
    default boolean hasPermission(CommandSender sender) {
        return getPermissionRequired().stream().allMatch(sender::hasPermission);
    }

    /**
     * This returns a new mutable list on every call, so a caller may add to it.
     */
    static List<String> getEmptyList() {
        return new ArrayList<>();
    }
}
