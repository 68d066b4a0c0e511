// Stand-in for Bukkit's org.bukkit.inventory.meta.EnchantmentStorageMeta: a book's stored enchantments, apart from regular ones.
package org.bukkit.inventory.meta;

import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.enchantments.Enchantment;

/**
 * A concrete class here that keeps the stored map itself, unlike Bukkit, where this is an
 * interface.
 */
public class EnchantmentStorageMeta extends ItemMeta {
    private Map<Enchantment, Integer> stored = new LinkedHashMap<>();

    public Map<Enchantment, Integer> getStoredEnchants() { return copy(stored); }
    public boolean hasStoredEnchant(Enchantment ench) { return stored.containsKey(ench); }
    public int getStoredEnchantLevel(Enchantment ench) { return stored.getOrDefault(ench, 0); }
    public boolean addStoredEnchant(Enchantment ench, int level, boolean ignoreLevelRestriction) {
        return put(stored, ench, level, ignoreLevelRestriction);
    }
    public boolean removeStoredEnchant(Enchantment ench) { return stored.remove(ench) != null; }

    @Override
    public EnchantmentStorageMeta clone() {
        EnchantmentStorageMeta m = (EnchantmentStorageMeta) super.clone();
        m.stored = new LinkedHashMap<>(stored);
        return m;
    }
}
