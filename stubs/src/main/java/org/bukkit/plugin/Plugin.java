// Host stand-in for the Bukkit API: a plug-in as the server and libraries see it.
package org.bukkit.plugin;

import java.util.logging.Logger;

public interface Plugin {
    String getName();

    PluginDescriptionFile getDescription();

    Logger getLogger();
}
