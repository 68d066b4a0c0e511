/*
 * Runs the enchantlimitadmin command: the first argument picks a subcommand, most branches check
 * the enchantlimit.admin permission, and the code checks player names, materials, enchantments and
 * numbers before passing the work to the shared EnchantLimit.instance or its listener and
 * updateChecker fields. Each branch replies to the sender in chat and returns true, so Bukkit
 * never falls back to the usage text from the command definition. Tab completion suggests
 * subcommands, online players, material names, enchantment keys and levels, depending on the
 * argument position. The per-item limit subcommands go through handleItemLimit, which lists and
 * edits limits stored by material name and then by enchantment key.
 */
package com.cat.enchantlimit;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * One object acts as both the executor and the tab completer for the same command.
 */
public class EnchantAdminCommand implements CommandExecutor, TabCompleter {
    /**
     * Needs EnchantLimit.instance to be set before construction, and needs the command to be
     * declared for the plugin; otherwise getCommand returns null and this line throws.
     */
    public EnchantAdminCommand() {
        EnchantLimit.instance.getCommand("enchantlimitadmin").setTabCompleter(this);
    }

    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
        // With no arguments, the sender only gets the list of subcommand names.
        if (args.length == 0) {
            sender.sendMessage(ChatColor.AQUA + "EnchantLimit admin commands: checkignore, mark, unmark, rescan, setsanitize, itemlimit, reload, checkupdates, update, version");
            return true;
        }
        // Lowercasing with Locale.ROOT lets "MARK" or "Mark" match the cases below on any server
        // locale.
        String sub = args[0].toLowerCase(Locale.ROOT);
        switch (sub) {
            case "checkignore":
                // This branch reads the sender's main hand, so the console gets an error instead,
                // and no permission check runs here.
                if (sender instanceof Player p) {
                    ItemStack held = p.getInventory().getItemInMainHand();
                    // An empty hand is reported before either lookup runs, so neither check ever
                    // receives air.
                    if (held == null || held.getType().isAir()) {
                        p.sendMessage(ChatColor.RED + "Hold an item to check.");
                        return true;
                    }
                    // Both flags are looked up and shown separately, so an item can show any mix
                    // of YES and NO.
                    boolean ignored = EnchantLimit.instance.isItemIgnored(held);
                    boolean marked = EnchantLimit.instance.isItemMarked(held);
                    p.sendMessage(ChatColor.AQUA + "EnchantLimit Ignore: " + (ignored ? (ChatColor.GREEN + "YES") : (ChatColor.RED + "NO")));
                    p.sendMessage(ChatColor.AQUA + "Sanitize Mark: " + (marked ? (ChatColor.GREEN + "YES") : (ChatColor.RED + "NO")));
                    return true;
                } else {
                    sender.sendMessage(ChatColor.RED + "This command can only be used by players.");
                    return true;
                }
            case "mark":
                if (!sender.hasPermission("enchantlimit.admin")) {
                    sender.sendMessage(ChatColor.RED + "No permission");
                    return true;
                }
                // When a player name is given, the named online player's items are marked rather
                // than the sender's held item.
                if (args.length >= 2) {
                    Player target = Bukkit.getPlayerExact(args[1]);
                    if (target == null) {
                        sender.sendMessage(ChatColor.RED + "Player not found: " + args[1]);
                        return true;
                    }
                    Material mat = null;
                    // An unrecognised material name ends the command before anything is marked.
                    if (args.length >= 3) {
                        // The name is uppercased before lookup, so "diamond_sword" resolves to
                        // DIAMOND_SWORD; with no third argument mat stays null and is passed on as
                        // null.
                        mat = Material.matchMaterial(args[2].toUpperCase());
                        if (mat == null) {
                            sender.sendMessage(ChatColor.RED + "Unknown material: " + args[2]);
                            return true;
                        }
                    }
                    EnchantLimit.instance.listener.markIgnoreItemsForPlayer(target, mat);
                    sender.sendMessage(ChatColor.AQUA + "Marked items for " + target.getName());
                    return true;
                }
                // With no player argument, only a player sender can mark the held item; the
                // console falls through to the usage message.
                if (sender instanceof Player p2) {
                    EnchantLimit.instance.markItemIgnore(p2.getInventory().getItemInMainHand());
                    sender.sendMessage(ChatColor.AQUA + "Marked held item.");
                    return true;
                }
                sender.sendMessage(ChatColor.RED + "Usage: /enchantlimitadmin mark [player] [material]");
                return true;
            case "unmark":
                if (!sender.hasPermission("enchantlimit.admin")) {
                    sender.sendMessage(ChatColor.RED + "No permission");
                    return true;
                }
                if (args.length >= 2) {
                    Player target = Bukkit.getPlayerExact(args[1]);
                    if (target == null) {
                        sender.sendMessage(ChatColor.RED + "Player not found: " + args[1]);
                        return true;
                    }
                    // Unmarking a player always passes null as the material, because this
                    // subcommand takes no material argument.
                    EnchantLimit.instance.unmarkItemsForPlayer(target, null);
                    sender.sendMessage(ChatColor.AQUA + "Unmarked items for " + target.getName());
                    return true;
                }
                if (sender instanceof Player p3) {
                    EnchantLimit.instance.unmarkItem(p3.getInventory().getItemInMainHand());
                    sender.sendMessage(ChatColor.AQUA + "Unmarked held item.");
                    return true;
                }
                sender.sendMessage(ChatColor.RED + "Usage: /enchantlimitadmin unmark [player]");
                return true;
            case "rescan":
                if (!sender.hasPermission("enchantlimit.admin")) {
                    sender.sendMessage(ChatColor.RED + "No permission");
                    return true;
                }
                // Defaults: with no arguments, "rescan" targets the sender without force. Example:
                // "rescan Steve -f" sets the target to Steve and force to true, while "rescan
                // Steve x" keeps force false.
                boolean force = false;
                String target = "self";
                if (args.length >= 2) {
                    target = args[1];
                }
                // The force flag is only read from the third argument, so it can't be given
                // without naming a target first.
                if (args.length >= 3 && (args[2].equalsIgnoreCase("force") || args[2].equalsIgnoreCase("-f"))) {
                    force = true;
                }
                // "all" is tested before any player lookup, so a player literally named "all"
                // can't be rescanned on their own.
                if (target.equalsIgnoreCase("all")) {
                    EnchantLimit.instance.sanitizeAll(force);
                    sender.sendMessage(ChatColor.AQUA + "Rescanned all players" + (force ? " (force)" : ""));
                    return true;
                } else {
                    Player tp = null;
                    // "self" only resolves to the sender for players; from the console it is
                    // looked up as a player named "self", which usually ends in "Player not
                    // found".
                    if (target.equalsIgnoreCase("self") && sender instanceof Player) tp = (Player) sender;
                    else tp = Bukkit.getPlayerExact(target);
                    if (tp == null) {
                        sender.sendMessage(ChatColor.RED + "Player not found: " + target);
                        return true;
                    }
                    EnchantLimit.instance.listener.sanitizePlayerImmediate(tp, force);
                    sender.sendMessage(ChatColor.AQUA + "Rescanned " + tp.getName() + (force ? " (force)" : ""));
                    return true;
                }
            case "setsanitize":
                if (!sender.hasPermission("enchantlimit.admin")) {
                    sender.sendMessage(ChatColor.RED + "No permission");
                    return true;
                }
                if (args.length < 2) {
                    sender.sendMessage(ChatColor.RED + "Usage: /enchantlimitadmin setsanitize <seconds>");
                    return true;
                }
                try {
                    // The parsed value is passed on with no range check here; the catch also
                    // covers anything setSanitizeIntervalSeconds throws, which is then reported as
                    // an invalid number.
                    long sec = Long.parseLong(args[1]);
                    EnchantLimit.instance.setSanitizeIntervalSeconds(sec);
                    sender.sendMessage(ChatColor.AQUA + "Sanitize interval set to " + ChatColor.YELLOW + sec + ChatColor.AQUA + "s");
                } catch (Exception ex) {
                    sender.sendMessage(ChatColor.RED + "Invalid number: " + args[1]);
                }
                return true;
            case "itemlimit":
                if (!sender.hasPermission("enchantlimit.admin")) {
                    sender.sendMessage(ChatColor.RED + "No permission");
                    return true;
                }
                handleItemLimit(sender, args);
                return true;
            case "reload":
                if (!sender.hasPermission("enchantlimit.admin")) {
                    sender.sendMessage(ChatColor.RED + "No permission");
                    return true;
                }
                EnchantLimit.instance.reload();
                sender.sendMessage(ChatColor.AQUA + "Reloaded EnchantLimit config.");
                return true;
            case "checkupdates":
                if (!sender.hasPermission("enchantlimit.admin")) {
                    sender.sendMessage(ChatColor.RED + "No permission");
                    return true;
                }
                sender.sendMessage(ChatColor.AQUA + "Checking for updates...");
                // The check runs asynchronously and replies to the sender later, so the "Checking"
                // message always arrives first.
                EnchantLimit.instance.updateChecker.checkForUpdatesAndNotifyCallerAsync(sender);
                return true;
            case "update":
                if (!sender.hasPermission("enchantlimit.admin")) {
                    sender.sendMessage(ChatColor.RED + "No permission");
                    return true;
                }
                // No message is sent from here; any reply comes from the async download call.
                EnchantLimit.instance.updateChecker.downloadAndUpdateAsync(sender);
                return true;
            case "version":
                if (!sender.hasPermission("enchantlimit.admin")) {
                    sender.sendMessage(ChatColor.RED + "No permission");
                    return true;
                }
                // The version comes from the plugin's description, and then the same async update
                // check as checkupdates is started.
                String current = EnchantLimit.instance.getDescription().getVersion();
                sender.sendMessage(ChatColor.AQUA + "EnchantLimit version: " + ChatColor.YELLOW + current);
                sender.sendMessage(ChatColor.AQUA + "Checking for updates...");
                EnchantLimit.instance.updateChecker.checkForUpdatesAndNotifyCallerAsync(sender);
                return true;
            default:
                // Every unmatched first argument ends here, still returning true.
                sender.sendMessage(ChatColor.RED + "Unknown subcommand: " + sub);
                return true;
        }
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command cmd, String alias, String[] args) {

        // First argument: the fixed subcommand list, kept where the name starts with what has been
        // typed so far in lowercase.
        if (args.length == 1) {
            List<String> out = new ArrayList<>();
            out.add("checkignore");
            out.add("mark");
            out.add("unmark");
            out.add("rescan");
            out.add("setsanitize");
            out.add("itemlimit");
            out.add("reload");
            out.add("checkupdates");
            out.add("update");
            out.add("version");
            String pref = args[0].toLowerCase(Locale.ROOT);
            // Example: typing "re" gives rescan and reload.
            return out.stream().filter(s -> s.startsWith(pref)).collect(Collectors.toList());
        }

        if (args.length == 2) {
            String sub = args[0].toLowerCase(Locale.ROOT);

            if (sub.equals("itemlimit")) {
                List<String> out = new ArrayList<>();
                out.add("list");
                out.add("set");
                out.add("remove");
                out.add("info");
                String pref = args[1].toLowerCase(Locale.ROOT);
                return out.stream().filter(s -> s.startsWith(pref)).collect(Collectors.toList());
            }

            // For any subcommand other than itemlimit, the second argument suggests every online
            // player name without prefix filtering, including for subcommands that take no player.
            return Bukkit.getOnlinePlayers().stream()
                    .map(p -> p.getName())
                    .collect(Collectors.toList());
        }

        if (args.length == 3) {
            String sub = args[0].toLowerCase(Locale.ROOT);

            if (sub.equals("itemlimit")) {
                String action = args[1].toLowerCase(Locale.ROOT);

                // The third argument of set, remove and info is a material.
                if (action.equals("set") || action.equals("remove") || action.equals("info")) {
                    String pref = args[2].toLowerCase(Locale.ROOT);
                    // Material enum names are uppercase, so they are lowercased only for the
                    // prefix test and suggested in their original form.
                    return Arrays.stream(Material.values())
                            .map(Enum::name)
                            .filter(s -> s.toLowerCase(Locale.ROOT).startsWith(pref))
                            .collect(Collectors.toList());
                }
            }
        }

        if (args.length == 4) {
            String sub = args[0].toLowerCase(Locale.ROOT);

            if (sub.equals("itemlimit")) {
                String action = args[1].toLowerCase(Locale.ROOT);

                // Only set and remove take an enchantment as the fourth argument; info stops at
                // the material.
                if (action.equals("set") || action.equals("remove")) {
                    String pref = args[3].toLowerCase(Locale.ROOT);
                    // Suggests the key without its namespace, such as "sharpness", which is the
                    // same form getEnchantByName accepts.
                    return Arrays.stream(Enchantment.values())
                            .map(e -> e.getKey().getKey())
                            .filter(s -> s.toLowerCase(Locale.ROOT).startsWith(pref))
                            .collect(Collectors.toList());
                }
            }
        }

        if (args.length == 5) {
            String sub = args[0].toLowerCase(Locale.ROOT);

            if (sub.equals("itemlimit")) {
                String action = args[1].toLowerCase(Locale.ROOT);

                if (action.equals("set")) {
                    List<String> out = new ArrayList<>();
                    // Suggests levels 0 to 10; 0 means a ban in the set branch, and higher numbers
                    // can still be typed by hand.
                    for (int i = 0; i <= 10; i++) {
                        out.add(String.valueOf(i));
                    }
                    String pref = args[4].toLowerCase(Locale.ROOT);
                    return out.stream().filter(s -> s.startsWith(pref)).collect(Collectors.toList());
                }
            }
        }

        // Any other position or subcommand gets an empty list of suggestions.
        return List.of();
    }

    /**
     * Handles "itemlimit <action> ..." where args[1] is the action; the caller has already checked
     * the permission.
     */
    private void handleItemLimit(CommandSender sender, String[] args) {
        if (args.length < 2) {
            sender.sendMessage(ChatColor.AQUA + "Item limit subcommands: list, set, remove, info");
            return;
        }

        String action = args[1].toLowerCase(Locale.ROOT);
        switch (action) {
            case "list": {
                // Reads the plugin's map directly: the outer key is a material name, and the inner
                // map goes from an enchantment key to its limit level.
                Map<String, Map<String, Integer>> allLimits = EnchantLimit.instance.itemLimits;
                if (allLimits.isEmpty()) {
                    sender.sendMessage(ChatColor.AQUA + "No per-item enchant limits configured.");
                    return;
                }
                sender.sendMessage(ChatColor.DARK_PURPLE + "Per-Item Enchant Limits:");
                // Each material becomes one chat line, and entries are printed in the map's own
                // iteration order.
                for (Map.Entry<String, Map<String, Integer>> matEntry : allLimits.entrySet()) {
                    StringBuilder sb = new StringBuilder();
                    sb.append(ChatColor.GOLD).append(matEntry.getKey()).append(ChatColor.GRAY).append(": ");
                    boolean first = true;
                    for (Map.Entry<String, Integer> enchEntry : matEntry.getValue().entrySet()) {
                        // A comma goes before every entry except the first. Example:
                        // "DIAMOND_SWORD: sharpness=3, fire_aspect=0".
                        if (!first) sb.append(ChatColor.DARK_GRAY).append(", ");
                        sb.append(ChatColor.AQUA).append(enchEntry.getKey())
                                .append(ChatColor.YELLOW).append("=").append(enchEntry.getValue());
                        first = false;
                    }
                    sender.sendMessage(sb.toString());
                }
                return;
            }
            case "set": {
                // set needs material, enchant and level, so five arguments in total counting
                // "itemlimit" and "set".
                if (args.length < 5) {
                    sender.sendMessage(ChatColor.RED + "Usage: /enchantlimitadmin itemlimit set <material> <enchant> <level>");
                    return;
                }
                Material mat = Material.matchMaterial(args[2].toUpperCase());
                if (mat == null) {
                    sender.sendMessage(ChatColor.RED + "Unknown material: " + args[2]);
                    return;
                }
                Enchantment ench = getEnchantByName(args[3]);
                if (ench == null) {
                    sender.sendMessage(ChatColor.RED + "Unknown enchant: " + args[3]);
                    return;
                }
                int level;
                try {
                    // parseInt rejects decimals and values outside the int range, and both show
                    // "Invalid level".
                    level = Integer.parseInt(args[4]);
                } catch (Exception e) {
                    sender.sendMessage(ChatColor.RED + "Invalid level: " + args[4]);
                    return;
                }
                // Negative levels are clamped to 0, so "-2" is stored as 0 and reported as
                // "Banned" below.
                if (level < 0) level = 0;
                EnchantLimit.instance.setItemLimit(mat, ench, level);
                if (level == 0) {
                    sender.sendMessage(ChatColor.AQUA + "Banned " + ChatColor.YELLOW + ench.getKey().getKey()
                            + ChatColor.AQUA + " on " + ChatColor.YELLOW + mat.name() + ChatColor.AQUA + ".");
                } else {
                    sender.sendMessage(ChatColor.AQUA + "Set " + ChatColor.YELLOW + ench.getKey().getKey()
                            + ChatColor.AQUA + " limit on " + ChatColor.YELLOW + mat.name() + ChatColor.AQUA
                            + " to " + ChatColor.GREEN + level);
                }
                return;
            }
            case "remove": {
                // remove needs only a material and an enchantment, so four arguments in total.
                if (args.length < 4) {
                    sender.sendMessage(ChatColor.RED + "Usage: /enchantlimitadmin itemlimit remove <material> <enchant>");
                    return;
                }
                Material mat = Material.matchMaterial(args[2].toUpperCase());
                if (mat == null) {
                    sender.sendMessage(ChatColor.RED + "Unknown material: " + args[2]);
                    return;
                }
                Enchantment ench = getEnchantByName(args[3]);
                if (ench == null) {
                    sender.sendMessage(ChatColor.RED + "Unknown enchant: " + args[3]);
                    return;
                }
                // No check is made that a limit existed, so the "Removed" reply is sent whether or
                // not one was set.
                EnchantLimit.instance.removeItemLimit(mat, ench);
                sender.sendMessage(ChatColor.AQUA + "Removed " + ChatColor.YELLOW + ench.getKey().getKey()
                        + ChatColor.AQUA + " limit on " + ChatColor.YELLOW + mat.name() + ChatColor.AQUA + ".");
                return;
            }
            case "info": {
                if (args.length < 3) {
                    sender.sendMessage(ChatColor.RED + "Usage: /enchantlimitadmin itemlimit info <material>");
                    return;
                }
                Material mat = Material.matchMaterial(args[2].toUpperCase());
                if (mat == null) {
                    sender.sendMessage(ChatColor.RED + "Unknown material: " + args[2]);
                    return;
                }
                // Expects a non-null map, since isEmpty is called on the result right away.
                Map<String, Integer> matLimits = EnchantLimit.instance.getItemLimitsForMaterial(mat);
                if (matLimits.isEmpty()) {
                    sender.sendMessage(ChatColor.AQUA + "No per-item enchant limits for " + ChatColor.YELLOW + mat.name() + ChatColor.AQUA + ".");
                    return;
                }
                sender.sendMessage(ChatColor.DARK_PURPLE + "Enchant limits for " + ChatColor.GOLD + mat.name() + ChatColor.DARK_PURPLE + ":");
                // One line per enchantment, showing the key and its level, such as "  sharpness =
                // 3".
                for (Map.Entry<String, Integer> entry : matLimits.entrySet()) {
                    sender.sendMessage(ChatColor.AQUA + "  " + entry.getKey() + ChatColor.YELLOW + " = " + ChatColor.GREEN + entry.getValue());
                }
                return;
            }
            // An unknown action shows the error and then the list of valid actions.
            default:
                sender.sendMessage(ChatColor.RED + "Unknown subcommand: " + action);
                sender.sendMessage(ChatColor.AQUA + "Item limit subcommands: list, set, remove, info");
        }
    }

    /**
     * Does a linear scan over all registered enchantments, comparing the key without its namespace
     * case-insensitively, and returns the first match; input such as "minecraft:sharpness" never
     * matches, and the result is null.
     */
    private Enchantment getEnchantByName(String name) {
        for (Enchantment e : Enchantment.values()) {
            if (e.getKey().getKey().equalsIgnoreCase(name)) return e;
        }
        return null;
    }
}
