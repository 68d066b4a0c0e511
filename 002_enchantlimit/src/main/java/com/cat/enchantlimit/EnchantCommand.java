/*
 * Handles the enchantlimit command, its tab completion and clicks in the chest view it opens, so a
 * user can read and change per-enchantment level limits held by EnchantLimit.instance. When the
 * first argument is an exact enchantment key and a second argument is given, the command stores a
 * limit. Otherwise it lists every enchantment whose key contains the first argument, 45 per page,
 * as a 54-slot inventory for players or as chat lines for other senders. The inventory title
 * carries the page and filter, and onClick parses them back out to redraw after each change.
 * Limits are keyed by the full key string: a missing entry is shown as the vanilla max level, and
 * Integer.MAX_VALUE is shown as UNLIMITED.
 */
package com.cat.enchantlimit;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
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
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public class EnchantCommand implements CommandExecutor, Listener, TabCompleter {

    /**
     * Needs EnchantLimit.instance already set and the enchantlimit command declared, because
     * getCommand returns null for an undeclared command and setTabCompleter would then throw.
     */
    public EnchantCommand() {
        Bukkit.getPluginManager().registerEvents(this, EnchantLimit.instance);
        EnchantLimit.instance.getCommand("enchantlimit").setTabCompleter(this);
    }

    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {

        if(!sender.hasPermission("enchantlimit.use")) {
            sender.sendMessage(ChatColor.RED + "No permission");
            return true;
        }

        String filter = "";
        int page = 0;

        if(args.length >= 1) filter = args[0].toLowerCase(Locale.ROOT);

        Player p = null;
        if(sender instanceof Player pl) p = pl;

        // The second argument means a level only when the first names an enchantment exactly; for
        // example "/enchantlimit sharp 2" is not a full key, so it falls through and lists page 2
        // of the filter "sharp".
        if(args.length >= 2) {

            String enchName = args[0].toLowerCase(Locale.ROOT);
            Enchantment ench = getEnchantByName(enchName);

            if(ench != null) {

                String lvlStr = args[1].toLowerCase(Locale.ROOT);
                int level;

                // Any text other than these words that fails to parse is reported as an invalid level.
                if(lvlStr.equals("-1") || lvlStr.equals("*") || lvlStr.equals("infinite") || lvlStr.equals("unlimited")) {
                    level = -1;
                }
                else {
                    try {
                        level = Integer.parseInt(lvlStr);
                    } catch(Exception e) {
                        sender.sendMessage(ChatColor.RED + "Invalid level: " + args[1]);
                        return true;
                    }
                }

                // any negative level means no limit
                if(level < 0) level = Integer.MAX_VALUE;

                EnchantLimit.instance.setLimit(ench, level);

                String levelText;

// The reply checks the map after setLimit, so if no entry exists for this key the user is told the
// vanilla maximum instead of the level they typed.
if(!EnchantLimit.instance.limits.containsKey(ench.getKey().toString())) {
    levelText = ChatColor.GREEN + "max level (" + ench.getMaxLevel() + ")";
}
else if(level == Integer.MAX_VALUE)
    levelText = ChatColor.GOLD + "UNLIMITED";
else
    levelText = ChatColor.GREEN + String.valueOf(level);

sender.sendMessage(
ChatColor.AQUA + "Set enchant limit of "
+ ChatColor.YELLOW + enchName
+ ChatColor.AQUA + " to "
+ levelText
);

                return true;
            }
        }

        if(args.length >= 1) filter = args[0].toLowerCase(Locale.ROOT);

        if(args.length >= 2) {
            try {
                // Users give 1-based pages, so "3" becomes index 2, while "0", negatives or
                // non-numbers leave index 0; pages past the end are clamped later in open or
                // openText.
                page = Math.max(0, Integer.parseInt(args[1]) - 1);
            } catch(Exception ignored) {}
        }

        if(p != null) {
            open(p, filter, page);
        }
        else {
            openText(sender, filter, page);
        }

        return true;
    }


    /**
     * Compares only the key part without its namespace, ignoring case, and returns the first match
     * in Enchantment.values(), or null when nothing matches.
     */
    private Enchantment getEnchantByName(String name) {

        for(Enchantment e : Enchantment.values()) {

            if(e.getKey().getKey().equalsIgnoreCase(name))
                return e;
        }

        return null;
    }


    private void open(Player p, String filter, int page) {

        // An empty filter matches every enchantment; the sort by key keeps page contents identical
        // between redraws, which click paging relies on.
        List<Enchantment> enchants = List.of(Enchantment.values()).stream()
                .filter(e -> e.getKey().getKey().toLowerCase(Locale.ROOT).contains(filter))
                .sorted((a,b)-> a.getKey().getKey().compareToIgnoreCase(b.getKey().getKey()))
                .collect(Collectors.toList());

        // The last page index is 0-based: 46 matches give (45)/45 = 1, so two pages; 0 matches
        // give (-1)/45 = 0 in integer division, so one empty page.
        int maxPage = Math.max(0,(enchants.size()-1)/45);

        page = Math.min(page,maxPage);

        // onClick finds this view by the DARK_PURPLE "Enchant Limits" prefix and reads the page
        // and filter back from "[page/max] filter", so the layout of this string must stay in step
        // with that parser.
        String title =
                ChatColor.DARK_PURPLE + "Enchant Limits " +
                ChatColor.GRAY + "[" + (page+1) + "/" + (maxPage+1) + "] " +
                ChatColor.DARK_GRAY + filter;

        // Slots 0 to 44 hold one page of books; the bottom row, 45 to 53, holds the arrows and
        // filler.
        Inventory inv = Bukkit.createInventory(null, 54, title);

        int start = page * 45;
        int end = Math.min(start + 45, enchants.size());

        for(int i=start;i<end;i++) {

            Enchantment ench = enchants.get(i);

            ItemStack item = new ItemStack(Material.ENCHANTED_BOOK);
            ItemMeta meta = item.getItemMeta();

            String name = ench.getKey().getKey();

            // The display name is the bare key because onClick looks up the enchantment from this
            // name after stripping colours.
            meta.setDisplayName(ChatColor.GOLD + name);

            int limit = EnchantLimit.instance.getLimit(ench);

            List<String> lore = new ArrayList<>();

// Without a stored entry the lore shows the vanilla maximum; a stored Integer.MAX_VALUE is shown
// as UNLIMITED.
if(!EnchantLimit.instance.limits.containsKey(ench.getKey().toString())) {

    lore.add(ChatColor.GREEN + "MAX: " + ChatColor.YELLOW + ench.getMaxLevel());

}
else {

    lore.add(ChatColor.GREEN + "MAX: " + ChatColor.YELLOW + (limit == Integer.MAX_VALUE ? "UNLIMITED" : limit));

}
            lore.add("");
            lore.add(ChatColor.GRAY + "Left click to increase");
            lore.add(ChatColor.GRAY + "Right click to decrease");
            lore.add(ChatColor.GRAY + "Shift + Left click to max level");
            lore.add(ChatColor.GRAY + "Shift + Right click to unlimited");

            meta.setLore(lore);
            item.setItemMeta(meta);

            // Subtracting start maps the list index onto slots 0 to 44 of the current page.
            inv.setItem(i-start, item);
        }

        // Arrows are recognised in onClick only by their stripped display names "Previous" and
        // "Next", not by slot.
        if(page>0)
            inv.setItem(45, nav(ChatColor.GREEN + "Previous"));

        if(page<maxPage)
            inv.setItem(53, nav(ChatColor.GREEN + "Next"));

        // Every slot still empty gets a pane named " ", which matches no key or arrow, so clicks
        // on it end when getEnchantByName returns null.
        ItemStack filler = new ItemStack(Material.BLACK_STAINED_GLASS_PANE);
ItemMeta fm = filler.getItemMeta();
if(fm != null) {
    fm.setDisplayName(" ");
    filler.setItemMeta(fm);
}

for(int i=0;i<inv.getSize();i++) {
    if(inv.getItem(i) == null)
        inv.setItem(i, filler);
}

p.openInventory(inv);
    }


    private ItemStack nav(String name) {

        ItemStack item = new ItemStack(Material.ARROW);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName(name);
        item.setItemMeta(meta);

        return item;
    }


    /**
     * Uses the same filter, sort and 45-per-page arithmetic as open, so page numbers match between
     * chat and inventory.
     */
    private void openText(CommandSender sender, String filter, int page) {

        List<Enchantment> enchants = List.of(Enchantment.values()).stream()
                .filter(e -> e.getKey().getKey().toLowerCase(Locale.ROOT).contains(filter))
                .sorted((a,b)-> a.getKey().getKey().compareToIgnoreCase(b.getKey().getKey()))
                .collect(Collectors.toList());

        int maxPage = Math.max(0,(enchants.size()-1)/45);

        page = Math.min(page,maxPage);

        sender.sendMessage(
                ChatColor.DARK_PURPLE + "Enchant Limits [" + (page+1) + "/" + (maxPage+1) + "] " +
                ChatColor.DARK_GRAY + filter
        );

        int start = page * 45;
        int end = Math.min(start + 45, enchants.size());

        for(int i=start;i<end;i++) {

            Enchantment ench = enchants.get(i);

            int limit = EnchantLimit.instance.getLimit(ench);

            if(!EnchantLimit.instance.limits.containsKey(ench.getKey().toString())) {

    sender.sendMessage(
            ChatColor.GOLD + ench.getKey().getKey() +
            ChatColor.AQUA + " - MAX: " + ChatColor.YELLOW + ench.getMaxLevel()
    );

} else {

    String levelText = limit == Integer.MAX_VALUE
            ? ChatColor.GOLD + "UNLIMITED"
            : ChatColor.GREEN + String.valueOf(limit);

    sender.sendMessage(
            ChatColor.GOLD + ench.getKey().getKey() +
            ChatColor.AQUA + " - MAX: " + levelText
    );

}
        }

        sender.sendMessage(ChatColor.GRAY + "Use /enchantlimit <filter> <page> to navigate");
    }


    @EventHandler
    public void onClick(InventoryClickEvent e) {

        if(!(e.getWhoClicked() instanceof Player p)) return;

        // Every click in this view is cancelled, including clicks in the player's own inventory
        // below, so no item can be moved while it is open.
        if(!e.getView().getTitle().startsWith(ChatColor.DARK_PURPLE + "Enchant Limits")) return;

        e.setCancelled(true);

        ItemStack item = e.getCurrentItem();

        // Clicks on empty slots or items without meta do nothing beyond the cancel.
        if(item == null || !item.hasItemMeta()) return;

        // page and filter are read back from the title "Enchant Limits [page/max] filter"
        String title = ChatColor.stripColor(e.getView().getTitle());

        // For the stripped title "Enchant Limits [2/3] sharp", pagePart is "2/3", page becomes 1
        // and the filter is "sharp"; close+2 skips the "] ".
        int open = title.indexOf('[');
        int close = title.indexOf(']');

        if(open == -1 || close == -1) return;

        String pagePart = title.substring(open+1, close);

        String[] nums = pagePart.split("/");

        if(nums.length != 2) return;

        int page;

        try {
            page = Integer.parseInt(nums[0]) - 1;
        } catch(Exception ex) {
            return;
        }

        // With an empty filter the stripped title ends at "] ", so its length equals close+2 and
        // the filter is "".
        String filter = title.length() > close+2
                ? title.substring(close+2).trim().toLowerCase(Locale.ROOT)
                : "";

        String name = ChatColor.stripColor(item.getItemMeta().getDisplayName());

        if(name.equalsIgnoreCase("Previous")) {
            open(p, filter, page-1);
            return;
        }

        if(name.equalsIgnoreCase("Next")) {
            open(p, filter, page+1);
            return;
        }

        Enchantment ench = getEnchantByName(name);

        if(ench == null) return;

        // current falls back to the vanilla maximum when no entry is stored, but the step branches
        // below also check currentLimit for null themselves.
        Integer currentLimit = EnchantLimit.instance.limits.get(ench.getKey().toString());

int current = currentLimit == null ? ench.getMaxLevel() : currentLimit;

        // Shift-left stores the vanilla maximum, and shift-right stores Integer.MAX_VALUE.
        if(e.isShiftClick() && e.isLeftClick()) {

    EnchantLimit.instance.setLimit(ench, ench.getMaxLevel());

    p.sendMessage(
            ChatColor.AQUA + "Set " +
            ChatColor.YELLOW + name +
            ChatColor.AQUA + " limit to " +
            ChatColor.GREEN + ench.getMaxLevel()
    );

}

else if(e.isShiftClick() && e.isRightClick()) {

    EnchantLimit.instance.setLimit(ench, Integer.MAX_VALUE);

    p.sendMessage(
ChatColor.AQUA + "Set " +
ChatColor.YELLOW + name +
ChatColor.AQUA + " limit to " +
ChatColor.GREEN + "max level (" + ench.getMaxLevel() + ")"
);

}

else if(e.isLeftClick()) {

    // With no stored entry or an unlimited one, left click restarts at 1; otherwise it adds one,
    // so stored 3 becomes 4. The MAX_VALUE check also stops the addition from overflowing.
    int next = 1;

    if(currentLimit != null && current != Integer.MAX_VALUE)
        next = current + 1;

    EnchantLimit.instance.setLimit(ench, next);

    p.sendMessage(
            ChatColor.AQUA + "Set " +
            ChatColor.YELLOW + name +
            ChatColor.AQUA + " limit to " +
            (next == Integer.MAX_VALUE
                    ? ChatColor.GOLD + "UNLIMITED"
                    : ChatColor.GREEN + String.valueOf(next))
    );

}

else if(e.isRightClick()) {

    // With no stored entry or an unlimited one, right click sets 0; otherwise it subtracts one
    // with a floor of 0, so stored 1 gives 0 and stored 0 stays 0.
    int prev = 0;

    if(currentLimit != null && current != Integer.MAX_VALUE)
        prev = current - 1;

    if(prev < 0) prev = 0;

    EnchantLimit.instance.setLimit(ench, prev);

    p.sendMessage(
            ChatColor.AQUA + "Set " +
            ChatColor.YELLOW + name +
            ChatColor.AQUA + " limit to " +
            (prev == Integer.MAX_VALUE
                    ? ChatColor.GOLD + "UNLIMITED"
                    : ChatColor.RED + String.valueOf(prev))
    );
}
        // Redrawing on the same page and filter after every branch puts the new value in the lore.
        open(p, filter, page);
    }


    @Override
    public List<String> onTabComplete(CommandSender sender, Command cmd, String alias, String[] args) {

        // The first argument completes keys by prefix, although the listing filter matches any
        // substring.
        if(args.length == 1) {

            String input = args[0].toLowerCase(Locale.ROOT);

            return List.of(Enchantment.values()).stream()
                    .map(e -> e.getKey().getKey())
                    .filter(s -> s.startsWith(input))
                    .collect(Collectors.toList());
        }

        // The second argument always gets level suggestions, 0 to 10 and the unlimited words, even
        // when it will be read as a page number.
        if(args.length == 2) {

            List<String> out = new ArrayList<>();

            for(int i=0;i<=10;i++)
                out.add(String.valueOf(i));

            out.add("-1");
            out.add("*");
            out.add("infinite");
            out.add("unlimited");

            return out;
        }

        return List.of();
    }

}
