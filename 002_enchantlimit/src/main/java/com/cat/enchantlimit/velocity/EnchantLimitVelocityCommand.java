/*
 * Handles /enchantlimitproxy on the proxy. Velocity first calls hasPermission, which admits
 * sources holding enchantlimit.admin or enchantlimit.use; execute then lowercases the first
 * argument and dispatches to a handler. reload, sync, status and the help listing check
 * enchantlimit.admin again, while info has no check of its own. reload and sync do no work here:
 * they call broadcastConfigSync or sendConfigSyncRequest on the shared EnchantLimitVelocity, which
 * sends the sync byte to backends.
 */
package com.cat.enchantlimit.velocity;

import com.velocitypowered.api.command.CommandSource;
import com.velocitypowered.api.command.SimpleCommand;
import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ProxyServer;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.slf4j.Logger;

/**
 * Command handler for Velocity proxy EnchantLimit commands
 */
public class EnchantLimitVelocityCommand implements SimpleCommand {
    
    private final EnchantLimitVelocity plugin;
    private final ProxyServer server;
    private final Logger logger;
    
    public EnchantLimitVelocityCommand(EnchantLimitVelocity plugin, ProxyServer server, Logger logger) {
        this.plugin = plugin;
        this.server = server;
        this.logger = logger;
    }
    
    @Override
    public void execute(Invocation invocation) {
        String[] args = invocation.arguments();
        CommandSource source = invocation.source();
        
        // No arguments shows help, which itself needs enchantlimit.admin, so a use-only source
        // gets the permission message instead.
        if (args.length == 0) {
            showHelp(invocation);
            return;
        }
        
        // Lowercasing makes RELOAD and Reload match the cases below; only sync looks at further
        // arguments.
        String subCommand = args[0].toLowerCase();
        
        switch (subCommand) {
            case "reload":
                handleReload(invocation);
                break;
            case "sync":
                handleSync(invocation, args);
                break;
            case "status":
                handleStatus(invocation);
                break;
            case "info":
                handleInfo(invocation);
                break;
            // An unknown word gets an error line followed by the help, which is subject to the
            // same admin check.
            default:
                source.sendMessage(Component.text("Unknown subcommand: " + subCommand, NamedTextColor.RED));
                showHelp(invocation);
                break;
        }
    }
    
    private void handleReload(Invocation invocation) {
        if (!invocation.source().hasPermission("enchantlimit.admin")) {
            invocation.source().sendMessage(Component.text("You don't have permission to use this command", NamedTextColor.RED));
            return;
        }
        
        // Reaches only backends that currently have players; the confirmation below is sent
        // regardless of how many were reached.
        plugin.broadcastConfigSync();
        invocation.source().sendMessage(Component.text("EnchantLimit reload request sent to all backend servers", NamedTextColor.GREEN));
        
        logger.info("Admin " + getSourceName(invocation) + " issued reload command");
    }
    
    private void handleSync(Invocation invocation, String[] args) {
        if (!invocation.source().hasPermission("enchantlimit.admin")) {
            invocation.source().sendMessage(Component.text("You don't have permission to use this command", NamedTextColor.RED));
            return;
        }
        
        // The target name is the second argument, as in sync <player>; anything after it is
        // ignored.
        if (args.length < 2) {
            invocation.source().sendMessage(Component.text("Usage: /enchantlimitproxy sync <player>", NamedTextColor.YELLOW));
            return;
        }
        
        String playerName = args[1];
        // Looks the name up among players connected to this proxy; an offline or unknown name
        // takes the second branch.
        server.getPlayer(playerName).ifPresentOrElse(
            player -> {
                // If the player is on no backend this sends nothing, yet the success line is still
                // shown because sendConfigSyncRequest reports no outcome.
                plugin.sendConfigSyncRequest(player);
                invocation.source().sendMessage(Component.text("Config sync sent to " + playerName, NamedTextColor.GREEN));
            },
            () -> invocation.source().sendMessage(Component.text("Player not found: " + playerName, NamedTextColor.RED))
        );
    }
    
    private void handleStatus(Invocation invocation) {
        if (!invocation.source().hasPermission("enchantlimit.admin")) {
            invocation.source().sendMessage(Component.text("You don't have permission to use this command", NamedTextColor.RED));
            return;
        }
        
        // Both counts are read at call time; the server count includes registered servers that may
        // be offline.
        int playerCount = server.getAllPlayers().size();
        int serverCount = server.getAllServers().size();
        
        invocation.source().sendMessage(Component.text("EnchantLimit Velocity Status", NamedTextColor.AQUA));
        invocation.source().sendMessage(Component.text("Version: 1.0.9", NamedTextColor.GRAY));
        invocation.source().sendMessage(Component.text("Connected Players: " + playerCount, NamedTextColor.GRAY));
        invocation.source().sendMessage(Component.text("Backend Servers: " + serverCount, NamedTextColor.GRAY));
    }
    
    /**
     * No permission check, so a source passing hasPermission with only enchantlimit.use can run
     * this.
     */
    private void handleInfo(Invocation invocation) {
        invocation.source().sendMessage(Component.text("EnchantLimit Velocity", NamedTextColor.AQUA));
        invocation.source().sendMessage(Component.text("Version: 1.0.9", NamedTextColor.GRAY));
        invocation.source().sendMessage(Component.text("Author: Alex (example_dev)", NamedTextColor.GRAY));
        invocation.source().sendMessage(Component.text("A network-wide enchantment limiter for Minecraft proxy servers", NamedTextColor.GRAY));
    }
    
    private void showHelp(Invocation invocation) {
        if (!invocation.source().hasPermission("enchantlimit.admin")) {
            invocation.source().sendMessage(Component.text("You don't have permission to use this command", NamedTextColor.RED));
            return;
        }
        
        invocation.source().sendMessage(Component.text("EnchantLimit Velocity Commands:", NamedTextColor.AQUA));
        invocation.source().sendMessage(Component.text("/enchantlimitproxy reload", NamedTextColor.YELLOW)
            .append(Component.text(" - Reload config on all servers", NamedTextColor.GRAY)));
        invocation.source().sendMessage(Component.text("/enchantlimitproxy sync <player>", NamedTextColor.YELLOW)
            .append(Component.text(" - Sync config for a specific player", NamedTextColor.GRAY)));
        invocation.source().sendMessage(Component.text("/enchantlimitproxy status", NamedTextColor.YELLOW)
            .append(Component.text(" - View proxy status", NamedTextColor.GRAY)));
        invocation.source().sendMessage(Component.text("/enchantlimitproxy info", NamedTextColor.YELLOW)
            .append(Component.text(" - View plugin information", NamedTextColor.GRAY)));
    }
    
    /**
     * Velocity checks this before execute; a source with only enchantlimit.use passes here, but of
     * the subcommands only info returns its content.
     */
    @Override
    public boolean hasPermission(Invocation invocation) {
        return invocation.source().hasPermission("enchantlimit.admin") || 
               invocation.source().hasPermission("enchantlimit.use");
    }
    
    /**
     * Any source that is not a Player, console or otherwise, is logged as Console.
     */
    private String getSourceName(Invocation invocation) {
        Object source = invocation.source();
        if (source instanceof Player) {
            return ((Player) source).getUsername();
        }
        return "Console";
    }
}
