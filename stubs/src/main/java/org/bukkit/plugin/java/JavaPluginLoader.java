// Host stand-in for the Bukkit API: makes a plug-in from its plugin.yml and main class.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.PluginDescriptionFile;

public final class JavaPluginLoader {
    private JavaPluginLoader() {
    }

    /**
     * Reads plugin.yml through the class loader, constructs its main class there, and gives it its
     * description, the server, the data folder pluginsFolder/name and the commands it declares.
     */
    public static JavaPlugin load(Server server, ClassLoader loader, File pluginsFolder) throws IOException,
            ReflectiveOperationException {
        PluginDescriptionFile description;
        try (InputStream yaml = loader.getResourceAsStream("plugin.yml")) {
            if (yaml == null) {
                throw new IOException("plugin.yml not found");
            }
            description = new PluginDescriptionFile(new InputStreamReader(yaml, StandardCharsets.UTF_8));
        }
        JavaPlugin plugin = (JavaPlugin) Class.forName(description.getMain(), true, loader)
                .getDeclaredConstructor().newInstance();
        plugin.server = server;
        plugin.description = description;
        plugin.dataFolder = new File(pluginsFolder, description.getName());
        plugin.classLoader = loader;
        // A missing usage becomes the text "null" here, while Bukkit gives "/" and the command
        // name.
        description.getCommands().forEach((name, settings) -> plugin.commands.put(name,
                new PluginCommand(String.valueOf(settings.get("usage")))));
        return plugin;
    }
}
