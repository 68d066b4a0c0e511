// Stand-in for Bukkit's org.bukkit.Server interface.
package org.bukkit;

import java.util.Collection;

import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.messaging.Messenger;
import org.bukkit.scheduler.BukkitScheduler;

public interface Server {
    PluginManager getPluginManager();
    BukkitScheduler getScheduler();
    GlobalRegionScheduler getGlobalRegionScheduler();
    Messenger getMessenger();
    Collection<? extends Player> getOnlinePlayers();
    Player getPlayerExact(String name);
    CommandSender getConsoleSender();
    PluginCommand getPluginCommand(String name);
    Inventory createInventory(InventoryHolder owner, int size, String title);
}
