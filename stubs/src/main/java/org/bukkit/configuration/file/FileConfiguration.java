// Stand-in for the Bukkit API.
package org.bukkit.configuration.file;

import java.util.List;
import java.util.Map;

public class FileConfiguration {

    /**
     * Looks up top-level keys only; Bukkit follows dotted paths into sections.
     */
    private final Map<String, Object> values;

    public FileConfiguration(Map<String, Object> values) {
        this.values = values == null ? Map.of() : values;
    }

    public int getInt(String path, int def) {
        return values.get(path) instanceof Number n ? n.intValue() : def;
    }

    public long getLong(String path, long def) {
        return values.get(path) instanceof Number n ? n.longValue() : def;
    }

    public List<String> getStringList(String path) {
        return values.get(path) instanceof List<?> items ? items.stream().map(String::valueOf).toList() : List.of();
    }
}
