/*
 * Entry point that Velocity loads through the @Plugin annotation. On ProxyInitializeEvent it
 * builds an EnchantLimitVelocity from the same injected proxy, logger and data folder. It then
 * registers the listener and the /enchantlimitproxy command against that instance, with this
 * bootstrap passed as the owning plugin object to the event manager.
 */
package com.cat.enchantlimit.velocity;

import com.google.inject.Inject;
import com.velocitypowered.api.command.CommandManager;
import com.velocitypowered.api.event.PostOrder;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.proxy.ProxyInitializeEvent;
import com.velocitypowered.api.event.proxy.ProxyShutdownEvent;
import com.velocitypowered.api.plugin.Plugin;
import com.velocitypowered.api.plugin.annotation.DataDirectory;
import com.velocitypowered.api.proxy.ProxyServer;

import java.nio.file.Path;

import org.slf4j.Logger;

@Plugin(
    id = "enchantlimit",
    name = "EnchantLimit",
    version = "1.0.9",
    description = "Network-wide enchantment level limiter",
    authors = {"Alex (example_dev)"}
)
public class EnchantLimitVelocityBootstrap {

    private final ProxyServer server;
    private final Logger logger;
    private final Path dataDirectory;
    // Null until onProxyInitialize runs, and stays null if the constructor throws.
    private EnchantLimitVelocity plugin;

    @Inject
    public EnchantLimitVelocityBootstrap(ProxyServer server, Logger logger, @DataDirectory Path dataDirectory) {
        this.server = server;
        this.logger = logger;
        this.dataDirectory = dataDirectory;
    }

    @Subscribe(order = PostOrder.NORMAL)
    public void onProxyInitialize(ProxyInitializeEvent event) {
        // One try covers every step, so an exception skips all steps after it: if listener
        // registration throws, the command is never registered, and the error is only logged.
        try {
            // Initialize main plugin
            this.plugin = new EnchantLimitVelocity(server, logger, dataDirectory);
            
            // Register event listeners
            server.getEventManager().register(this, new EnchantLimitVelocityListener(plugin, logger));
            
            // Register commands
            CommandManager commandManager = server.getCommandManager();
            // The command is given the EnchantLimitVelocity instance, not this bootstrap, so its
            // reload and sync go through that instance's channel.
            commandManager.register("enchantlimitproxy", new EnchantLimitVelocityCommand(plugin, server, logger));
            
            logger.info("EnchantLimit (Velocity) enabled v1.0.9");
            logger.info("Server count: " + server.getAllServers().size());
            
        } catch (Exception e) {
            // Initialization failures are logged rather than rethrown, so the proxy keeps starting
            // without this command.
            logger.error("Failed to initialize EnchantLimit", e);
        }
    }

    @Subscribe(order = PostOrder.NORMAL)
    public void onProxyShutdown(ProxyShutdownEvent event) {
        logger.info("EnchantLimit (Velocity) disabled");
    }
}
