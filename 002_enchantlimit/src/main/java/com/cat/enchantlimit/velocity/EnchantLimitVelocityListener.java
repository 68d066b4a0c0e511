package com.cat.enchantlimit.velocity;

import com.velocitypowered.api.event.PostOrder;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.connection.DisconnectEvent;
import com.velocitypowered.api.event.connection.PostLoginEvent;
import com.velocitypowered.api.event.player.ServerConnectedEvent;
import com.velocitypowered.api.event.player.ServerPostConnectEvent;
import com.velocitypowered.api.proxy.Player;

import org.slf4j.Logger;

/**
 * Event listener for Velocity proxy events
 */
public class EnchantLimitVelocityListener {
    
    private final EnchantLimitVelocity plugin;
    private final Logger logger;
    
    public EnchantLimitVelocityListener(EnchantLimitVelocity plugin, Logger logger) {
        this.plugin = plugin;
        this.logger = logger;
    }
    
    /**
     * Logs at debug level only, including the player's remote address.
     */
    @Subscribe(order = PostOrder.NORMAL)
    public void onPostLogin(PostLoginEvent event) {
        Player player = event.getPlayer();
        logger.debug("Player " + player.getUsername() + " (" + player.getRemoteAddress() + ") connected via proxy");
    }
    
    @Subscribe(order = PostOrder.NORMAL)
    public void onDisconnect(DisconnectEvent event) {
        Player player = event.getPlayer();
        logger.debug("Player " + player.getUsername() + " disconnected from proxy");
    }
    
    /**
     * Fires each time a backend connection completes, including switches between servers. Each
     * server a player joins gets a sync request through sendConfigSyncRequest once the player is on
     * it, in onServerPostConnect.
     */
    @Subscribe(order = PostOrder.NORMAL)
    public void onServerConnected(ServerConnectedEvent event) {
        Player player = event.getPlayer();
        String serverName = event.getServer().getServerInfo().getName();
        logger.debug("Player " + player.getUsername() + " connected to backend server: " + serverName);
    }

    /**
     * The player's current server is the new one only once the connection has completed.
     */
    @Subscribe(order = PostOrder.NORMAL)
    public void onServerPostConnect(ServerPostConnectEvent event) {
        // Send config sync to the newly connected server
        plugin.sendConfigSyncRequest(event.getPlayer());
    }
}
