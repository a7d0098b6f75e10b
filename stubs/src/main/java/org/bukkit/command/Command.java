// Host stand-in for the Bukkit API: a command (the plug-ins call none of its members).
package org.bukkit.command;

public abstract class Command {
}
