/*
 * Proxy-side half of a sync scheme: it asks backend servers to resync their configuration by
 * sending a one-byte message with value 1 over the plugin channel enchantlimit:main. On
 * ProxyInitializeEvent it creates the data directory and registers the channel. It then registers
 * EnchantLimitVelocityListener and EnchantLimitVelocityCommand, which both call back into
 * sendConfigSyncRequest or broadcastConfigSync. Each message travels over a player's current
 * backend connection, so a backend can only be reached while some player is on it.
 */
package com.cat.enchantlimit.velocity;

import com.google.inject.Inject;
import com.velocitypowered.api.command.CommandManager;
import com.velocitypowered.api.event.PostOrder;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.connection.DisconnectEvent;
import com.velocitypowered.api.event.connection.PostLoginEvent;
import com.velocitypowered.api.event.proxy.ProxyInitializeEvent;
import com.velocitypowered.api.event.proxy.ProxyShutdownEvent;
import com.velocitypowered.api.plugin.annotation.DataDirectory;
import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ProxyServer;
import com.velocitypowered.api.proxy.ServerConnection;
import com.velocitypowered.api.proxy.messages.ChannelIdentifier;
import com.velocitypowered.api.proxy.messages.MinecraftChannelIdentifier;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;

/**
 * EnchantLimit Velocity Proxy Plugin
 * Sends config sync requests to backend servers
 */
public class EnchantLimitVelocity {
    
    private final ProxyServer server;
    private final Logger logger;
    private final Path dataDirectory;
    
    // Enchantment limits cache
    private final Map<String, Integer> enchantLimits = new HashMap<>();
    
    // Plugin channel for backend communication
    private final ChannelIdentifier channelId;
    
    /**
     * Velocity's injector supplies the proxy, a logger and this plugin's data folder; the channel
     * identifier built here is the one object used for both registration and every send.
     */
    @Inject
    public EnchantLimitVelocity(ProxyServer server, Logger logger, @DataDirectory Path dataDirectory) {
        this.server = server;
        this.logger = logger;
        this.dataDirectory = dataDirectory;
        // Namespace enchantlimit, name main; backends must register this same identifier to
        // receive these messages.
        this.channelId = MinecraftChannelIdentifier.from("enchantlimit:main");
    }
    
    @Subscribe(order = PostOrder.NORMAL)
    public void onProxyInitialize(ProxyInitializeEvent event) {
        try {
            // Create data directory if it doesn't exist
            Files.createDirectories(dataDirectory);
        } catch (Exception e) {
            // A failure here is only logged; channel, listener and command registration below
            // still run.
            logger.error("Failed to create plugin directory", e);
        }
            
        // Register plugin channel
        server.getChannelRegistrar().register(channelId);
            
        // Register event listeners
        server.getEventManager().register(this, new EnchantLimitVelocityListener(this, logger));
            
        // Register commands
        CommandManager commandManager = server.getCommandManager();
        // The reload and sync subcommands end up in broadcastConfigSync and sendConfigSyncRequest
        // on this instance.
        commandManager.register("enchantlimitproxy", new EnchantLimitVelocityCommand(this, server, logger));
            
        logger.info("EnchantLimit (Velocity) enabled v1.0.9");
        // Counts servers registered with the proxy, whether or not they are online.
        logger.info("Server count: " + server.getAllServers().size());
    }
    
    @Subscribe(order = PostOrder.NORMAL)
    public void onPostLogin(PostLoginEvent event) {
        Player player = event.getPlayer();
        logger.info("Player " + player.getUsername() + " connected via proxy");
        
        // Send current config to player's server if connected
        if (player.getCurrentServer().isPresent()) {
            sendConfigSyncRequest(player);
        }
    }
    
    @Subscribe(order = PostOrder.NORMAL)
    public void onDisconnect(DisconnectEvent event) {
        logger.info("Player " + event.getPlayer().getUsername() + " disconnected");
    }
    
    @Subscribe(order = PostOrder.NORMAL)
    public void onProxyShutdown(ProxyShutdownEvent event) {
        logger.info("EnchantLimit (Velocity) disabled");
    }
    
    /**
     * Sends a config sync request to a player's backend server
     * 
     * @param player The player to sync config for
     */
    public void sendConfigSyncRequest(Player player) {
        // Without a current backend there is no connection to carry the message, so nothing is
        // sent and the caller gets no signal either way.
        if (player.getCurrentServer().isPresent()) {
            // Send plugin message to backend server
            player.getCurrentServer().get().sendPluginMessage(channelId, new byte[]{1}); // 1 = config sync request
        }
    }
    
    /**
     * Broadcasts a config sync request to all backend servers
     */
    public void broadcastConfigSync() {
        // Sends once per player, so a backend with three players receives three identical requests
        // and a backend with no players receives none.
        for (Player player : server.getAllPlayers()) {
            if (player.getCurrentServer().isPresent()) {
                player.getCurrentServer().get().sendPluginMessage(channelId, new byte[]{1});
            }
        }
    }
    
    public ProxyServer getProxyServer() {
        return server;
    }
    
    public Logger getLogger() {
        return logger;
    }
    
    public Path getDataDirectory() {
        return dataDirectory;
    }
    
    public ChannelIdentifier getChannelId() {
        return channelId;
    }
    
    /**
     * Returns the field itself, so changes the caller makes are seen by this instance.
     */
    public Map<String, Integer> getEnchantLimits() {
        return enchantLimits;
    }
}
