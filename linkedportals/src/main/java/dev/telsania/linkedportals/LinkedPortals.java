/*
 * Plugin entry point that builds the configuration, logger, operation queue, event listener,
 * command handler and optional metrics, and tears them down again. load and unload are paired:
 * onEnable calls load, onDisable calls unload, and reload runs unload then load, so each reload
 * builds fresh objects. A repeating task calls onTick once per server tick, and onTick runs queued
 * operations through OperationMgr. Other classes read settings and log through the delegating
 * methods, which forward to the current LinkedPortalsConfig and ColorLogger.
 */
package dev.telsania.linkedportals;

import dev.telsania.linkedportals.loggers.ColorLogger;
import dev.telsania.linkedportals.loggers.ILogger;
import dev.telsania.linkedportals.operations.IOperation;
import dev.telsania.linkedportals.operations.OperationMgr;
import dev.telsania.linkedportals.rules.attributes.IAttributeMgr;

import java.util.function.Supplier;

import org.bstats.bukkit.Metrics;
import org.bstats.charts.SimplePie;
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
    /**
     * Passed to the bStats Metrics constructor when the bStats setting is on.
     */
    private final static int B_STATS_PLUGIN_ID = 15242;
    private Metrics metrics;
    private PluginManager pluginManager;
    private LinkedPortalsConfig config;
    private ColorLogger logger;
    private OperationMgr operationMgr;
    private LinkedPortalsListener listener;
    /**
     * tickRate and tickDelay are the period and the initial delay, in ticks, for the repeating
     * onTick task.
     */
    private final long tickRate = 1;
    /**
     * Counts onTick calls since the last load and is reset to 0 in load.
     */
    private long tickCount = 0;
    private final long tickDelay = 0;

    @Override
    public void onEnable() {
        super.onEnable();

        load();
        // Registered here rather than in load, so a reload does not add a second one.
        pluginManager.registerEvents(new DebugListener(this), this);

        info(() -> "Enabled LinkedPortals by ExampleDev");
    }

    @Override
    public void onDisable() {
        // Close resources.
        unload();

        super.onDisable();
    }

    public void reload() {
        unload();
        load();
    }

    private void load() {
        // The logger must exist before LinkedPortalsConfig is built, because that constructor sets
        // the level through getILogger and logs through this plugin.
        logger = new ColorLogger(this);
        pluginManager = Bukkit.getPluginManager();
        config = new LinkedPortalsConfig(this);
        debug(() -> String.format("Bukkit API version -> %s", Bukkit.getBukkitVersion()));
        // Operations added with queueOp wait in this manager until onTick calls execute.
        operationMgr = new OperationMgr(this, 1, 20);

        listener = new LinkedPortalsListener(this);

        // Registering here and unregistering in unload keeps one LinkedPortalsListener active
        // after each reload.
        pluginManager.registerEvents(listener, this);

        tickCount = 0;

        BukkitScheduler scheduler = getServer().getScheduler();
        // Starts with no delay and repeats every tick. Unload cancels it, so a reload leaves one
        // repeating task.
        scheduler.scheduleSyncRepeatingTask(this, this::onTick, tickDelay, tickRate);

        final LinkedPortalsCommand command = new LinkedPortalsCommand(this);

        final PluginCommand pluginCommand = getCommand("linkedportals");
        // If the command is absent from the plugin description, load stops here, so the command
        // handler, the metrics and the loaded message are skipped while the listener and tick task
        // are already running.
        if (pluginCommand == null) {
            error(() -> String.format("Plugin command %s not found", "linkedportals"));
            return;
        }
        pluginCommand.setExecutor(command);
        pluginCommand.setTabCompleter(command);

        // Metrics are created only when bStats is enabled; unload shuts them down and clears the
        // field.
        if (config.getBStats()) {
            metrics = new Metrics(this, B_STATS_PLUGIN_ID);
            metrics.addCustomChart(
                    new SimplePie("strict_linking", () -> strictLinking() ? "yes" : "no"));
        }

        info(() -> String.format("Loaded %s by %s", getName(), getDescription().getAuthors()));
    }

    /**
     * Detaches the command handlers and event listener, cancels its tasks, shuts down metrics
     * and clears every reference, so state from the previous load is not reused after a reload.
     */
    private void unload() {
        PluginCommand pluginCommand = getCommand("linkedportals");
        if (pluginCommand != null) {
            pluginCommand.setExecutor(null);
            pluginCommand.setTabCompleter(null);
        }
        // cancelTasks then stops every task this plugin scheduled, including the onTick task,
        // before operationMgr is cleared.
        HandlerList.unregisterAll(listener);
        getServer().getScheduler().cancelTasks(this);
        listener = null;
        operationMgr = null;
        config = null;
        pluginManager = null;
        logger = null;
        if (metrics != null) {
            metrics.shutdown();
        }
        metrics = null;

        // Sent straight to the console because logger is already null at this point.
        getServer().getConsoleSender().sendMessage("Unloaded LinkedPortals by ExampleDev");
    }

    /**
     * These getters forward to the current config, so they reflect the settings from the most
     * recent load.
     */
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
        return config.useStrictLinking();
    }

    public boolean isLinkAllowed(IAttributeMgr attrMgr) { return config.isLinkAllowed(attrMgr); }

    public boolean isUnlinkAllowed(IAttributeMgr attrMgr) { return config.isUnlinkAllowed(attrMgr); }

    public boolean isPlayerEntryAllowed(IAttributeMgr attrMgr) { return config.isPlayerEntryAllowed(attrMgr); }

    public boolean isEntityEntryAllowed(IAttributeMgr attrMgr) { return config.isEntityEntryAllowed(attrMgr); }

    public LinkedPortalsConfig getPluginConfig() {
        return config;
    }

    public CompassMeta getCompassMeta(ItemStack item) {
        // Returns null for anything but a COMPASS, and isLodestoneCompass treats that null as
        // false.
        if (!item.getType().equals(Material.COMPASS)) {
            return null;
        }

        return (CompassMeta) item.getItemMeta();
    }

    public boolean isLodestoneCompass(ItemStack item) {
        final CompassMeta compassMeta = getCompassMeta(item);
        // True only for a compass whose meta has a lodestone location set.
        return compassMeta != null && compassMeta.hasLodestone();
    }

    public CompassMeta getCompassMetaFromFrame(Entity entity) {
        // Only entities whose type is in the configured itemFrames list reach the cast; any other
        // entity gives null.
        if (!isItemFrame(entity)) {
            return null;
        }

        final ItemFrame itemFrame = (ItemFrame) entity;
        final ItemStack item = itemFrame.getItem();
        return getCompassMeta(item);
    }

    public boolean canUnlinkPortals(Player player) {
        // Checks the linkedportals.unlink permission node.
        return player.hasPermission("linkedportals.unlink");
    }

    /**
     * Operations added here run later on the server thread, when onTick calls
     * OperationMgr.execute.
     */
    public void queueOp(IOperation operation) {
        operationMgr.add(operation);
    }

    public ILogger getILogger() { return logger; }

    /**
     * Each level forwards a supplier to ColorLogger, so the message string is built only if the
     * logger calls it.
     */
    public void config(Supplier<String> message) { logger.config(message); }
    public void debug(Supplier<String> message) { logger.debug(message); }
    public void error(Supplier<String> message) { logger.error(message); }
    public void info(Supplier<String> message) { logger.info(message); }
    public void trace(Supplier<String> message) { logger.trace(message); }
    public void warn(Supplier<String> message) { logger.warn(message); }

    /**
     * The scheduler calls this every tick after load; unload cancels the task.
     */
    private void onTick() {
        tickCount += 1;

        operationMgr.execute();
    }
}
