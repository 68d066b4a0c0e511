// Stand-in for Bukkit's org.bukkit.Material: the items the plugin names, a few tools and armour, and air.
package org.bukkit;

import java.util.Locale;

public enum Material {
    AIR, CAVE_AIR, VOID_AIR, BOOK, ENCHANTED_BOOK, ARROW, BLACK_STAINED_GLASS_PANE,
    IRON_SWORD, DIAMOND_SWORD, NETHERITE_SWORD, DIAMOND_PICKAXE, DIAMOND_AXE, DIAMOND_SHOVEL,
    BOW, CROSSBOW, TRIDENT, MACE, FISHING_ROD, SHIELD,
    DIAMOND_HELMET, DIAMOND_CHESTPLATE, DIAMOND_LEGGINGS, DIAMOND_BOOTS, ELYTRA;

    public boolean isAir() { return this == AIR || this == CAVE_AIR || this == VOID_AIR; }

    public static Material matchMaterial(String name) {
        try {
            return valueOf(name.trim().toUpperCase(Locale.ROOT).replaceFirst("^MINECRAFT:", "").replaceAll("\\s+", "_"));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
