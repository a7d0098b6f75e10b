package dev.telsania.linkedportals.loggers;

import dev.telsania.linkedportals.LinkedPortals;

import java.util.function.Supplier;
import java.util.logging.Level;

import org.bukkit.ChatColor;

/**
 * Sends each message that passes the level to the server console, as "[plugin name] message",
 * coloured by its level.
 */
public class ColorLogger implements ILogger {
  private final LinkedPortals plugin;
  /**
   * The level starts at CONFIG, so debug, trace and tracex messages are dropped until setLevel
   * lowers it.
   */
  private Level level = Level.CONFIG;

  public ColorLogger(final LinkedPortals plugin) {
    this.plugin = plugin;
  }

  @Override
  public void setLevel(final Level level) {
    this.level = level;
  }

  @Override
  public void config(final Supplier<String> message) {
    log(Level.CONFIG, ChatColor.AQUA, message);
  }

  @Override
  public void debug(final Supplier<String> message) {
    log(Level.FINE, ChatColor.GRAY, message);
  }

  @Override
  public void error(final Supplier<String> message) {
    log(Level.SEVERE, ChatColor.RED, message);
  }

  @Override
  public void info(final Supplier<String> message) {
    log(Level.INFO, ChatColor.WHITE, message);
  }

  @Override
  public void trace(final Supplier<String> message) {
    log(Level.FINER, ChatColor.DARK_GRAY, message);
  }

  @Override
  public void tracex(final Supplier<String> message) {
    // tracex uses the same colour as trace. Only the level, FINEST against FINER, tells them
    // apart.
    log(Level.FINEST, ChatColor.DARK_GRAY, message);
  }

  @Override
  public void warn(final Supplier<String> message) {
    log(Level.WARNING, ChatColor.YELLOW, message);
  }

  /** The message is built only when its level is at or above the set one. */
  private void log(final Level messageLevel, final ChatColor color, final Supplier<String> message) {
    // The check compares int values. With the default CONFIG (700), debug at FINE (500) is skipped
    // and info at INFO (800) is sent.
    if (messageLevel.intValue() < level.intValue()) {
      return;
    }
    // The supplier is called only here, after the level check.
    plugin.getServer().getConsoleSender()
        .sendMessage(String.format("%s[%s] %s", color, plugin.getName(), message.get()));
  }
}
