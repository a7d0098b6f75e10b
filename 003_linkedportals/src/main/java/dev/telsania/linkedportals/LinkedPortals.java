/*
 * Bukkit plugin entry point that builds its logger, config, operation manager and event listener
 * in load() and clears them in unload(); enable, disable and reload all go through these two
 * methods. The order inside load() matters: the logger is created first so the server version can
 * be logged, then the config is read and its log level applied. The frame and compass helpers
 * answer the listener's questions by delegating to the config or inspecting the framed item, and
 * the logging methods hand lazily built messages to whichever logger load() last created.
 */
package dev.telsania.linkedportals;

import dev.telsania.linkedportals.loggers.ILogger;
import dev.telsania.linkedportals.loggers.PluginLogger;
import dev.telsania.linkedportals.operations.OperationMgr;

import java.util.function.Supplier;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Entity;
import org.bukkit.entity.ItemFrame;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.CompassMeta;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

public final class LinkedPortals extends JavaPlugin {

  private PluginManager pluginManager;
  private LinkedPortalsConfig config;
  private LinkedPortalsListener listener;
  private ILogger logger;
  private OperationMgr operationMgr;

  @Override
  public void onEnable() {
    // load() runs before the enable message so that the logger this message goes through already
    // exists.
    load();
    super.onEnable();
    info(() -> "Enabled LinkedPortals by ExampleDev");
  }

  @Override
  public void onDisable() {
    // The message is logged before unload() because unload() sets the logger to null.
    info(() -> "Unloaded LinkedPortals by ExampleDev");
    super.onDisable();
    unload();
  }

  /**
   * Unload then load again rebuilds the config and logger from scratch; unload unregisters the old
   * listener, so only the new one stays registered.
   */
  public void reload() {
    unload();
    load();
  }

  private void load() {
    logger = new PluginLogger(this);
    // This message passes through the logger's initial level, because the configured level is only
    // applied a few steps later.
    debug(() -> String.format("Bukkit API version -> %s", Bukkit.getBukkitVersion()));
    pluginManager = Bukkit.getPluginManager();
    config = new LinkedPortalsConfig(this);
    logger.setLevel(config.logLevel());
    operationMgr = new OperationMgr(logger, 1, 20);
    listener = new LinkedPortalsListener(this, logger);
    pluginManager.registerEvents(listener, this);
    info(() -> String.format("Loaded %s by %s", getName(), getDescription().getAuthors()));
  }

  private void unload() {
    // Unregisters every handler of the current listener; the field keeps the old object until the
    // next load() replaces it.
    HandlerList.unregisterAll(listener);
    operationMgr = null;
    config = null;
    logger = null;
    pluginManager = null;
  }

  public ILogger getILogger() {
    return logger;
  }

  public boolean hideFrameWhenValid() {
    return config.hideFrameWhenValid();
  }

  public boolean isItemFrame(Entity entity) {
    return config.isItemFrame(entity);
  }

  public boolean isLodestoneCompassFrame(Entity entity) {
    return config.isLodestoneCompassFrame(entity);
  }

  /**
   * Returns null when the config does not accept the entity as an item frame or the framed item is
   * not a COMPASS; otherwise returns the compass meta. The ItemFrame cast assumes isItemFrame only
   * accepts ItemFrame instances.
   */
  public CompassMeta getCompassMetaFromFrame(Entity entity) {
    if (!isItemFrame(entity)) {
      return null;
    }
    final ItemFrame itemFrame = (ItemFrame) entity;
    final ItemStack item = itemFrame.getItem();
    if (!item.getType().equals(Material.COMPASS)) {
      return null;
    }
    return (CompassMeta) item.getItemMeta();
  }

  /**
   * The Supplier is passed through unevaluated, so the string is built only if the logger invokes
   * it.
   */
  public void config(final Supplier<String> message) {
    logger.config(message);
  }

  public void debug(final Supplier<String> message) {
    logger.debug(message);
  }

  public void error(final Supplier<String> message) {
    logger.error(message);
  }

  public void info(final Supplier<String> message) {
    logger.info(message);
  }

  public void trace(final Supplier<String> message) {
    logger.trace(message);
  }

  public void tracex(final Supplier<String> message) {
    logger.tracex(message);
  }

  public void warn(final Supplier<String> message) {
    logger.warn(message);
  }
}
