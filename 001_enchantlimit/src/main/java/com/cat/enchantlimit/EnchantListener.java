package com.cat.enchantlimit;

import java.util.Locale;

import net.minecraft.class_12099;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

/**
 * Auto-tags items that an op's give or enchant commands produce, so the sanitizer leaves them
 * alone. ServerGamePacketListenerImplMixin calls this after the command has run.
 */
public final class EnchantListener {

    private EnchantListener() {
    }

    public static void handleCommand(class_3222 player, String message) {
        EnchantManager manager = EnchantManager.getInstance();
        if (player == null || !manager.isOpAutoTagOnCommands()) return;
        // Only ops tag items, with the same check the commands use.
        if (!player.method_64396().method_75037().hasPermission(class_12099.field_63211)) return;

        String[] parts = message.toLowerCase(Locale.ROOT).split("\\s+");
        if (parts.length == 0) return;
        String root = parts[0].startsWith("/") ? parts[0].substring(1) : parts[0];
        // The mod's own commands never tag.
        if (root.equals("enchantlimit") || root.equals("enchantlimitadmin")) return;

        MinecraftServer server = player.method_64396().method_9211();
        for (String kw : manager.getCommandAutoTagKeywords()) {
            String lowerKw = kw.toLowerCase(Locale.ROOT);
            boolean matched = false;
            for (String part : parts) {
                // "/give" becomes "give", while "minecraft:enchant" becomes "minecraftenchant".
                if (part.replaceAll("[^A-Za-z0-9_\\-]", "").equals(lowerKw)) {
                    matched = true;
                    break;
                }
            }
            if (!matched) continue;

            if (lowerKw.contains("enchant")) {
                // Each online player named in the arguments gets the held item tagged; without one,
                // the sender's.
                boolean foundTarget = false;
                for (int i = 1; i < parts.length; i++) {
                    class_3222 target = server.method_3760().method_14566(parts[i].replaceAll("[^A-Za-z0-9_\\-]", ""));
                    if (target != null) {
                        foundTarget = true;
                        manager.markItemIgnore(target.method_31548().method_7391());
                    }
                }
                if (!foundTarget) {
                    manager.markItemIgnore(player.method_31548().method_7391());
                }
            } else {
                manager.markItemIgnore(player.method_31548().method_7391());
            }
        }
    }
}
