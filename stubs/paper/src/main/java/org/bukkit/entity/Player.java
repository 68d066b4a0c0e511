// Stand-in for Bukkit's org.bukkit.entity.Player: a connected player with an inventory, a game mode and an open view.
package org.bukkit.entity;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;
import org.bukkit.GameMode;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.stub.StubServer;

public class Player implements HumanEntity, CommandSender {
    private final StubServer server;
    private final String name;
    private final boolean op;
    private final PlayerInventory inventory = new PlayerInventory();
    private GameMode gameMode = GameMode.SURVIVAL;
    private InventoryView view;

    public Player(StubServer server, String name, boolean op) {
        this.server = server;
        this.name = name;
        this.op = op;
    }

    @Override
    public String getName() { return name; }
    @Override
    public boolean hasPermission(String permission) { return server.permits(permission, op); }
    @Override
    public void sendMessage(String message) { server.print(name, message); }
    @Override
    public GameMode getGameMode() { return gameMode; }

    public boolean isOp() { return op; }
    public void setGameMode(GameMode mode) { gameMode = mode; }
    public PlayerInventory getInventory() { return inventory; }
    /**
     * Paper gives each entity its own scheduler whose tasks end with that entity. This stub
     * returns the server's single shared task queue instead.
     */
    public EntityScheduler getScheduler() { return server.getScheduler(); }

    public InventoryView openInventory(Inventory inv) {
        view = new InventoryView(inv, this);
        server.show(this, view);
        return view;
    }

    /** The opened view, or the player's own inventory when none is open. */
    public InventoryView getOpenInventory() { return view != null ? view : new InventoryView(inventory, this); }
}
