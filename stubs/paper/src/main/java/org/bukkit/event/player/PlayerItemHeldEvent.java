// Stand-in for Bukkit's org.bukkit.event.player.PlayerItemHeldEvent: the player is about to change the held slot.
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;

public class PlayerItemHeldEvent extends Event {
    private final Player player;

    public PlayerItemHeldEvent(Player player) { this.player = player; }

    public Player getPlayer() { return player; }
}
