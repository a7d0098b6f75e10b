package dev.telsania.linkedportals;

import dev.telsania.linkedportals.loggers.ILogger;
import dev.telsania.linkedportals.loggers.PluginLogger;
import dev.telsania.linkedportals.operations.IOperation;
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
import org.bukkit.scheduler.BukkitScheduler;

/**
 * The plugin wrapper.
 */
public final class LinkedPortals extends JavaPlugin {
  /**
   * The {@link PluginManager} instance obtained on load.
   */
  private PluginManager pluginManager;
  
  /**
   * The {@link LinkedPortalsConfig} instance.
   */
  private LinkedPortalsConfig config;
  
  /**
   * The {@link LinkedPortalsListener} instance.
   */
  private LinkedPortalsListener listener;
  
  /**
   * The {@link ILogger} instance.
   */
  private ILogger logger;
  
  /**
   * The {@link OperationMgr} instance.
   */
  private OperationMgr operationMgr;
  
  /**
   * The {@link LinkedPortalsCommand} instance.
   */
  private LinkedPortalsCommand command;
  
  /**
   * Tick rate. After the first run, run the task every <tickRate> ticks.
   */
  private long tickRate = 1L;
  
  /**
   * Internal tick counter.
   */
  private long tickCount = 0L;
  
  /**
   * Delay before performing the first run, in ticks.
   */
  private long tickDelay = 0L;
  
  /* (non-Javadoc)
   * @see org.bukkit.plugin.java.JavaPlugin#onEnable()
   */
  @Override
  public void onEnable() {  
    // Load all services
    load();
    super.onEnable();
    info(() -> "Enabled LinkedPortals by ExampleAuthor");
  }

  /* (non-Javadoc)
   * @see org.bukkit.plugin.java.JavaPlugin#onDisable()
   */
  @Override
  public void onDisable() {
    // Log before unload, because unload sets the logger to null.
    info(() -> "Unloaded LinkedPortals by ExampleAuthor");
    super.onDisable();
    unload();
  }
  
  /**
   * Reload all services.
   */
  public void reload() {
    // Unload comes first so the old repeating task and listeners are removed before load registers
    // new ones. Otherwise onTick would run twice per tick and every event would be handled twice.
    unload();
    load();
  }
  
  /**
   * Load all services.
   */
  private void load() {
    // Initialize the logger first so we can keep track of what happens.
    logger = new PluginLogger(this);
    // This works only because the logger was created on the line above. The debug helper calls
    // through the logger.
    debug(() -> String.format("Bukkit API version -> %s", Bukkit.getBukkitVersion()));
    
    // Keep track of the plugin manager
    pluginManager = Bukkit.getPluginManager();
    
    // We immediately load the configuration file.
    config = new LinkedPortalsConfig(this);
    // The config constructor logs through this plugin, so the logger must exist before it. The
    // configured level can only be applied once the config has been read.
    logger.setLevel(config.logLevel());
    
    operationMgr = new OperationMgr(logger, 1, 20);
    
    // Start listening for game events.
    listener = new LinkedPortalsListener(this, logger);
    // Listener handlers call queueOp, so operationMgr must be set before events are registered.
    pluginManager.registerEvents(listener, this);
    
    // Fire the timer.
    tickCount = 0L;
    BukkitScheduler scheduler = getServer().getScheduler();
    // With a delay of 0 and a rate of 1, onTick runs every tick from the first one. Each run
    // drains queued operations.
    scheduler.scheduleSyncRepeatingTask(this, this::onTick, tickDelay, tickRate);
    
    // Register commands.
    command = new LinkedPortalsCommand(this);
    // Bukkit returns null here if the command is not declared in plugin.yml, and this line would
    // then throw.
    getCommand("linkedportals").setExecutor(command);
    getCommand("linkedportals").setTabCompleter(command);
    info(() -> String.format("Loaded %s by %s", getName(), getDescription().getAuthors()));
  }
  
  /**
   * Unload all services.
   */
  private void unload() {
    // Cancel the tick task before operationMgr is cleared, so onTick never runs against null.
    getServer().getScheduler().cancelTasks(this);
    HandlerList.unregisterAll(this);
    getCommand("linkedportals").setExecutor(null);
    getCommand("linkedportals").setTabCompleter(null);
    operationMgr = null;
    config = null;
    // Until load runs again, the logging helpers and queueOp would throw.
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
  
  public boolean strictLinking() {
    return config.strictLinking();
  }
  
  public LinkedPortalsConfig getPluginConfig() {
    return config;
  }
  
  /**
   * Returns null for entities that are not configured frames and for frames not holding a COMPASS.
   * The cast relies on every configured type being an item frame.
   */
  public CompassMeta getCompassMetaFromFrame(Entity entity) {
    if (!isItemFrame(entity)) {
      return null;
    }
    ItemFrame itemFrame = (ItemFrame) entity;
    ItemStack item = itemFrame.getItem();
    if (!item.getType().equals(Material.COMPASS)) {
      return null;
    }
    return (CompassMeta) item.getItemMeta();
  }

  public void queueOp(IOperation operation) {
    operationMgr.add(operation);
  }
  
  public void config(Supplier<String> message) {
    logger.config(message);
  }
  
  public void debug(Supplier<String> message) {
    logger.debug(message);
  }

  public void error(Supplier<String> message) {
    logger.error(message);
  }

  public void info(Supplier<String> message) {
    logger.info(message);
  }

  public void trace(Supplier<String> message) {
    logger.trace(message);
  }

  public void tracex(Supplier<String> message) {
    logger.tracex(message);
  }

  public void warn(Supplier<String> message) {
    logger.warn(message);
  }
  
  private void onTick() {
    tickCount += 1;
    operationMgr.execute();
  }
}
