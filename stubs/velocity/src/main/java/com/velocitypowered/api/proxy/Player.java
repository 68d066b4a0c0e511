// Stand-in for Velocity's com.velocitypowered.api.proxy.Player.
package com.velocitypowered.api.proxy;

import com.velocitypowered.api.command.CommandSource;

import java.net.InetSocketAddress;
import java.util.Optional;

/** A player connected to the proxy. */
public interface Player extends CommandSource {

    String getUsername();

    InetSocketAddress getRemoteAddress();

    /** The backend connection, empty until the player has connected to a server. */
    Optional<ServerConnection> getCurrentServer();
}
