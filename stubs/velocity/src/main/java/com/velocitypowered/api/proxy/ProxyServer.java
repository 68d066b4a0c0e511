// Stand-in for Velocity's com.velocitypowered.api.proxy.ProxyServer.
package com.velocitypowered.api.proxy;

import com.velocitypowered.api.command.CommandManager;
import com.velocitypowered.api.event.EventManager;
import com.velocitypowered.api.proxy.messages.ChannelRegistrar;
import com.velocitypowered.api.proxy.server.RegisteredServer;

import java.util.Collection;
import java.util.Optional;

/**
 * Declares only a few of Velocity's ProxyServer methods.
 */
public interface ProxyServer {

    ChannelRegistrar getChannelRegistrar();

    EventManager getEventManager();

    CommandManager getCommandManager();

    Collection<RegisteredServer> getAllServers();

    Collection<Player> getAllPlayers();

    /** The online player with that username, case-insensitive. */
    Optional<Player> getPlayer(String username);
}
