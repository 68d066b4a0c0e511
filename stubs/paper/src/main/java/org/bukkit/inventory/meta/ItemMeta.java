// Stand-in for Bukkit's org.bukkit.inventory.meta.ItemMeta: display name, lore, enchantments and persistent data.
package org.bukkit.inventory.meta;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.enchantments.Enchantment;
import org.bukkit.persistence.PersistentDataContainer;

public class ItemMeta implements Cloneable {
    private String displayName;
    private List<String> lore;
    private Map<Enchantment, Integer> enchants = new LinkedHashMap<>();
    private PersistentDataContainer data = new PersistentDataContainer();

    public boolean hasDisplayName() { return displayName != null; }
    public String getDisplayName() { return displayName == null ? "" : displayName; }
    public void setDisplayName(String name) { displayName = name; }
    public List<String> getLore() { return lore == null ? null : new ArrayList<>(lore); }
    public void setLore(List<String> lore) { this.lore = lore == null ? null : new ArrayList<>(lore); }
    public Map<Enchantment, Integer> getEnchants() { return copy(enchants); }
    public boolean hasEnchant(Enchantment ench) { return enchants.containsKey(ench); }
    public int getEnchantLevel(Enchantment ench) { return enchants.getOrDefault(ench, 0); }
    public boolean addEnchant(Enchantment ench, int level, boolean ignoreLevelRestriction) {
        return put(enchants, ench, level, ignoreLevelRestriction);
    }
    public boolean removeEnchant(Enchantment ench) { return enchants.remove(ench) != null; }
    public PersistentDataContainer getPersistentDataContainer() { return data; }

    static Map<Enchantment, Integer> copy(Map<Enchantment, Integer> map) {
        return Collections.unmodifiableMap(new LinkedHashMap<>(map));
    }

    static boolean put(Map<Enchantment, Integer> map, Enchantment ench, int level, boolean ignoreLevelRestriction) {
        // Bukkit also refuses levels below the enchantment's start level unless restrictions are
        // ignored. Here only the maximum is checked, so 0 or a negative level is stored.
        if (!ignoreLevelRestriction && level > ench.getMaxLevel()) return false;
        Integer old = map.put(ench, level);
        return old == null || old != level;
    }

    @Override
    public ItemMeta clone() {
        try {
            ItemMeta m = (ItemMeta) super.clone();
            m.setLore(lore);
            m.enchants = new LinkedHashMap<>(enchants);
            m.data = new PersistentDataContainer();
            data.copyTo(m.data, true);
            return m;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }
}
