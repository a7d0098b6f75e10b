// Host stand-in for the Bukkit API: the base class of a plug-in's main class.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

public abstract class JavaPlugin implements Plugin {
    // Set by JavaPluginLoader right after construction.
    Server server;
    PluginDescriptionFile description;
    File dataFolder;
    ClassLoader classLoader;
    final Map<String, PluginCommand> commands = new HashMap<>();
    private boolean enabled;
    private FileConfiguration config;

    public void onEnable() {
    }

    public void onDisable() {
    }

    /** The host enables and disables the plug-in through this. */
    public final void setEnabled(boolean enable) {
        if (enable != enabled) {
            enabled = enable;
            if (enable) {
                onEnable();
            } else {
                onDisable();
            }
        }
    }

    public final boolean isEnabled() {
        return enabled;
    }

    public final Server getServer() {
        return server;
    }

    @Override
    public final String getName() {
        return description.getName();
    }

    @Override
    public final PluginDescriptionFile getDescription() {
        return description;
    }

    public final File getDataFolder() {
        return dataFolder;
    }

    @Override
    public Logger getLogger() {
        // Bukkit prefixes records with the plug-in's name; this logger does not.
        return Logger.getLogger(getName());
    }

    /** A command of this plug-in's plugin.yml, or null. */
    public PluginCommand getCommand(String name) {
        return commands.get(name);
    }

    public InputStream getResource(String filename) {
        return classLoader.getResourceAsStream(filename);
    }

    public FileConfiguration getConfig() {
        if (config == null) {
            reloadConfig();
        }
        return config;
    }

    /** Rereads config.yml from the data folder, with the jar's config.yml as its defaults. */
    public void reloadConfig() {
        config = YamlConfiguration.loadConfiguration(new File(dataFolder, "config.yml"));
        try (InputStream defaults = getResource("config.yml")) {
            if (defaults != null) {
                config.setDefaults(YamlConfiguration.loadConfiguration(
                        new InputStreamReader(defaults, StandardCharsets.UTF_8)));
            }
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    /** Writes the jar's config.yml to the data folder when there is none. */
    public void saveDefaultConfig() {
        File configFile = new File(dataFolder, "config.yml");
        if (configFile.exists()) {
            return;
        }
        dataFolder.mkdirs();
        try (InputStream defaults = getResource("config.yml")) {
            Files.copy(defaults, configFile.toPath());
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }
}
