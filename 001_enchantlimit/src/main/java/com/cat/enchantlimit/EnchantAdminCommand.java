/*
 * Registers the /enchantlimitadmin command tree with Brigadier through Fabric's command
 * registration callback and routes each subcommand to a static handler. Each handler reads the
 * command source, or a player looked up by name, and hands the actual work (marking, unmarking,
 * rescanning, interval and config changes) to the shared EnchantManager singleton. It then replies
 * with a text message. Only checkupdates is asynchronous: it replies when the update checker's
 * future completes. Every handler returns 1, whether it succeeded or rejected its input, so the
 * command result does not tell the two apart.
 */
package com.cat.enchantlimit;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import java.util.List;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.minecraft.class_12099;
import net.minecraft.class_124;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2172;
import net.minecraft.class_2561;
import net.minecraft.class_3222;

public final class EnchantAdminCommand {
    /**
     * These names are used only in the usage reply from showUsage. The tree below is built
     * separately, so a new subcommand must be added in both places before the reply mentions it.
     */
    private static final List<String> SUBCOMMANDS = List.of(
            "checkignore",
            "mark",
            "unmark",
            "rescan",
            "setsanitize",
            "reload",
            "checkupdates",
            "update",
            "version"
    );

    private EnchantAdminCommand() {
    }

    /**
     * This registers a listener rather than commands. The tree is built inside the lambda when
     * Fabric fires the callback with the dispatcher.
     */
    public static void register() {
        CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) -> {
            // The requires check sits on the root, so Brigadier applies it to every branch: a
            // source that fails it can neither run nor be suggested any subcommand. Running the
            // bare root shows the usage line.
            LiteralArgumentBuilder<class_2168> root = class_2170.method_9247("enchantlimitadmin")
                    .requires(source -> source.method_75037().hasPermission(class_12099.field_63211))
                    .executes(EnchantAdminCommand::showUsage);

            root.then(class_2170.method_9247("checkignore")
                    .executes(EnchantAdminCommand::checkIgnore));

            // Mark has three forms. With no argument it marks the caller's held item. With a
            // player name it marks that player's items. With a name and a material it narrows the
            // marking to one item, and material suggestions come from EnchantManager's item names.
            // Both arguments are single words, so a space ends each one.
            root.then(class_2170.method_9247("mark")
                    .executes(EnchantAdminCommand::markSelf)
                    .then(class_2170.method_9244("player", StringArgumentType.word())
                            .executes(ctx -> markPlayer(ctx, StringArgumentType.getString(ctx, "player"), null))
                            .then(class_2170.method_9244("material", StringArgumentType.word())
                                    .suggests((ctx, builder) -> class_2172.method_9265(EnchantManager.getInstance().getItemNames(), builder))
                                    .executes(ctx -> markPlayer(ctx, StringArgumentType.getString(ctx, "player"), StringArgumentType.getString(ctx, "material"))))));

            // Unlike mark, unmark takes no material argument, so the by-player form always passes
            // a null filter.
            root.then(class_2170.method_9247("unmark")
                    .executes(EnchantAdminCommand::unmarkSelf)
                    .then(class_2170.method_9244("player", StringArgumentType.word())
                            .executes(ctx -> unmarkPlayer(ctx, StringArgumentType.getString(ctx, "player")))));

            // The target is one word. "self" and "all", in any case, are keywords handled in
            // rescan, and anything else is treated as a player name. The literal "force" after a
            // target sets force to true, so a rescan without a target can never be forced.
            root.then(class_2170.method_9247("rescan")
                    .executes(ctx -> rescan(ctx, null, false))
                    .then(class_2170.method_9244("target", StringArgumentType.word())
                            .executes(ctx -> rescan(ctx, StringArgumentType.getString(ctx, "target"), false))
                            .then(class_2170.method_9247("force")
                                    .executes(ctx -> rescan(ctx, StringArgumentType.getString(ctx, "target"), true)))));

            // Brigadier rejects values outside 1..3600 while parsing, so setSanitize never sees
            // zero, a negative number or anything above an hour.
            root.then(class_2170.method_9247("setsanitize")
                    .then(class_2170.method_9244("seconds", IntegerArgumentType.integer(1, 3600))
                            .executes(EnchantAdminCommand::setSanitize)));

            root.then(class_2170.method_9247("reload")
                    .executes(EnchantAdminCommand::reload));

            root.then(class_2170.method_9247("version")
                    .executes(EnchantAdminCommand::version));

            root.then(class_2170.method_9247("checkupdates")
                    .executes(EnchantAdminCommand::checkUpdates));

            root.then(class_2170.method_9247("update")
                    .executes(EnchantAdminCommand::update));

            // The root is registered only after all branches are attached. then() adds the child
            // to root itself, which is why its return values above are discarded.
            dispatcher.register(root);
        });
    }

    private static int showUsage(CommandContext<class_2168> context) {
        context.getSource().method_9226(() -> class_2561.method_43470("EnchantLimit admin commands: " + String.join(", ", SUBCOMMANDS))
                .method_27692(class_124.field_1075), false);
        return 1;
    }

    /**
     * Reports two separate flags for the held stack: isItemIgnored and isItemMarked are asked
     * independently and each is printed as YES or NO, so any of the four combinations can appear.
     * Non-player sources are refused because the check needs a held item, and an empty stack is
     * refused before EnchantManager is consulted.
     */
    private static int checkIgnore(CommandContext<class_2168> context) {
        class_2168 source = context.getSource();
        if (!(source.method_9228() instanceof class_3222 player)) {
            source.method_9213(class_2561.method_43470("This command can only be used by players.")
                    .method_27692(class_124.field_1061));
            return 1;
        }

        class_1799 held = player.method_31548().method_7391();
        if (held.method_7960()) {
            player.method_64398(class_2561.method_43470("Hold an item to check.")
                    .method_27692(class_124.field_1061));
            return 1;
        }

        EnchantManager manager = EnchantManager.getInstance();
        boolean ignored = manager.isItemIgnored(held);
        boolean marked = manager.isItemMarked(held);
        player.method_64398(class_2561.method_43470("EnchantLimit Ignore: ")
                .method_27692(class_124.field_1075)
                .method_10852(class_2561.method_43470(ignored ? "YES" : "NO")
                        .method_27692(ignored ? class_124.field_1060 : class_124.field_1061)));
        player.method_64398(class_2561.method_43470("Sanitize Mark: ")
                .method_27692(class_124.field_1075)
                .method_10852(class_2561.method_43470(marked ? "YES" : "NO")
                        .method_27692(marked ? class_124.field_1060 : class_124.field_1061)));
        return 1;
    }

    /**
     * With no argument the caller's own held stack is marked. A non-player source has nothing to
     * hold, so it gets the usage text for the by-name form instead.
     */
    private static int markSelf(CommandContext<class_2168> context) {
        class_2168 source = context.getSource();
        if (!(source.method_9228() instanceof class_3222 player)) {
            source.method_9213(class_2561.method_43470("Usage: /enchantlimitadmin mark <player> [material]")
                    .method_27692(class_124.field_1061));
            return 1;
        }
        EnchantManager.getInstance().markItemIgnore(player.method_31548().method_7391());
        player.method_64398(class_2561.method_43470("Marked held item.")
                .method_27692(class_124.field_1075));
        return 1;
    }

    /**
     * A null material skips item resolution and passes a null filter. A non-null material must
     * resolve through resolveItem, and a null result stops before anything is marked. Example:
     * "mark X unknownthing" replies "Unknown material: unknownthing" and marks nothing.
     */
    private static int markPlayer(CommandContext<class_2168> context, String name, String material) {
        class_2168 source = context.getSource();
        // A null result from the name lookup is reported as "Player not found" before any marking
        // happens.
        class_3222 target = source.method_9211().method_3760().method_14566(name);
        if (target == null) {
            source.method_9213(class_2561.method_43470("Player not found: " + name)
                    .method_27692(class_124.field_1061));
            return 1;
        }
        class_1792 filter = null;
        if (material != null) {
            filter = EnchantManager.getInstance().resolveItem(material);
            if (filter == null) {
                source.method_9213(class_2561.method_43470("Unknown material: " + material)
                        .method_27692(class_124.field_1061));
                return 1;
            }
        }
        EnchantManager.getInstance().markIgnoreItemsForPlayer(target, filter);
        // The reply uses the name from the found player's profile rather than the typed argument.
        source.method_9226(() -> class_2561.method_43470("Marked items for " + target.method_7334().name())
                .method_27692(class_124.field_1075), false);
        return 1;
    }

    /**
     * Mirrors markSelf for removal. A non-player source gets the usage text for the by-name form.
     */
    private static int unmarkSelf(CommandContext<class_2168> context) {
        class_2168 source = context.getSource();
        if (!(source.method_9228() instanceof class_3222 player)) {
            source.method_9213(class_2561.method_43470("Usage: /enchantlimitadmin unmark <player>")
                    .method_27692(class_124.field_1061));
            return 1;
        }
        EnchantManager.getInstance().unmarkItem(player.method_31548().method_7391());
        player.method_64398(class_2561.method_43470("Unmarked held item.")
                .method_27692(class_124.field_1075));
        return 1;
    }

    /**
     * Clears marks on the named player's items with a null filter, because the unmark branch has
     * no material argument.
     */
    private static int unmarkPlayer(CommandContext<class_2168> context, String name) {
        class_2168 source = context.getSource();
        class_3222 target = source.method_9211().method_3760().method_14566(name);
        if (target == null) {
            source.method_9213(class_2561.method_43470("Player not found: " + name)
                    .method_27692(class_124.field_1061));
            return 1;
        }
        EnchantManager.getInstance().unmarkItemsForPlayer(target, null);
        source.method_9226(() -> class_2561.method_43470("Unmarked items for " + target.method_7334().name())
                .method_27692(class_124.field_1075), false);
        return 1;
    }

    /**
     * The target is resolved in this order: null or "self" means the calling player, "all" means
     * everyone through sanitizeAll, and anything else is looked up by name. The keywords are
     * checked first, so a player actually named "all" or "self" cannot be rescanned by name. force
     * is passed to the manager unchanged.
     */
    private static int rescan(CommandContext<class_2168> context, String target, boolean force) {
        class_2168 source = context.getSource();
        EnchantManager manager = EnchantManager.getInstance();

        if (target == null || target.equalsIgnoreCase("self")) {
            // A console running the bare rescan, or "rescan self", has no player behind it and
            // gets "Player not found: self".
            if (!(source.method_9228() instanceof class_3222 player)) {
                source.method_9213(class_2561.method_43470("Player not found: self")
                        .method_27692(class_124.field_1061));
                return 1;
            }
            manager.sanitizePlayerImmediate(player, force);
            source.method_9226(() -> class_2561.method_43470("Rescanned " + player.method_7334().name() + (force ? " (force)" : ""))
                    .method_27692(class_124.field_1075), false);
            return 1;
        }

        if (target.equalsIgnoreCase("all")) {
            // There is no per-player reply here; the message only confirms that sanitizeAll was
            // called.
            manager.sanitizeAll(force);
            source.method_9226(() -> class_2561.method_43470("Rescanned all players" + (force ? " (force)" : ""))
                    .method_27692(class_124.field_1075), false);
            return 1;
        }

        class_3222 player = source.method_9211().method_3760().method_14566(target);
        if (player == null) {
            source.method_9213(class_2561.method_43470("Player not found: " + target)
                    .method_27692(class_124.field_1061));
            return 1;
        }
        manager.sanitizePlayerImmediate(player, force);
        source.method_9226(() -> class_2561.method_43470("Rescanned " + player.method_7334().name() + (force ? " (force)" : ""))
                .method_27692(class_124.field_1075), false);
        return 1;
    }

    /**
     * The int argument, already limited to 1..3600, is widened to long for
     * setSanitizeIntervalSeconds. Example: "setsanitize 30" stores 30 and replies "Sanitize
     * interval set to 30s".
     */
    private static int setSanitize(CommandContext<class_2168> context) {
        long seconds = IntegerArgumentType.getInteger(context, "seconds");
        EnchantManager.getInstance().setSanitizeIntervalSeconds(seconds);
        context.getSource().method_9226(() -> class_2561.method_43470("Sanitize interval set to " + seconds + "s")
                .method_27692(class_124.field_1075), false);
        return 1;
    }

    /**
     * The reply is sent after EnchantManager.reload returns and is the same whatever that call
     * did.
     */
    private static int reload(CommandContext<class_2168> context) {
        EnchantManager.getInstance().reload();
        context.getSource().method_9226(() -> class_2561.method_43470("Reloaded EnchantLimit config.")
                .method_27692(class_124.field_1075), false);
        return 1;
    }

    private static int version(CommandContext<class_2168> context) {
        context.getSource().method_9226(() -> class_2561.method_43470("EnchantLimit version: ")
                .method_27692(class_124.field_1075)
                .method_10852(class_2561.method_43470(EnchantLimitMod.version())
                        .method_27692(class_124.field_1054)), false);
        return 1;
    }

    /**
     * Starts an asynchronous fetch and returns 1 at once; the reply is sent later from the
     * future's callback, using the source captured here. There are three outcomes. "unknown" gives
     * a not-available error. A version that isNewerVersion ranks above the current one gives the
     * update notice plus the project page link. Anything else, including an equal version, reports
     * up to date.
     */
    private static int checkUpdates(CommandContext<class_2168> context) {
        class_2168 source = context.getSource();
        UpdateChecker checker = EnchantLimitMod.updateChecker;
        String current = EnchantLimitMod.version();
        // "unknown" stands for any failed fetch.
        checker.fetchLatestVersionAsync().thenAccept(latest -> {
            if (latest.equals("unknown")) {
                source.method_9213(class_2561.method_43470("Update info not available yet. Try again later.")
                        .method_27692(class_124.field_1061));
            } else if (checker.isNewerVersion(latest, current)) {
                source.method_9226(() -> class_2561.method_43470("EnchantLimit update available: ")
                        .method_27692(class_124.field_1075)
                        .method_10852(class_2561.method_43470(latest).method_27692(class_124.field_1054))
                        .method_10852(class_2561.method_43470(" - " + checker.getProjectPageUrl()).method_27692(class_124.field_1080)), false);
            } else {
                source.method_9226(() -> class_2561.method_43470("EnchantLimit is up to date (" + current + ").")
                        .method_27692(class_124.field_1075), false);
            }
        });
        return 1;
    }

    /**
     * Nothing is updated here; the handler only replies with a fixed error text that points to a
     * manual download.
     */
    private static int update(CommandContext<class_2168> context) {
        context.getSource().method_9213(class_2561.method_43470("Auto-update is not available in the Fabric port. Download the latest version from Modrinth.")
                .method_27692(class_124.field_1061));
        return 1;
    }
}
