// Stand-in for the Paper server API (not served here): only what AsminDiscordBridge calls.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

public final class YamlConfiguration {
    private final Map<String, Object> values = new LinkedHashMap<>();
    private final Map<String, Object> defaults = new LinkedHashMap<>();

    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        if (file.isFile()) {
            try (Reader reader = Files.newBufferedReader(file.toPath())) {
                Map<String, Object> loaded = new Yaml().load(reader);
                if (loaded != null)
                    config.values.putAll(loaded);
            } catch (IOException | RuntimeException exception) {
                // Throws on an unreadable or malformed file; Bukkit logs the error and returns the
                // empty configuration instead.
                throw new IllegalArgumentException("Cannot load " + file, exception);
            }
        }
        return config;
    }

    @SuppressWarnings("unchecked")
    public Object get(String path) {
        // Reads only loaded or set values; Bukkit's get also falls back to values added with
        // addDefault, which this stub uses only in copyDefaults.
        Object value = values;
        for (String key : path.split("\\.")) {
            if (!(value instanceof Map))
                return null;
            value = ((Map<String, Object>) value).get(key);
        }
        return value;
    }

    @SuppressWarnings("unchecked")
    public void set(String path, Object value) {
        Map<String, Object> section = values;
        String[] keys = path.split("\\.");
        for (int i = 0; i < keys.length - 1; i++)
            section = (Map<String, Object>) section.compute(keys[i],
                    (key, old) -> old instanceof Map ? old : new LinkedHashMap<String, Object>());
        section.put(keys[keys.length - 1], value);
    }

    public String getString(String path, String def) {
        Object value = get(path);
        return value == null || value instanceof Map || value instanceof List ? def : String.valueOf(value);
    }

    public long getLong(String path, long def) {
        return get(path) instanceof Number number ? number.longValue() : def;
    }

    public int getInt(String path, int def) {
        return get(path) instanceof Number number ? number.intValue() : def;
    }

    public boolean getBoolean(String path, boolean def) {
        return get(path) instanceof Boolean bool ? bool : def;
    }

    public List<String> getStringList(String path) {
        return get(path) instanceof List<?> list ? list.stream().map(String::valueOf).toList() : List.of();
    }

    public void addDefault(String path, Object value) {
        defaults.put(path, value);
    }

    public YamlConfiguration options() {
        return this;
    }

    public YamlConfiguration copyDefaults(boolean copy) {
        if (copy)
            defaults.forEach((path, value) -> {
                if (get(path) == null)
                    set(path, value);
            });
        return this;
    }

    public void save(File file) throws IOException {
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        Files.writeString(file.toPath(), new Yaml(options).dump(values));
    }
}
