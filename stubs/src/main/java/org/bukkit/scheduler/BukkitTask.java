// Host stand-in for the Bukkit API: a scheduled task (the plug-ins call none of its members).
package org.bukkit.scheduler;

/**
 * Empty here, unlike Bukkit's BukkitTask, which has getTaskId and cancel.
 */
public interface BukkitTask {
}
