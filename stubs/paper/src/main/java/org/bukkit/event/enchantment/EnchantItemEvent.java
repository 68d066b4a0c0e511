// Stand-in for Bukkit's org.bukkit.event.enchantment.EnchantItemEvent: an enchanting table about to enchant an item.
package org.bukkit.event.enchantment;

import java.util.Map;

import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.inventory.ItemStack;

public class EnchantItemEvent extends Event {
    private final Player enchanter;
    private final ItemStack item;
    private final Map<Enchantment, Integer> enchantsToAdd;

    public EnchantItemEvent(Player enchanter, ItemStack item, Map<Enchantment, Integer> enchantsToAdd) {
        this.enchanter = enchanter;
        this.item = item;
        this.enchantsToAdd = enchantsToAdd;
    }

    public Player getEnchanter() { return enchanter; }
    public ItemStack getItem() { return item; }
    /** The mutable map the table applies after the event. */
    public Map<Enchantment, Integer> getEnchantsToAdd() { return enchantsToAdd; }
}
