/*
 * Registers /enchantlimit, which either lists enchantment limits or sets one. Without a level, a
 * player source gets EnchantLimitGuiScreenHandler and any other source gets a paged text list,
 * both filtered by the optional first word. With a level, the value is parsed and stored through
 * EnchantManager.setLimit. Negative levels and the unlimited keywords are all stored as
 * Integer.MAX_VALUE, which the reply and the text list both show as UNLIMITED.
 */
package com.cat.enchantlimit;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;

import java.util.List;
import java.util.Locale;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.minecraft.class_12099;
import net.minecraft.class_124;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2172;
import net.minecraft.class_2561;
import net.minecraft.class_3222;
import net.minecraft.class_5250;

public final class EnchantCommand {
    /**
     * These are completion hints only. parseLevel also accepts values not listed here, such as
     * "*", larger integers or the keywords in other cases.
     */
    private static final List<String> LEVEL_SUGGESTIONS = List.of("0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "-1", "infinite", "unlimited");

    private EnchantCommand() {
    }

    /**
     * The same permission requirement as the admin command guards the whole tree. The enchant word
     * gets suggestions from getEnchantNames, but when no level follows it is used as a free-text
     * list filter rather than checked against those names.
     */
    public static void register() {
        CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) -> dispatcher.register(
                class_2170.method_9247("enchantlimit")
                        .requires(source -> source.method_75037().hasPermission(class_12099.field_63211))
                        .executes(EnchantCommand::handleNoArgs)
                        .then(class_2170.method_9244("enchant", StringArgumentType.word())
                                .suggests((ctx, builder) -> class_2172.method_9265(EnchantManager.getInstance().getEnchantNames(), builder))
                                .executes(ctx -> openList(ctx, StringArgumentType.getString(ctx, "enchant"), 0))
                                .then(class_2170.method_9244("level", StringArgumentType.string())
                                        .suggests((ctx, builder) -> class_2172.method_9265(LEVEL_SUGGESTIONS, builder))
                                        .executes(EnchantCommand::handleSetLimit)))
        ));
    }

    /**
     * An empty filter matches every name, because every string contains the empty string.
     */
    private static int handleNoArgs(CommandContext<class_2168> context) {
        return openList(context, "", 0);
    }

    private static int handleSetLimit(CommandContext<class_2168> context) {
        class_2168 source = context.getSource();
        String enchantName = StringArgumentType.getString(context, "enchant");
        String levelString = StringArgumentType.getString(context, "level");
        // Example: "infinite" parses to -1 and "-5" to -5, and both become Integer.MAX_VALUE
        // below. "7" stays 7, while "abc" yields null and is rejected before the manager is
        // touched.
        Integer parsed = parseLevel(levelString);
        if (parsed == null) {
            source.method_9213(class_2561.method_43470("Invalid level: " + levelString)
                    .method_27692(class_124.field_1061));
            return 1;
        }
        int level = parsed;
        if (level < 0) {
            level = Integer.MAX_VALUE;
        }
        EnchantManager manager = EnchantManager.getInstance();
        // A false return from setLimit is reported as an unknown enchant name.
        if (!manager.setLimit(enchantName, level)) {
            source.method_9213(class_2561.method_43470("Unknown enchant: " + enchantName)
                    .method_27692(class_124.field_1061));
            return 1;
        }
        String levelText = level == Integer.MAX_VALUE ? "UNLIMITED" : String.valueOf(level);
        boolean unlimited = level == Integer.MAX_VALUE;
        source.method_9226(() -> class_2561.method_43470("Set enchant limit of ")
                .method_27692(class_124.field_1075)
                .method_10852(class_2561.method_43470(enchantName).method_27692(class_124.field_1054))
                .method_10852(class_2561.method_43470(" to ").method_27692(class_124.field_1075))
                .method_10852(class_2561.method_43470(levelText)
                        .method_27692(unlimited ? class_124.field_1065 : class_124.field_1060)), false);
        return 1;
    }

    /**
     * Player sources get the GUI and every other source gets the text list; filter and page pass
     * through unchanged.
     */
    private static int openList(CommandContext<class_2168> context, String filter, int page) {
        class_2168 source = context.getSource();
        if (source.method_9228() instanceof class_3222 player) {
            EnchantLimitGuiScreenHandler.open(player, filter, page);
        } else {
            printTextList(source, filter, page);
        }
        return 1;
    }

    private static void printTextList(class_2168 source, String filter, int page) {
        EnchantManager manager = EnchantManager.getInstance();
        // Filtering is a case-insensitive substring match under Locale.ROOT, and the matches are
        // then sorted.
        List<String> names = manager.getEnchantNames().stream()
                .filter(name -> name.toLowerCase(Locale.ROOT).contains(filter.toLowerCase(Locale.ROOT)))
                .sorted()
                .toList();
        // Pages hold 45 names. Example: 46 names give 45 / 45 = 1, so two pages; 45 names give 0,
        // so one page. With no names, (-1) / 45 is 0 in integer division, so the header still
        // shows 1/1 and no rows follow.
        int maxPage = Math.max(0, (names.size() - 1) / 45);
        // This only clamps from above: a page past the end shows the last page.
        page = Math.min(page, maxPage);
        // This copy is needed because page is reassigned, and the lambda below can only capture an
        // effectively final variable.
        final int finalPage = page;

        source.method_9226(() -> class_2561.method_43470("Enchant Limits [" + (finalPage + 1) + "/" + (maxPage + 1) + "] " + filter)
                .method_27692(class_124.field_1064), false);
        // Example: page 1 of 100 names covers indices 45 to 89.
        int start = finalPage * 45;
        int end = Math.min(start + 45, names.size());
        for (int i = start; i < end; i++) {
            String name = names.get(i);
            // Limits set by command are stored under the full id, and hasLimit/getLimit fall back
            // from it to a path-only key.
            String key = "minecraft:" + name;
            class_5250 message = class_2561.method_43470(name).method_27692(class_124.field_1065)
                    .method_10852(class_2561.method_43470(" - MAX: ").method_27692(class_124.field_1075));
            // Names without a stored limit show getVanillaMaxLevel, which is looked up with the
            // bare name rather than the prefixed key.
            if (!manager.hasLimit(key)) {
                message.method_10852(class_2561.method_43470(String.valueOf(manager.getVanillaMaxLevel(name))).method_27692(class_124.field_1054));
            } else {
                int limit = manager.getLimit(key);
                message.method_10852(class_2561.method_43470(limit == Integer.MAX_VALUE ? "UNLIMITED" : String.valueOf(limit))
                        .method_27692(limit == Integer.MAX_VALUE ? class_124.field_1065 : class_124.field_1060));
            }
            source.method_9226(() -> message, false);
        }
        source.method_9226(() -> class_2561.method_43470("Use /enchantlimit <filter> <page> to navigate")
                .method_27692(class_124.field_1080), false);
    }

    // Returns -1 for the "unlimited" keywords and null for unparseable input.
    private static Integer parseLevel(String levelString) {
        if (levelString.equals("-1") || levelString.equals("*") || levelString.equalsIgnoreCase("infinite") || levelString.equalsIgnoreCase("unlimited")) {
            return -1;
        }
        try {
            // Input too large for int, such as 99999999999, throws here and so is invalid, not
            // unlimited.
            return Integer.parseInt(levelString);
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
