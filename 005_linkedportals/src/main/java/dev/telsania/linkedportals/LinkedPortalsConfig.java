package dev.telsania.linkedportals;

import dev.telsania.linkedportals.loggers.ILogger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.stream.Collectors;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.inventory.meta.CompassMeta;

/**
 * Reads the plugin config once, in the constructor. A reload builds a new instance.
 */
public class LinkedPortalsConfig {
  private static final List<String> defaultItemFrames = new ArrayList<String>() {{
    add("ITEM_FRAME");
    add("GLOW_ITEM_FRAME");
  }};

  /**
   * Hide itemframe after successful link.
   */
  private boolean hideFrameWhenValid = true;

  /**
   * List of item frames we handle.
   */
  private List<EntityType> itemFrames = null;

  /**
   * Which level of information to log.
   */
  private Level logLevel = Level.CONFIG;
  
  /**
   * Only redirect to linked locations within the portal search radius.
   */
  private boolean strictLinking = true;

  private final ILogger logger;
  private final LinkedPortals plugin;

  /**
   * Constructor populates the config fields.
   * 
   * @param plugin App wrapper.
   */
  public LinkedPortalsConfig(LinkedPortals plugin) {
    this.plugin = plugin;
    // The plugin's logger must already exist. LinkedPortals.load creates it before this object.
    logger = this.plugin.getILogger();
    
    FileConfiguration config = this.plugin.getConfig();
    config.addDefault("hideFrameWhenValid", hideFrameWhenValid);
    config.addDefault("itemFrames", defaultItemFrames);
    config.addDefault("logLevel", logLevel.toString());
    config.addDefault("strictLinking", strictLinking);
    // Missing keys are filled from the defaults above, so logLevel is present even when absent
    // from the file.
    config.options().copyDefaults(true);

    String logLevelLabel = config.getString("logLevel").toUpperCase();
    // Level.parse accepts names such as FINE or WARNING and numeric values such as "800". An
    // unknown name throws IllegalArgumentException, which aborts construction.
    logLevel = Level.parse(logLevelLabel);
    if (logLevel != Level.CONFIG) {
      // Only a non-default level is announced.
      config(() -> String.format("Logging level set to %s.", logLevelLabel));
    }
    
    // saveDefaultConfig writes the bundled config.yml only if none exists in the data folder.
    createDefaultConfig();

    // Unknown names are dropped with a warning. If none are recognised, the list is empty and
    // isItemFrame is false for every entity.
    itemFrames = config
        .getStringList("itemFrames")
        .stream()
        .map(entityTypeName -> getEntityType(entityTypeName))
        .filter(type -> type != null)
        .collect(Collectors.toList());
    if (itemFrames == null) {
      config(() -> "Did not recognize item frame type");
    }
    hideFrameWhenValid = config.getBoolean("hideFrameWhenValid");
    strictLinking = config.getBoolean("strictLinking");
  }
  
  /**
   * Should we hide the item frame texture when a frame is valid?
   * 
   * @return true if we hide the frame after a successful link.
   */
  public boolean hideFrameWhenValid() {
    return hideFrameWhenValid;
  }
  
  /**
   * Is the entity one of the configured item frames we track?
   * 
   * @param entity Entity class.
   * 
   * @return true if we read that frame.
   */
  public boolean isItemFrame(Entity entity) {
    return itemFrames.contains(entity.getType());
  }
  
  /**
   * Return all item frames loaded from config.
   * 
   * @return List of item frames.
   */
  public List<EntityType> getItemFrames() {
    return itemFrames;
  }
  
  /**
   * Which logging level we configured.
   * 
   * @return Configured logging level.
   */
  public Level logLevel() {
    return logLevel;
  }
  
  /**
   * Should linked locations be limited to the portal search radius?
   * 
   * @return true if the linked location must lie within the search radius.
   */
  public boolean strictLinking() {
    return strictLinking;
  }
  
  /**
   * Does this item frame hold a tracked compass pointing to a Lodestone?
   * 
   * @param entity Entity class.
   * 
   * @return true or false.
   */
  public boolean isLodestoneCompassFrame(Entity entity) {
    CompassMeta meta = plugin.getCompassMetaFromFrame(entity);
    // True only for a configured frame holding a compass that tracks a lodestone.
    return (meta != null) && meta.isLodestoneTracked();
  }

  /**
   * Save the default config to Data Folder.
   */
  private void createDefaultConfig() {
    plugin.saveDefaultConfig();
    try (InputStream in = plugin.getResource("config.yml")) {
      File dataFolder = plugin.getDataFolder();
      File out = new File(dataFolder, "config.default.yml");
      try (FileOutputStream os = new FileOutputStream(out)) {
        in.transferTo(os);
      }
    } catch (IOException e) {
      error(() -> "Could not create default config file.");
    }
  }

  /**
   * Turn config fragment back to EntityType.
   * 
   * @param entityTypeName Entity type name in config.
   * 
   * @return EntityType if found, null if not.
   */
  private EntityType getEntityType(String entityTypeName) {
    try {
      // valueOf is case-sensitive: "ITEM_FRAME" matches, "item_frame" does not.
      return EntityType.valueOf(entityTypeName);
    } catch (IllegalArgumentException e) {
      warn(() -> String.format("Unrecognized entity type: %s.", entityTypeName));
      return null;
    }
  }

  private void config(Supplier<String> message) {
    plugin.config(message);
  }

  private void debug(Supplier<String> message) {
    plugin.debug(message);
  }

  private void error(Supplier<String> message) {
    plugin.error(message);
  }

  private void info(Supplier<String> message) {
    plugin.info(message);
  }

  private void trace(Supplier<String> message) {
    plugin.trace(message);
  }

  private void tracex(Supplier<String> message) {
    plugin.tracex(message);
  }

  private void warn(Supplier<String> message) {
    plugin.warn(message);
  }
}
