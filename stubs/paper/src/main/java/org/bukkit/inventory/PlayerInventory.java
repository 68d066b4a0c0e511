// Stand-in for Bukkit's org.bukkit.inventory.PlayerInventory: 41 slots (0-8 hotbar, 9-35 main, 36-39 armour, 40 off hand).
package org.bukkit.inventory;

import org.bukkit.Material;

public class PlayerInventory extends Inventory {
    private int held;

    public PlayerInventory() { super(41, "Crafting"); }

    public int getHeldItemSlot() { return held; }
    /**
     * There is no range check here, while Bukkit rejects any slot outside the 0-8 hotbar.
     */
    public void setHeldItemSlot(int slot) { held = slot; }
    public ItemStack getItemInMainHand() { return orAir(getItem(held)); }
    public ItemStack getItemInOffHand() { return orAir(getItem(40)); }

    private static ItemStack orAir(ItemStack item) { return item != null ? item : new ItemStack(Material.AIR); }
}
