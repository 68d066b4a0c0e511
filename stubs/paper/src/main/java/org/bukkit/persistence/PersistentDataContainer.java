// Stand-in for Bukkit's org.bukkit.persistence.PersistentDataContainer: tagged values kept on an item's meta.
package org.bukkit.persistence;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.bukkit.NamespacedKey;

public class PersistentDataContainer {
    private final Map<NamespacedKey, Object> values = new LinkedHashMap<>();

    public <P, C> boolean has(NamespacedKey key, PersistentDataType<P, C> type) {
        return type.getComplexType().isInstance(values.get(key));
    }
    /**
     * The object is kept as given, null included. Bukkit converts it through the type and rejects
     * null.
     */
    public <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value) { values.put(key, value); }
    public void remove(NamespacedKey key) { values.remove(key); }
    public Set<NamespacedKey> getKeys() { return new LinkedHashSet<>(values.keySet()); }

    public void copyTo(PersistentDataContainer other, boolean replace) {
        values.forEach((k, v) -> {
            if (replace || !other.values.containsKey(k)) other.values.put(k, v);
        });
    }
}
