package com.cat.enchantlimit;

import java.util.List;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_155;
import net.minecraft.class_5455;
import net.minecraft.server.MinecraftServer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Fabric entry point. Registers the commands, loads the config once the server has started, runs
 * the periodic sanitize every sanitize-interval-seconds and starts the update check.
 */
public class EnchantLimitMod implements ModInitializer {
    public static final String MOD_ID = "enchantlimit";
    public static final Logger LOGGER = LoggerFactory.getLogger("EnchantLimit");

    private static MinecraftServer server;
    // Read by /enchantlimitadmin checkupdates.
    static UpdateChecker updateChecker;
    private int ticksSinceSanitize = 0;

    @Override
    public void onInitialize() {
        EnchantCommand.register();
        EnchantAdminCommand.register();
        updateChecker = new UpdateChecker(5 * 60 * 1000L, "enchant-limit", List.of("fabric"), class_155.method_16673().comp_4025());

        ServerLifecycleEvents.SERVER_STARTED.register(started -> {
            server = started;
            EnchantManager.getInstance().onServerStart(started);
            updateChecker.checkForUpdatesAsync();
        });

        // 20 ticks make a second, so an interval of 5 seconds sanitizes every 100 ticks.
        ServerTickEvents.END_SERVER_TICK.register(ticking -> {
            if (++ticksSinceSanitize >= EnchantManager.getInstance().getSanitizeIntervalSeconds() * 20L) {
                ticksSinceSanitize = 0;
                EnchantManager.getInstance().sanitizeAll(ticking, false);
            }
        });
    }

    /**
     * Null until the server has started.
     */
    public static class_5455 registryAccess() {
        return server == null ? null : server.method_30611();
    }

    public static String version() {
        return FabricLoader.getInstance().getModContainer(MOD_ID)
                .map(mod -> mod.getMetadata().getVersion().getFriendlyString())
                .orElse("unknown");
    }
}
