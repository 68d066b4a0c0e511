// Stand-in for Bukkit's org.bukkit.enchantments.Enchantment: the 42 vanilla 1.21 enchantments plus any a data pack adds.
package org.bukkit.enchantments;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.NamespacedKey;

public class Enchantment {
    private static final String VANILLA = "aqua_affinity 1 bane_of_arthropods 5 binding_curse 1 blast_protection 4"
            + " breach 4 channeling 1 density 5 depth_strider 3 efficiency 5 feather_falling 4 fire_aspect 2"
            + " fire_protection 4 flame 1 fortune 3 frost_walker 2 impaling 5 infinity 1 knockback 2 looting 3"
            + " loyalty 3 luck_of_the_sea 3 lure 3 mending 1 multishot 1 piercing 4 power 5 projectile_protection 4"
            + " protection 4 punch 2 quick_charge 3 respiration 3 riptide 3 sharpness 5 silk_touch 1 smite 5"
            + " soul_speed 3 sweeping_edge 3 swift_sneak 3 thorns 3 unbreaking 3 vanishing_curse 1 wind_burst 3";
    private static final List<Enchantment> REGISTRY = new ArrayList<>();

    private final NamespacedKey key;
    private final int maxLevel;

    public Enchantment(NamespacedKey key, int maxLevel) {
        this.key = key;
        this.maxLevel = maxLevel;
    }

    public NamespacedKey getKey() { return key; }
    public int getMaxLevel() { return maxLevel; }
    public static Enchantment[] values() { return REGISTRY.toArray(new Enchantment[0]); }

    /** Stand-in only: resets the registry to vanilla plus a data pack's "namespace:path maxlevel" lines (file may be null). */
    public static void load(Path dataPack) throws IOException {
        List<String> lines = new ArrayList<>();
        String[] v = VANILLA.split(" ");
        for (int i = 0; i < v.length; i += 2) lines.add("minecraft:" + v[i] + " " + v[i + 1]);
        if (dataPack != null) lines.addAll(Files.readAllLines(dataPack));
        REGISTRY.clear();
        for (String line : lines) {
            String[] p = line.trim().split("[:\\s]+");
            if (p.length == 3) REGISTRY.add(new Enchantment(new NamespacedKey(p[0], p[1]), Integer.parseInt(p[2])));
        }
    }
}
