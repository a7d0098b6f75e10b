/*
 * Reads the plugin's config.yml once per load into final fields and answers setting and
 * access-rule questions from them. The constructor rereads the file, fills missing keys with
 * defaults and sets the logger level first, so later messages respect it. It then writes a
 * reference copy of the bundled config and parses the item-frame types, the flags and the four acl
 * rule sets. Access checks delegate to RuleSet.isAllowed with an IAttributeMgr supplied by the
 * caller.
 */
package dev.telsania.linkedportals;

import dev.telsania.linkedportals.rules.RuleSet;
import dev.telsania.linkedportals.rules.attributes.IAttributeMgr;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.stream.Collectors;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.inventory.meta.CompassMeta;

public class LinkedPortalsConfig {
    /**
     * Default itemFrames entry, as EntityType constant names, used when the config lacks the key.
     */
    private static final List<String> defaultItemFrames = new ArrayList<String>() {{ add("ITEM_FRAME"); add("GLOW_ITEM_FRAME"); }};
    private final boolean bStats;
    /**
     * Holds only the entity types that parsed successfully, because unknown names are dropped.
     */
    private final List<EntityType> itemFrames;
    private final LinkedPortals plugin;
    private final Level logLevel;
    private final int searchRadius;
    private final boolean hideFrameWhenValid;
    private final boolean strictLinking;
    private final boolean spigot6782Workaround;
    private final RuleSet linkRules;
    private final RuleSet unlinkRules;
    private final RuleSet playerEntryRules;
    private final RuleSet entityEntryRules;

    public LinkedPortalsConfig(LinkedPortals plugin) {
        this.plugin = plugin;
        // Rereads config.yml from disk, so a reload picks up edits instead of the cached copy.
        plugin.reloadConfig();
        final FileConfiguration pluginConfig = plugin.getConfig();
        pluginConfig.addDefault("bStats", true);
        pluginConfig.addDefault("hideFrameWhenValid", true);
        pluginConfig.addDefault("itemFrames", defaultItemFrames);
        pluginConfig.addDefault("logLevel", Level.CONFIG.toString());
        pluginConfig.addDefault("searchRadius", 3);
        pluginConfig.addDefault("strictLinking", true);
        pluginConfig.addDefault("spigot6782Workaround", true);
        // copyDefaults makes the added defaults part of the in-memory config, so the getters below
        // return them when a key is missing.
        pluginConfig.options().copyDefaults(true);
        // saveDefaultConfig writes the bundled config.yml only if none exists yet, leaving an
        // existing file in place.
        plugin.saveDefaultConfig();

        logLevel = parseLogLevel(pluginConfig.getString("logLevel"));
        // The level is applied before any other message, so the config() lines below are filtered
        // by the new level.
        this.plugin.getILogger().setLevel(logLevel);

        // Reports the level only when it differs from the default CONFIG.
        if (!logLevel.equals(Level.CONFIG)) {
            config(() -> String.format("Logging level set to %s.", logLevel));
        }

        // config.default.yml is rewritten on every load, because FileOutputStream truncates an
        // existing file.
        createDefaultConfig();

        bStats = pluginConfig.getBoolean("bStats");
        // For example, [ITEM_FRAME, FOO] yields [ITEM_FRAME] and a warning for FOO; names are
        // matched case-sensitively, so item_frame would also be dropped.
        itemFrames = pluginConfig.getStringList("itemFrames").stream().map(this::getEntityType).filter(Objects::nonNull).collect(Collectors.toList());
        searchRadius = pluginConfig.getInt("searchRadius");
        hideFrameWhenValid = pluginConfig.getBoolean("hideFrameWhenValid");
        strictLinking = pluginConfig.getBoolean("strictLinking");
        spigot6782Workaround = pluginConfig.getBoolean("spigot6782Workaround");

        // Each acl section is a list of maps that RuleSet.fromList decodes, and decoding problems
        // are logged as errors.
        linkRules = decodeRuleSet(pluginConfig.getMapList("acl.link"));
        unlinkRules = decodeRuleSet(pluginConfig.getMapList("acl.unlink"));
        playerEntryRules = decodeRuleSet(pluginConfig.getMapList("acl.playerEnter"));
        entityEntryRules = decodeRuleSet(pluginConfig.getMapList("acl.entityEnter"));

        config(() -> String.format("linkRules -> %s", linkRules));
        config(() -> String.format("unlinkRules -> %s", unlinkRules));
        config(() -> String.format("playerEntryRules -> %s", playerEntryRules));
        config(() -> String.format("entityEntryRules -> %s", entityEntryRules));
    }

    public boolean getBStats() {
        return bStats;
    }

    public int getSearchRadius() { return searchRadius; }

    public Level getLogLevel() { return logLevel; }

    public boolean hideFrameWhenValid() {
        return hideFrameWhenValid;
    }

    public boolean isItemFrame(Entity entity) {
        return itemFrames.contains(entity.getType());
    }

    public List<EntityType> getItemFrames() {
        return itemFrames;
    }

    public boolean useStrictLinking() { return strictLinking; }

    public boolean useSpigot6782Workaround() { return spigot6782Workaround; }

    public boolean isLodestoneCompass(CompassMeta meta) {
        // A null meta, as returned for non-compass items and for entities that aren't configured
        // frames, counts as false; otherwise the compass must be tracking a lodestone.
        return meta != null && meta.isLodestoneTracked();
    }

    public boolean isLodestoneCompassFrame(Entity entity) {
        return isLodestoneCompass(plugin.getCompassMetaFromFrame(entity));
    }

    public boolean isLinkAllowed(IAttributeMgr attrMgr) { return linkRules.isAllowed(attrMgr); }

    public boolean isUnlinkAllowed(IAttributeMgr attrMgr) { return unlinkRules.isAllowed(attrMgr); }

    public boolean isPlayerEntryAllowed(IAttributeMgr attrMgr) { return playerEntryRules.isAllowed(attrMgr); }

    public boolean isEntityEntryAllowed(IAttributeMgr attrMgr) { return entityEntryRules.isAllowed(attrMgr); }

    private RuleSet decodeRuleSet(List<Map<?, ?>> mapList) {
        // Passes an error callback, so RuleSet can report bad entries through the plugin logger.
        return RuleSet.fromList(mapList, msg -> error(() -> msg));
    }

    // Writes a copy of the bundled config.yml to config.default.yml in the data folder.
    private void createDefaultConfig() {
        plugin.saveDefaultConfig();
        final File dataFolder = plugin.getDataFolder();
        final File configFile = new File(dataFolder, "config.default.yml");
        try (final InputStream defaultConfig = plugin.getResource("config.yml");
             final OutputStream defaultConfigFile = new FileOutputStream(configFile))
        {
            // Copies the bundled resource byte for byte into the new file.
            defaultConfig.transferTo(defaultConfigFile);
        }
        catch (IOException ex) {
            error(() -> "Could not create default config file.");
        }
    }

    private Level parseLogLevel(String levelName) {
        // A missing logLevel falls back to CONFIG.
        if (levelName == null) {
            return Level.CONFIG;
        }

        // Upper-casing with Locale.ROOT makes matching case-insensitive regardless of the server
        // locale.
        final String upperLevelName = levelName.toUpperCase(Locale.ROOT);

        // DEBUG and TRACE are accepted as aliases for FINE and FINER.
        if (upperLevelName.equals("DEBUG")) {
            return Level.FINE;
        }

        if (upperLevelName.equals("TRACE")) {
            return Level.FINER;
        }

        // Other names go to Level.parse, which takes standard level names such as WARNING, or
        // integers, and throws IllegalArgumentException for anything else, which then leaves the
        // constructor.
        return Level.parse(upperLevelName);
    }

    private EntityType getEntityType(String entityTypeName) {
        try {
            // valueOf needs the exact constant name; on failure a warning is logged and null is
            // returned for the stream to filter out.
            return EntityType.valueOf(entityTypeName);
        } catch (IllegalArgumentException ex) {
            warn(() -> String.format("Unrecognized entity type: %s.", entityTypeName));
            return null;
        }
    }

    /**
     * These helpers forward to the plugin, so they use whichever logger is current.
     */
    private void config(Supplier<String> message) { plugin.config(message); }
    private void debug(Supplier<String> message) { plugin.debug(message); }
    private void trace(Supplier<String> message) { plugin.trace(message); }
    private void error(Supplier<String> message) { plugin.error(message); }
    private void warn(Supplier<String> message) { plugin.warn(message); }
}
