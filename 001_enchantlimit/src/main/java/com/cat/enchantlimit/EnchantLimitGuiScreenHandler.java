/*
 * Builds and runs a paged chest screen for editing enchantment limits. open filters the
 * enchantment names by a case-insensitive substring and sorts them. It clamps the requested page
 * and fills a 54-slot class_1277 with one book per name, plus Previous and Next arrows and filler
 * panes. It then opens a handler that captures that list, filter and page. method_7593 maps a
 * clicked slot back to a name through the same captured list, computes the new level and stores it
 * with EnchantManager.setLimit, then calls open again so the screen is rebuilt with fresh lore.
 */
package com.cat.enchantlimit;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.class_124;
import net.minecraft.class_1263;
import net.minecraft.class_1277;
import net.minecraft.class_1657;
import net.minecraft.class_1661;
import net.minecraft.class_1707;
import net.minecraft.class_1713;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1935;
import net.minecraft.class_2561;
import net.minecraft.class_3222;
import net.minecraft.class_3917;
import net.minecraft.class_747;
import net.minecraft.class_9290;
import net.minecraft.class_9334;

/**
 * The chest screen of /enchantlimit for players: up to 45 enchanted books per page, Previous in
 * slot 45 and Next in slot 53. Left click raises a limit by 1, right click lowers it by 1, shift +
 * left sets the vanilla max and shift + right unlimited. Nothing can be taken out.
 */
public class EnchantLimitGuiScreenHandler extends class_1707 {
    /**
     * Books fill slots 0 to 44; the bottom row, slots 45 to 53, holds only the arrows and filler.
     */
    private static final int PAGE_SIZE = 45;

    /**
     * The filtered, sorted names this screen was drawn from; click indexes are resolved against
     * this list, so it must be the very list open laid out.
     */
    private final List<String> names;
    private final String filter;
    /**
     * The page actually shown, already clamped by open, which may differ from the page that was
     * asked for.
     */
    private final int page;
    /**
     * Zero-based index of the last page, used to decide whether the Next slot turns the page.
     */
    private final int maxPage;

    /**
     * Built only by the factory lambda in open, which passes in the contents and paging state it
     * has just computed.
     */
    private EnchantLimitGuiScreenHandler(int syncId, class_1661 playerInventory, class_1263 contents, List<String> names, String filter, int page, int maxPage) {
        super(class_3917.field_17327, syncId, playerInventory, contents, 6);
        this.names = names;
        this.filter = filter;
        this.page = page;
        this.maxPage = maxPage;
    }

    public static void open(class_3222 player, String filter, int page) {
        EnchantManager manager = EnchantManager.getInstance();
        // Both sides are lower-cased with Locale.ROOT, and an empty filter matches every name.
        // Sorting keeps the page contents and the slot-to-name mapping the same each time the
        // screen is reopened.
        List<String> names = manager.getEnchantNames().stream()
                .filter(name -> name.toLowerCase(Locale.ROOT).contains(filter.toLowerCase(Locale.ROOT)))
                .sorted()
                .toList();
        // Zero-based last page: 46 names give (46 - 1) / 45 = 1, so two pages; 45 names give 0.
        // With no names, Java's truncating division gives (-1) / 45 = 0, so there is one empty
        // page.
        int maxPage = Math.max(0, (names.size() - 1) / PAGE_SIZE);
        // Clamps into 0..maxPage, so page 7 with maxPage 1 shows page 1 and a negative page shows
        // page 0.
        int shown = Math.max(0, Math.min(page, maxPage));

        class_1277 contents = new class_1277(54);
        int start = shown * PAGE_SIZE;
        // On page 1, names 45 to 89 go into slots i - start, so the 46th name lands in slot 0. The
        // upper bound stops early on a short last page.
        for (int i = start; i < Math.min(start + PAGE_SIZE, names.size()); i++) {
            String name = names.get(i);
            // An enchant without a configured limit shows its vanilla max.
            int max = manager.hasLimit(key(name)) ? manager.getLimit(key(name)) : manager.getVanillaMaxLevel(name);
            List<class_2561> lore = new ArrayList<>();
            // Integer.MAX_VALUE is the unlimited marker and is shown as UNLIMITED instead of the
            // number.
            lore.add(class_2561.method_43470("MAX: ").method_27692(class_124.field_1060)
                    .method_10852(class_2561.method_43470(max == Integer.MAX_VALUE ? "UNLIMITED" : String.valueOf(max)).method_27692(class_124.field_1054)));
            lore.add(class_2561.method_43470(""));
            lore.add(class_2561.method_43470("Left click to increase").method_27692(class_124.field_1080));
            lore.add(class_2561.method_43470("Right click to decrease").method_27692(class_124.field_1080));
            lore.add(class_2561.method_43470("Shift + Left click to max level").method_27692(class_124.field_1080));
            lore.add(class_2561.method_43470("Shift + Right click to unlimited").method_27692(class_124.field_1080));
            contents.method_5447(i - start, named(class_1802.field_8598, class_2561.method_43470(name).method_27692(class_124.field_1065), lore));
        }
        // An arrow appears only when there is a page in that direction. Otherwise the slot gets
        // filler, and a click on it falls through to the index check and is ignored.
        if (shown > 0) {
            contents.method_5447(45, named(class_1802.field_8107, class_2561.method_43470("Previous").method_27692(class_124.field_1060), List.of()));
        }
        if (shown < maxPage) {
            contents.method_5447(53, named(class_1802.field_8107, class_2561.method_43470("Next").method_27692(class_124.field_1060), List.of()));
        }
        class_1799 filler = named(class_1802.field_8157, class_2561.method_43470(" "), List.of());
        // Runs after the books and arrows are placed, because it only fills slots that are still
        // empty.
        for (int i = 0; i < 54; i++) {
            if (contents.method_5438(i).method_7960()) {
                contents.method_5447(i, filler.method_7972());
            }
        }

        // Shows the page one-based with the filter after it; for example shown 1 with maxPage 1
        // gives "[2/2]".
        class_2561 title = class_2561.method_43470("Enchant Limits ").method_27692(class_124.field_1064)
                .method_10852(class_2561.method_43470("[" + (shown + 1) + "/" + (maxPage + 1) + "] " + filter).method_27692(class_124.field_1080));
        // The lambda captures contents, names, filter and the clamped page, so the handler the
        // player receives reads the same state this method built.
        player.method_17355(new class_747((syncId, inv, p) -> new EnchantLimitGuiScreenHandler(syncId, inv, contents, names, filter, shown, maxPage), title));
    }

    /**
     * Handles a click. Only a server player's button 0 or 1 with action field_7790 or field_7794
     * does anything, and field_7794 takes the shift branch. Arrow slots turn the page, a book slot
     * sets that enchantment's limit, and any other click is dropped.
     */
    @Override
    public void method_7593(int slot, int button, class_1713 action, class_1657 player) {
        // The clicked stack is never moved, so nothing can be taken out of the screen.
        if (!(player instanceof class_3222 serverPlayer) || button > 1
                || (action != class_1713.field_7790 && action != class_1713.field_7794)) {
            return;
        }
        // The arrow checks come before the book lookup. Slot 45 on the first page, or slot 53 on
        // the last, falls through and is then rejected because it is not below PAGE_SIZE.
        if (slot == 45 && page > 0) {
            open(serverPlayer, filter, page - 1);
            return;
        }
        if (slot == 53 && page < maxPage) {
            open(serverPlayer, filter, page + 1);
            return;
        }
        // For example page 1, slot 3 gives index 48, the 49th name. Filler slots past the last
        // name give an index at or beyond names.size() and are ignored.
        int index = page * PAGE_SIZE + slot;
        if (slot < 0 || slot >= PAGE_SIZE || index >= names.size()) {
            return;
        }

        EnchantManager manager = EnchantManager.getInstance();
        String name = names.get(index);
        int vanillaMax = manager.getVanillaMaxLevel(name);
        int current = manager.getLimit(key(name));
        // With no stored limit, or an unlimited one, a click starts again from 1 (left) or 0 (right).
        boolean counted = manager.hasLimit(key(name)) && current != Integer.MAX_VALUE;
        class_2561 levelText;
        int level;
        // In the shift branch, button 0 sets the vanilla max and button 1 sets Integer.MAX_VALUE,
        // the unlimited marker.
        if (action == class_1713.field_7794) {
            level = button == 0 ? vanillaMax : Integer.MAX_VALUE;
            levelText = class_2561.method_43470(button == 0 ? String.valueOf(vanillaMax) : "max level (" + vanillaMax + ")").method_27692(class_124.field_1060);
        } else {
            // A stored limit of 3 gives 4 on left and 2 on right, and a stored 0 stays 0 on right
            // through Math.max. With nothing counted, the level restarts, so two left clicks on an
            // unset enchantment give 1, then 2.
            level = button == 0 ? (counted ? current + 1 : 1) : (counted ? Math.max(0, current - 1) : 0);
            levelText = level == Integer.MAX_VALUE
                    ? class_2561.method_43470("UNLIMITED").method_27692(class_124.field_1065)
                    : class_2561.method_43470(String.valueOf(level)).method_27692(button == 0 ? class_124.field_1060 : class_124.field_1061);
        }
        // Like the command, only enchantments that resolve by name can be set.
        if (!manager.setLimit(name, level)) {
            // A rejected name sends no message and leaves the screen as it was.
            return;
        }
        serverPlayer.method_64398(class_2561.method_43470("Set ").method_27692(class_124.field_1075)
                .method_10852(class_2561.method_43470(name).method_27692(class_124.field_1054))
                .method_10852(class_2561.method_43470(" limit to ").method_27692(class_124.field_1075))
                .method_10852(levelText));
        // Reopening rebuilds the names and page from the manager, so the book's lore shows the new
        // limit. The page is clamped again in case the list has shrunk.
        open(serverPlayer, filter, page);
    }

    /**
     * Prefixes the vanilla namespace, so "sharpness" is looked up as "minecraft:sharpness". It is
     * used only for the hasLimit and getLimit reads; setLimit and getVanillaMaxLevel take the
     * plain name.
     */
    private static String key(String name) {
        // getEnchantNames() lists paths; limits set by command are stored under the full id.
        return "minecraft:" + name;
    }

    /**
     * Makes a display stack of item with its name set on field_49631. Lore is added only when the
     * list is non-empty, so the arrows and filler carry none.
     */
    private static class_1799 named(class_1935 item, class_2561 name, List<class_2561> lore) {
        class_1799 stack = new class_1799(item);
        stack.method_57379(class_9334.field_49631, name);
        if (!lore.isEmpty()) {
            stack.method_57379(class_9334.field_49632, new class_9290(lore));
        }
        return stack;
    }
}
