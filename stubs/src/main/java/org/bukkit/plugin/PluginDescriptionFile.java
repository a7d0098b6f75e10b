// Host stand-in for the Bukkit API: what a plug-in's plugin.yml says of it.
package org.bukkit.plugin;

import java.io.Reader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

public final class PluginDescriptionFile {
    private final Map<String, Object> yaml;

    /**
     * A plugin.yml lacking name, version or main loads here, and those getters then give "null",
     * where Bukkit throws InvalidDescriptionException.
     */
    public PluginDescriptionFile(Reader reader) {
        yaml = new Yaml().load(reader);
    }

    public String getName() {
        return String.valueOf(yaml.get("name"));
    }

    public String getVersion() {
        return String.valueOf(yaml.get("version"));
    }

    public String getMain() {
        return String.valueOf(yaml.get("main"));
    }

    public List<String> getAuthors() {
        List<String> authors = new ArrayList<>();
        if (yaml.get("authors") instanceof List) {
            ((List<?>) yaml.get("authors")).forEach(author -> authors.add(String.valueOf(author)));
        }
        return authors;
    }

    /** Each command's name with its settings (usage and the like). */
    @SuppressWarnings("unchecked")
    public Map<String, Map<String, Object>> getCommands() {
        Object commands = yaml.get("commands");
        return commands instanceof Map ? (Map<String, Map<String, Object>>) commands : new LinkedHashMap<>();
    }
}
