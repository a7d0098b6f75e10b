// Host stand-in for the Bukkit API: settings read from and written to a YAML file.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

/**
 * Dotted paths ("acl.link") reach into nested maps. A path that is not set falls back to the
 * defaults.
 */
public abstract class FileConfiguration {
    Map<String, Object> root = new LinkedHashMap<>();
    private Map<String, Object> defaults = new LinkedHashMap<>();
    private final YamlConfigurationOptions options = new YamlConfigurationOptions();

    public YamlConfigurationOptions options() {
        return options;
    }

    /** Takes another configuration's values as this one's defaults. */
    public void setDefaults(FileConfiguration defaultConfig) {
        defaults = defaultConfig.root;
    }

    public void addDefault(String path, Object value) {
        put(defaults, path, value);
    }

    /**
     * This looks only at this file's own values, even with copyDefaults set, unlike Bukkit, where
     * copyDefaults makes a default value count as set.
     */
    public boolean isSet(String path) {
        return find(root, path) != null;
    }

    public Object get(String path) {
        Object value = find(root, path);
        return value != null ? value : find(defaults, path);
    }

    public String getString(String path) {
        Object value = get(path);
        return value == null ? null : value.toString();
    }

    public boolean getBoolean(String path) {
        return getBoolean(path, false);
    }

    public boolean getBoolean(String path, boolean def) {
        Object value = get(path);
        return value instanceof Boolean ? (Boolean) value : def;
    }

    public int getInt(String path) {
        Object value = get(path);
        return value instanceof Number ? ((Number) value).intValue() : 0;
    }

    public List<String> getStringList(String path) {
        // Every non-null item becomes its toString text, maps and lists included, unlike Bukkit,
        // which keeps only strings and primitive wrappers and drops other items.
        return list(path).stream().filter(Objects::nonNull).map(Object::toString).collect(Collectors.toList());
    }

    public List<Map<?, ?>> getMapList(String path) {
        return list(path).stream().filter(Map.class::isInstance).map(item -> (Map<?, ?>) item)
                .collect(Collectors.toList());
    }

    /** Writes the settings, with the defaults merged in when copyDefaults is set. */
    public void save(File file) throws IOException {
        Map<String, Object> data = options.copyDefaults() ? merge(defaults, root) : root;
        DumperOptions dumperOptions = new DumperOptions();
        dumperOptions.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        StringBuilder text = new StringBuilder();
        if (options.header() != null) {
            options.header().lines().forEach(line -> text.append("# ").append(line).append('\n'));
        }
        text.append(new Yaml(dumperOptions).dump(data));
        File parent = file.getAbsoluteFile().getParentFile();
        parent.mkdirs();
        Files.writeString(file.toPath(), text, StandardCharsets.UTF_8);
    }

    private List<?> list(String path) {
        Object value = get(path);
        return value instanceof List ? (List<?>) value : new ArrayList<>();
    }

    private static Object find(Map<?, ?> map, String path) {
        Object value = map;
        for (String key : path.split("\\.")) {
            if (!(value instanceof Map)) {
                return null;
            }
            value = ((Map<?, ?>) value).get(key);
        }
        return value;
    }

    @SuppressWarnings("unchecked")
    private static void put(Map<String, Object> map, String path, Object value) {
        String[] keys = path.split("\\.");
        for (int i = 0; i < keys.length - 1; i++) {
            Object child = map.get(keys[i]);
            if (!(child instanceof Map)) {
                child = new LinkedHashMap<String, Object>();
                map.put(keys[i], child);
            }
            map = (Map<String, Object>) child;
        }
        map.put(keys[keys.length - 1], value);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> merge(Map<String, Object> defaults, Map<String, Object> values) {
        Map<String, Object> merged = new LinkedHashMap<>(defaults);
        values.forEach((key, value) -> merged.merge(key, value, (def, val) -> def instanceof Map && val instanceof Map
                ? merge((Map<String, Object>) def, (Map<String, Object>) val) : val));
        return merged;
    }
}
