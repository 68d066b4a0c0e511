// Stand-in for Velocity's com.velocitypowered.api.event.player.ServerPostConnectEvent.
package com.velocitypowered.api.event.player;

import com.velocitypowered.api.proxy.Player;

/** Fired after a player has connected to a server; getCurrentServer() is the new one by then. */
public final class ServerPostConnectEvent {

    private final Player player;

    public ServerPostConnectEvent(Player player) {
        this.player = player;
    }

    public Player getPlayer() {
        return player;
    }
}
