// Part of the Minecraft server stand-in: a YAML configuration file, read with dotted paths.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

public class FileConfiguration {
    private final Map<?, ?> root;

    private FileConfiguration(Map<?, ?> root) {
        this.root = root == null ? Map.of() : root;
    }

    /**
     * A missing file gives an empty configuration, so every read falls back to its default.
     */
    public static FileConfiguration loadConfiguration(File file) {
        try (InputStream in = new FileInputStream(file)) {
            return new FileConfiguration(new Yaml().load(in));
        } catch (FileNotFoundException e) {
            return new FileConfiguration(null);
        } catch (IOException e) {
            // Rethrows other read errors, whereas Bukkit's YamlConfiguration.loadConfiguration
            // logs them and returns an empty configuration.
            throw new UncheckedIOException(e);
        }
    }

    private Object get(String path) {
        Object value = root;
        for (String key : path.split("\\.")) {
            if (!(value instanceof Map<?, ?> section)) return null;
            value = section.get(key);
        }
        return value;
    }

    public boolean getBoolean(String path, boolean def) {
        return get(path) instanceof Boolean value ? value : def;
    }

    public int getInt(String path, int def) {
        return get(path) instanceof Number value ? value.intValue() : def;
    }

    public long getLong(String path, long def) {
        return get(path) instanceof Number value ? value.longValue() : def;
    }

    public double getDouble(String path, double def) {
        return get(path) instanceof Number value ? value.doubleValue() : def;
    }

    public String getString(String path, String def) {
        Object value = get(path);
        return value == null ? def : value.toString();
    }

    /**
     * A missing key gives an empty list.
     */
    public List<String> getStringList(String path) {
        List<String> result = new ArrayList<>();
        if (get(path) instanceof List<?> list) {
            // Turns every element into text, nulls and nested sections included, whereas Bukkit
            // keeps only strings and primitive wrappers.
            for (Object value : list) result.add(String.valueOf(value));
        }
        return result;
    }
}
