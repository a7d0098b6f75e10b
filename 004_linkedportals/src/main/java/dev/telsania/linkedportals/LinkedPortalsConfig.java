/*
 * Reads config.yml in its constructor into the settings the plugin queries: which entity types
 * count as item frames, whether valid frames are hidden, the log level, strict linking, and four
 * access-control rule sets for linking, unlinking, player entry and entity entry. The plugin
 * builds a new instance on each load to pick up file changes. The rule queries hand an
 * IAttributeMgr to the matching RuleSet. All logging goes through the plugin, whose logger must
 * exist before construction.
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
     * Default frame type names; they must match EntityType constant names because getEntityType
     * resolves them with valueOf.
     */
    private static final List<String> defaultItemFrames = new ArrayList<String>() {{
        add("ITEM_FRAME");
        add("GLOW_ITEM_FRAME");
    }};

    private final List<EntityType> itemFrames;
    private final LinkedPortals plugin;
    private final boolean hideFrameWhenValid;
    private final Level logLevel;
    private final boolean strictLinking;
    private final RuleSet linkRules;
    private final RuleSet unlinkRules;
    private final RuleSet playerEntryRules;
    private final RuleSet entityEntryRules;

    public LinkedPortalsConfig(LinkedPortals plugin) {
        this.plugin = plugin;

        // Rereads the file from disk so edits made since the last load take effect.
        plugin.reloadConfig();

        FileConfiguration config = plugin.getConfig();

        // Defaults supply values for keys missing from the file; copyDefaults makes them part of
        // the configuration that would be written on a later save.
        config.addDefault("hideFrameWhenValid", true);
        config.addDefault("itemFrames", defaultItemFrames);
        config.addDefault("logLevel", Level.CONFIG.toString());
        config.addDefault("strictLinking", true);

        config.options().copyDefaults(true);

        // Upper-casing lets a value like fine parse; Level.parse also accepts a numeric level and
        // throws IllegalArgumentException for an unknown name, which aborts construction and so
        // the whole load.
        String logLevelLabel = config.getString("logLevel").toUpperCase(Locale.ROOT);
        logLevel = Level.parse(logLevelLabel);

        // CONFIG is the default, so only a changed level is announced; this message is logged
        // while the plugin's logger still has its old level, because the plugin applies logLevel
        // only after this constructor returns.
        if (logLevel != Level.CONFIG) {
            config(() -> String.format("Logging level set to %s.", logLevelLabel));
        }

        // Writes config.yml if it is absent and refreshes config.default.yml; the values already
        // loaded by reloadConfig above are not reread.
        createDefaultConfig();

        // Unknown names are logged and dropped, so a typo removes that one type instead of
        // failing; an empty or fully invalid list means no entity counts as a frame.
        itemFrames = config
                .getStringList("itemFrames")
                .stream()
                .map(this::getEntityType)
                .filter(Objects::nonNull)
                .collect(Collectors.toList());

        hideFrameWhenValid = config.getBoolean("hideFrameWhenValid");
        strictLinking = config.getBoolean("strictLinking");

        // Each acl section is a list of maps decoded by RuleSet.fromList, with decoding problems
        // reported through error.
        linkRules = decodeRuleSet(config.getMapList("acl.link"));
        unlinkRules = decodeRuleSet(config.getMapList("acl.unlink"));
        playerEntryRules = decodeRuleSet(config.getMapList("acl.playerEnter"));
        entityEntryRules = decodeRuleSet(config.getMapList("acl.entityEnter"));

        debug(() -> String.format("linkRules -> %s", linkRules));
        debug(() -> String.format("unlinkRules -> %s", unlinkRules));
        debug(() -> String.format("playerEntryRules -> %s", playerEntryRules));
        debug(() -> String.format("entityEntryRules -> %s", entityEntryRules));
    }

    public boolean hideFrameWhenValid() {
        return hideFrameWhenValid;
    }

    public boolean isItemFrame(Entity entity) {
        return itemFrames.contains(entity.getType());
    }

    public List<EntityType> getItemFrames() {
        return itemFrames;
    }

    public Level logLevel() {
        return logLevel;
    }

    public boolean strictLinking() {
        return strictLinking;
    }

    /**
     * Requires the compass to be lodestone-tracked, not just to have a location; a null meta, as
     * returned for a non-frame or a non-compass item, gives false.
     */
    public boolean isLodestoneCompass(CompassMeta meta) {
        return meta != null && meta.isLodestoneTracked();
    }

    public boolean isLodestoneCompassFrame(Entity entity) {
        return isLodestoneCompass(plugin.getCompassMetaFromFrame(entity));
    }

    public boolean isLinkAllowed(IAttributeMgr attrMgr) {
        return linkRules.isAllowed(attrMgr);
    }

    public boolean isUnlinkAllowed(IAttributeMgr attrMgr) {
        return unlinkRules.isAllowed(attrMgr);
    }

    public boolean isPlayerEntryAllowed(IAttributeMgr attrMgr) {
        return playerEntryRules.isAllowed(attrMgr);
    }

    public boolean isEntityEntryAllowed(IAttributeMgr attrMgr) {
        return entityEntryRules.isAllowed(attrMgr);
    }

    private RuleSet decodeRuleSet(List<Map<?, ?>> mapList) {
        return RuleSet.fromList(mapList, msg -> error(() -> msg));
    }

    /**
     * Copies the bundled config.yml resource to config.default.yml on each construction,
     * overwriting any earlier copy; an IOException is logged and construction goes on.
     */
    private void createDefaultConfig() {
        plugin.saveDefaultConfig();

        try (InputStream defaultConfig = plugin.getResource("config.yml")) {

            File dataFolder = plugin.getDataFolder();
            File configFile = new File(dataFolder, "config.default.yml");
            try (OutputStream defaultConfigFile = new FileOutputStream(configFile)) {
                defaultConfig.transferTo(defaultConfigFile);
            }
        } catch (IOException ex) {
            error(() -> "Could not create default config file.");
        }
    }

    /**
     * The name must match an EntityType constant exactly, case included; an unmatched name logs a
     * warning and yields null, which the caller filters out.
     */
    private EntityType getEntityType(String entityTypeName) {
        try {
            return EntityType.valueOf(entityTypeName);
        } catch (IllegalArgumentException ex) {
            warn(() -> String.format("Unrecognized entity type: %s.", entityTypeName));
            return null;
        }
    }

    private void config(Supplier<String> message) { this.plugin.config(message); }
    private void debug(Supplier<String> message) { this.plugin.debug(message); }
    private void error(Supplier<String> message) { this.plugin.error(message); }
    private void warn(Supplier<String> message) { this.plugin.warn(message); }
}
