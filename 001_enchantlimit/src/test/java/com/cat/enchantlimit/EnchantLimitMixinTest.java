/*
 * Drives the mod's mixin-backed jobs on one shared StandInServer: container clicks, anvil and
 * enchanting-table results, item pickup, and the auto-tagging of items that an op's give or
 * enchant commands produce. Each test asserts on the inventory or chat lines the server prints.
 */
package com.cat.enchantlimit;

import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The mixin jobs: each runs only through a mixin that the stand-in applies with Sponge Mixin. */
class EnchantLimitMixinTest {
    @TempDir
    static Path dir;
    static StandInServer server;

    @BeforeAll
    static void start() throws Exception {
        // A first start with no config: the default auto-tag keywords must hold at once.
        server = StandInServer.start(dir);
        // Every test runs with sharpness capped at 5 and fire_aspect at 0. Op joins with the op
        // flag, Guest without it.
        server.run("join Op op", "join Guest", "/enchantlimit sharpness 5", "/enchantlimit fire_aspect 0");
    }

    @Test
    void containerClickSanitizesTheInventory() {
        server.run("join Clicker", "give Clicker diamond_sword sharpness=9");
        // A click in the container sanitizes the inventory, so sharpness 9 drops to the cap of 5.
        server.expect("click Clicker 20 left\ninv Clicker", "0* diamond_sword [sharpness=5]");
    }

    @Test
    void anvilResultIsClampedAndAZeroLimitRemoves() {
        server.run("join Smith", "give Smith diamond_sword sharpness=5", "give Smith enchanted_book sharpness=5 fire_aspect=2");
        // The anvil result keeps sharpness at 5, loses fire_aspect because its limit is 0, and
        // carries the enchantlimit_mark tag.
        server.expect("anvil Smith 0 1", "-> slot 2: diamond_sword [sharpness=5] tags{enchantlimit:enchantlimit_mark:1b}");
    }

    @Test
    void enchantingTableResultIsClampedExceptInCreative() {
        server.run("join Enchanter", "give Enchanter diamond_sword", "give Enchanter diamond_axe");
        server.expect("enchant Enchanter 0 sharpness=9", "enchanting table: diamond_sword [sharpness=5]");
        // In creative mode the table result keeps sharpness 9.
        server.expect("creative Enchanter\nenchant Enchanter 1 sharpness=9", "enchanting table: diamond_axe [sharpness=9]\n");
    }

    @Test
    void pickupSanitizesTheInventory() {
        server.run("join Picker");
        // Sharpness 8 falls to 5 and fire_aspect goes; loyalty has no limit set here and stays at
        // 3.
        server.expect("pickup Picker trident sharpness=8 loyalty=3 fire_aspect=1", "Picker picked up trident [sharpness=5 loyalty=3]");
    }

    @Test
    void opGiveAndEnchantTagTheHeldItemButNotForNonOpsOrTheModsCommands() {
        String ignored = "EnchantLimit Ignore: YES";
        server.run("give Op diamond_sword sharpness=9", "give Guest diamond_sword sharpness=9", "join Other", "give Other diamond_sword sharpness=9");
        server.expect("as Op /give Op diamond_sword\nas Op /enchantlimitadmin checkignore", "[Op] " + ignored);
        // An op's enchant that names Guest tags Guest's held item.
        server.expect("as Op /enchant Guest sharpness 9\ninv Guest", "0* diamond_sword [sharpness=9] tags{enchantlimit:enchantsanitizeignore:1b}");
        assertFalse(server.run("as Other /give Other diamond_sword", "chat Other /enchant Other sharpness 9", "inv Other").contains("ignore"));
        // 100 ticks is the default 5-second sanitize interval at 20 ticks a second. Op's tagged
        // sword keeps 9 while Other's drops to 5.
        server.launcher.tick(100);
        server.expect("inv Op\ninv Other", "0* diamond_sword [sharpness=9] tags{enchantlimit:enchantsanitizeignore:1b}",
                "0* diamond_sword [sharpness=5]");

        server.run("/enchantlimitadmin unmark Op", "as Op /enchantlimit sharpness 5");
        // The item is unmarked first, so a YES here could only come from the mod's own command.
        assertFalse(server.run("as Op /enchantlimitadmin checkignore").contains(ignored), "the mod's own command");
        // Chat text naming give is matched as well; the echo shows that it went out as chat.
        server.expect("chat Op /give Op diamond_sword\nas Op /enchantlimitadmin checkignore", "<Op> /give Op diamond_sword", "[Op] " + ignored);
    }
}
