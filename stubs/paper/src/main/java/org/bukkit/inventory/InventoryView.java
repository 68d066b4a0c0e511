// Stand-in for Bukkit's org.bukkit.inventory.InventoryView: what a player has open, titled as its inventory was made.
package org.bukkit.inventory;

import org.bukkit.entity.HumanEntity;

public class InventoryView {
    private final Inventory top;
    private final HumanEntity player;

    public InventoryView(Inventory top, HumanEntity player) {
        this.top = top;
        this.player = player;
    }

    public Inventory getTopInventory() { return top; }
    public HumanEntity getPlayer() { return player; }
    public String getTitle() { return top.title; }
}
