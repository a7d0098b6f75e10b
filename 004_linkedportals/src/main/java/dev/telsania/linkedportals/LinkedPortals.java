/*
 * Plugin entry point that builds the logger, config, operation queue, event listener, tick task
 * and command on load, and tears them down on unload; reload runs unload then load. A repeating
 * task drains the operation queue once per server tick, so listeners can queue work such as player
 * notices or frame updates instead of doing it inside the event. Most public query methods
 * delegate to the current LinkedPortalsConfig. The logging helpers forward lazily built messages
 * to the current logger. Between unload and the next load these fields are null, so none of those
 * methods may be called then.
 */
package dev.telsania.linkedportals;

import dev.telsania.linkedportals.loggers.ILogger;
import dev.telsania.linkedportals.loggers.PluginLogger;
import dev.telsania.linkedportals.operations.IOperation;
import dev.telsania.linkedportals.operations.OperationMgr;
import dev.telsania.linkedportals.rules.attributes.IAttributeMgr;

import java.util.function.Supplier;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.ItemFrame;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.CompassMeta;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;

public final class LinkedPortals extends JavaPlugin {

  private PluginManager pluginManager;
  private LinkedPortalsConfig config;
  private ILogger logger;
  private OperationMgr operationMgr;

  private final long tickRate = 1;
  private long tickCount = 0;
  private final long tickDelay = 0;

  @Override
  public void onEnable() {
    // load must run first, because the info call below writes through the logger that load
    // creates.
    load();
    super.onEnable();
    info(() -> "Enabled LinkedPortals by ExampleAuthor");
  }

  @Override
  public void onDisable() {
    // Logs before unload, since unload sets the logger to null and a later info call would fail.
    info(() -> "Unloaded LinkedPortals by ExampleAuthor");
    super.onDisable();
    unload();
  }

  public void reload() {
    unload();
    load();
  }

  private void load() {
    // The logger is created before anything else so the debug call and the config constructor,
    // which logs through this plugin, have somewhere to write; its level is only set from the
    // config two steps later.
    logger = new PluginLogger(this);

    debug(() -> String.format("Bukkit API version -> %s", Bukkit.getBukkitVersion()));

    pluginManager = Bukkit.getPluginManager();

    // A new config object is built on every load and rereads config.yml, so reload picks up edits
    // to the file.
    config = new LinkedPortalsConfig(this);
    logger.setLevel(config.logLevel());

    operationMgr = new OperationMgr(this, 1, 20);

    LinkedPortalsListener listener = new LinkedPortalsListener(this);
    pluginManager.registerEvents(listener, this);

    tickCount = 0;
    BukkitScheduler scheduler = getServer().getScheduler();
    // With delay 0 and period 1, onTick runs on the main server thread once every tick until the
    // tasks are cancelled in unload.
    scheduler.scheduleSyncRepeatingTask(this, this::onTick, tickDelay, tickRate);

    LinkedPortalsCommand command = new LinkedPortalsCommand(this);

    PluginCommand pluginCommand = this.getCommand("linkedportals");

    // getCommand returns null when the command is not declared in plugin.yml; loading stops here,
    // but the listener and tick task are already registered, so only the command is missing.
    if (pluginCommand == null) {
      error(() -> String.format("Plugin command %s not found", "linkedportals"));
      return;
    }

    pluginCommand.setExecutor(command);
    pluginCommand.setTabCompleter(command);

    info(() -> String.format("Loaded %s by %s", this.getName(), this.getDescription().getAuthors()));
  }

  private void unload() {

    // Detaching the executor and tab completer stops the command from reaching the fields nulled
    // below until load attaches a fresh instance.
    PluginCommand pluginCommand = this.getCommand("linkedportals");

    if (pluginCommand != null) {
      pluginCommand.setExecutor(null);
      pluginCommand.setTabCompleter(null);
    }

    // Removes every listener and cancels every scheduled task owned by this plugin, including the
    // per-tick onTick task, so no handler runs against the null fields set next.
    HandlerList.unregisterAll(this);
    getServer().getScheduler().cancelTasks(this);
    this.operationMgr = null;
    this.config = null;
    this.logger = null;
    this.pluginManager = null;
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

  public boolean isLinkAllowed(IAttributeMgr attrMgr) {
    return config.isLinkAllowed(attrMgr);
  }

  public boolean isUnlinkAllowed(IAttributeMgr attrMgr) {
    return config.isUnlinkAllowed(attrMgr);
  }

  public boolean isPlayerEntryAllowed(IAttributeMgr attrMgr) {
    return config.isPlayerEntryAllowed(attrMgr);
  }

  public boolean isEntityEntryAllowed(IAttributeMgr attrMgr) {
    return config.isEntityEntryAllowed(attrMgr);
  }

  public LinkedPortalsConfig getPluginConfig() {
    return config;
  }

  /**
   * Returns null for any item that is not a compass; for a compass the item meta is cast to
   * CompassMeta.
   */
  public CompassMeta getCompassMeta(ItemStack item) {
    if (!item.getType().equals(Material.COMPASS)) {
      return null;
    }

    return (CompassMeta) item.getItemMeta();
  }

  /**
   * True only for a compass whose meta has a lodestone location set.
   */
  public boolean isLodestoneCompass(ItemStack item) {
    CompassMeta compassMeta = getCompassMeta(item);
    return compassMeta != null && compassMeta.hasLodestone();
  }

  /**
   * Null when the entity's type is not a configured frame type or when the framed item is not a
   * compass.
   */
  public CompassMeta getCompassMetaFromFrame(Entity entity) {
    if (!isItemFrame(entity)) {
      return null;
    }

    ItemFrame itemFrame = (ItemFrame) entity;
    ItemStack item = itemFrame.getItem();
    return getCompassMeta(item);
  }

  /**
   * A plain Bukkit permission check, separate from the unlink rule set read from the config.
   */
  public boolean canUnlinkPortals(Player player) {
    return player.hasPermission("linkedportals.unlink");
  }

  /**
   * Operations are only queued here; onTick runs them on a later tick through
   * operationMgr.execute.
   */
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

  public void warn(Supplier<String> message) {
    logger.warn(message);
  }

  /**
   * Runs every tick from the repeating task scheduled in load; tickCount restarts at zero on each
   * load.
   */
  private void onTick() {
    tickCount += 1;
    operationMgr.execute();
  }
}
