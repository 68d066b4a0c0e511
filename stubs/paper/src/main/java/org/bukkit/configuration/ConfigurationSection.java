// Stand-in for Bukkit's org.bukkit.configuration.ConfigurationSection: nested values addressed by dotted paths.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ConfigurationSection {
    private final Map<String, Object> values = new LinkedHashMap<>();

    public ConfigurationSection() {
    }

    /** A section holding the map's entries, nested maps becoming sections. */
    public ConfigurationSection(Map<?, ?> map) {
        map.forEach((k, v) -> set(String.valueOf(k), v));
    }

    public Object get(String path) {
        int dot = path.indexOf('.');
        if (dot < 0) return values.get(path);
        return values.get(path.substring(0, dot)) instanceof ConfigurationSection s ? s.get(path.substring(dot + 1)) : null;
    }

    /** A Map value becomes a section; null removes the key. */
    public void set(String path, Object value) {
        int dot = path.indexOf('.');
        if (dot >= 0) {
            String head = path.substring(0, dot);
            if (!(values.get(head) instanceof ConfigurationSection)) {
                if (value == null) return;
                values.put(head, new ConfigurationSection());
            }
            ((ConfigurationSection) values.get(head)).set(path.substring(dot + 1), value);
        } else if (value == null) {
            values.remove(path);
        } else {
            values.put(path, value instanceof Map<?, ?> m ? new ConfigurationSection(m) : value);
        }
    }

    public boolean contains(String path) { return get(path) != null; }
    public Set<String> getKeys(boolean deep) { return getValues(deep).keySet(); }
    public ConfigurationSection getConfigurationSection(String path) { return get(path) instanceof ConfigurationSection s ? s : null; }
    public int getInt(String path) { return get(path) instanceof Number n ? n.intValue() : 0; }
    public long getLong(String path, long def) { return get(path) instanceof Number n ? n.longValue() : def; }
    public boolean getBoolean(String path, boolean def) { return get(path) instanceof Boolean b ? b : def; }

    public ConfigurationSection createSection(String path) {
        ConfigurationSection s = new ConfigurationSection();
        set(path, s);
        return s;
    }

    public Map<String, Object> getValues(boolean deep) {
        Map<String, Object> out = new LinkedHashMap<>();
        values.forEach((k, v) -> {
            out.put(k, v);
            if (deep && v instanceof ConfigurationSection s) s.getValues(true).forEach((k2, v2) -> out.put(k + "." + k2, v2));
        });
        return out;
    }

    public List<String> getStringList(String path) {
        List<String> out = new ArrayList<>();
        if (get(path) instanceof List<?> list) for (Object o : list) if (o != null) out.add(String.valueOf(o));
        return out;
    }
}
