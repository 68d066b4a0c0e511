// Stand-in for Velocity's com.velocitypowered.api.event.connection.PostLoginEvent.
package com.velocitypowered.api.event.connection;

import com.velocitypowered.api.proxy.Player;

/** Fired once a player has logged in to the proxy. */
public final class PostLoginEvent {

    private final Player player;

    public PostLoginEvent(Player player) {
        this.player = player;
    }

    public Player getPlayer() {
        return player;
    }
}
