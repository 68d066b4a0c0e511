/*
 * Exercises the mod end to end through console lines: config writing and loading, the text list
 * and the player screen, setting limits, suggestions, refusal of non-ops, admin commands, marking,
 * rescans, the periodic sweep and how limit rules combine. Most tests share one server, which
 * keeps its state between them. Each test therefore sets limits only on enchantments that no other
 * test reads. Tests that need their own config start a separate server in a fresh temporary
 * directory.
 */
package com.cat.enchantlimit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The mod's jobs through the mod on the stand-in server, then the rules. */
class EnchantLimitModTest {
    @TempDir
    static Path dir;
    static StandInServer server;

    @BeforeAll
    static void start() throws Exception {
        // Four data-pack enchantments make 46, so the list has two pages.
        server = StandInServer.start(dir, "example:zeal 4", "example:vigor 2", "example:yield 3", "example:xray 1");
        // Op joins as an operator and Guest as a plain player; the screen, suggestion and refusal
        // tests use them.
        server.run("join Op op", "join Guest");
    }

    @Test
    void startWritesDefaultConfigReadsItBackAndLeavesABrokenOne(@TempDir Path game) throws Exception {
        Path config = game.resolve("config/enchantlimit.json");
        // The first start writes the default config, which the assertion below checks by its keys.
        StandInServer.start(game);
        String defaults = Files.readString(config);
        assertTrue(defaults.contains("\"sanitize-interval-seconds\": 5") && defaults.contains("\"op-auto-tag-on-commands\": true")
                && defaults.contains("\"enchant\"") && defaults.contains("\"give\""), defaults);

        Files.writeString(config, "{\"enchant-limits\": {\"minecraft:sharpness\": 2}, \"sanitize-interval-seconds\": 9}");
        // A hand-written config is read on start: sharpness lists as 2, and reload accepts the
        // file.
        StandInServer.start(game).expect("/enchantlimit sharp\n/enchantlimitadmin reload", "sharpness - MAX: 2", "Reloaded EnchantLimit config.");

        Files.writeString(config, "{ broken");
        StandInServer broken = StandInServer.start(game);
        assertTrue(String.join("\n", broken.launcher.startLog()).contains("Failed to load enchantlimit config"));
        // Malformed JSON is reported in the start log, and the file is left as written rather than
        // replaced with defaults.
        assertEquals("{ broken", Files.readString(config));

        Files.writeString(config, "");
        StandInServer empty = StandInServer.start(game);
        empty.run("join Op op", "give Op diamond_sword");
        // An empty file still gives the defaults: op auto-tagging is on, so an op's give tags the
        // held item.
        empty.expect("as Op /give Op diamond_sword\nas Op /enchantlimitadmin checkignore", "[Op] EnchantLimit Ignore: YES");

        Files.writeString(config, "{\"enchant-limits\": {\"minecraft:sharpness\": 2, \"minecraft:smite\": \"abc\"}}");
        StandInServer mistyped = StandInServer.start(game);
        assertTrue(String.join("\n", mistyped.launcher.startLog()).contains("Failed to load enchantlimit config"));
        // A value that is not a number is reported as a load failure, yet the valid sharpness
        // entry still applies.
        mistyped.expect("/enchantlimit sharp", "sharpness - MAX: 2");
    }

    @Test
    void consoleGetsTheTextListFilteredByName() {
        // The text list is sorted by name and paged like the screen, so aqua_affinity opens page 1
        // of 2.
        String all = server.expect("/enchantlimit", "[Console] Enchant Limits [1/2] ", "[Console] aqua_affinity - MAX: 1",
                "[Console] wind_burst - MAX: 3", "Use /enchantlimit <filter> <page> to navigate");
        assertFalse(all.contains("zeal"), "the 46th name is on page 2");
        // The filter is a substring match, so prot finds blast_protection and protection on a
        // single page.
        String prot = server.expect("/enchantlimit prot", "Enchant Limits [1/1] prot", "blast_protection - MAX: 4", "[Console] protection - MAX: 4");
        assertFalse(prot.contains("sharpness"));
    }

    @Test
    void limitIsSetByNumberOrUnlimitedKeywordAndListed() {
        server.expect("/enchantlimit efficiency 3\n/enchantlimit effic", "Set enchant limit of efficiency to 3", "efficiency - MAX: 3");
        // infinite is one of the words that mean unlimited.
        server.expect("/enchantlimit lure infinite\n/enchantlimit lure", "Set enchant limit of lure to UNLIMITED", "lure - MAX: UNLIMITED");
        server.expect("/enchantlimit nosuch 2", "[Console] Unknown enchant: nosuch");
    }

    @Test
    void playerGetsTheScreenWhoseClicksSetLimitsAndTurnPages() {
        // A player gets the 54-slot screen; the single match fills slot 0 and filler panes take
        // slots 1 to 53.
        server.expect("as Op /enchantlimit fire_prot", "[Op] screen \"Enchant Limits [1/1] fire_prot\", 54 slots:",
                "0 enchanted_book \"fire_protection\" | MAX: 4 /  / Left click to increase / Right click to decrease",
                "1-53 black_stained_glass_pane \" \"");
        // With no stored limit, the first left click sets 1 and the second sets 2.
        server.expect("click Op 0 left\nclick Op 0 left", "[Op] Set fire_protection limit to 1", "[Op] Set fire_protection limit to 2",
                "\"fire_protection\" | MAX: 2");
        server.expect("click Op 0 right", "limit to 1");
        // Shift + left sets fire_protection's vanilla max of 4.
        server.expect("click Op 0 shift_left", "limit to 4");
        String unlimited = server.expect("click Op 0 shift_right\n/enchantlimit fire_prot", "fire_protection - MAX: UNLIMITED");
        // No cursor line shows that the clicked book never left its slot.
        assertFalse(unlimited.contains("cursor:"), "nothing is taken out");

        // Next in slot 53 leads to page 2, where zeal, the 46th name, sits in slot 0 and Previous
        // appears in slot 45.
        server.expect("as Op /enchantlimit\nclick Op 53 left", "Enchant Limits [1/2] ", "53 arrow \"Next\"",
                "Enchant Limits [2/2] ", "0 enchanted_book \"zeal\"", "45 arrow \"Previous\"");
        server.expect("click Op 45 left", "Enchant Limits [1/2] ");
    }

    @Test
    void suggestionsCompleteEnchantLevelAndMaterial() {
        server.expect("tab console /enchantlimit sha", "[Console] suggestions: sharpness");
        server.expect("tab Op /enchantlimit sharpness in", "[Op] suggestions: infinite");
        // Material suggestions keep the names that contain the typed text.
        server.expect("tab Op /enchantlimitadmin mark Op sw", "[Op] suggestions: diamond_sword, netherite_sword");
    }

    @Test
    void playerWhoIsNotOpIsRefused() {
        // For a non-op the commands are unknown and nothing is suggested.
        server.expect("as Guest /enchantlimit\nas Guest /enchantlimitadmin version\ntab Guest /enchant",
                "[Guest] Unknown or incomplete command, see below for error", "[Guest] enchantlimitadmin version<--[HERE]",
                "[Guest] suggestions: (none)");
    }

    @Test
    void adminUsageVersionUpdateReloadAndSanitizeRange() {
        server.expect("/enchantlimitadmin", "EnchantLimit admin commands: checkignore, mark, unmark, rescan, setsanitize, reload");
        server.expect("/enchantlimitadmin version\n/enchantlimitadmin update", "EnchantLimit version: 1.0.9",
                "Auto-update is not available in the Fabric port");
        // The interval argument has a minimum of 1, so the parser refuses 0.
        server.expect("/enchantlimitadmin setsanitize 0", "Integer must not be less than 1, found 0", "...tsanitize 0<--[HERE]");
        server.expect("/enchantlimitadmin reload", "[Console] Reloaded EnchantLimit config.");
    }

    @Test
    void markUnmarkAndCheckignore() {
        server.run("join Marker op", "give Marker diamond_sword", "join Mark", "give Mark diamond_sword sharpness=1",
                "give Mark diamond_axe efficiency=1", "give Mark bow");
        server.expect("as Marker /enchantlimitadmin checkignore", "[Marker] EnchantLimit Ignore: NO", "[Marker] Sanitize Mark: NO");
        server.expect("as Marker /enchantlimitadmin mark\nas Marker /enchantlimitadmin checkignore", "[Marker] Marked held item.",
                "[Marker] EnchantLimit Ignore: YES");
        server.expect("as Marker /enchantlimitadmin unmark\nas Marker /enchantlimitadmin checkignore", "[Marker] Unmarked held item.",
                "[Marker] EnchantLimit Ignore: NO");
        // Marking by material tags only the diamond_axe, so the sword's line still ends with no
        // tags.
        String byMaterial = server.expect("/enchantlimitadmin mark Mark diamond_axe\ninv Mark", "[Console] Marked items for Mark",
                "diamond_axe [efficiency=1] tags{enchantlimit:enchantsanitizeignore:1b}");
        assertTrue(byMaterial.contains("diamond_sword [sharpness=1]\n"), byMaterial);
        String all = server.expect("/enchantlimitadmin mark Mark\ninv Mark", "diamond_sword [sharpness=1] tags{enchantlimit:enchantsanitizeignore:1b}");
        // Marking everything skips the bow because it has no enchantments.
        assertTrue(all.contains("bow\n"), "an item without enchantments is not marked");
        server.expect("/enchantlimitadmin mark Mark stick\n/enchantlimitadmin checkignore", "Unknown material: stick",
                "This command can only be used by players.");
        assertFalse(server.expect("/enchantlimitadmin unmark Mark\ninv Mark", "Unmarked items for Mark").contains("ignore"));
    }

    @Test
    void rescanSelfAllPlayerForceAndUnknown() {
        server.run("/enchantlimit punch 1", "join Rescanner op", "give Rescanner bow punch=2", "join Scan", "give Scan bow punch=2");
        // With punch capped at 1, a rescan lowers punch 2 to 1.
        server.expect("as Rescanner /enchantlimitadmin rescan\ninv Rescanner", "[Rescanner] Rescanned Rescanner", "bow [punch=1]");
        server.expect("/enchantlimitadmin rescan Scan\ninv Scan", "[Console] Rescanned Scan", "bow [punch=1]");
        server.expect("/enchantlimitadmin rescan all\nas Rescanner /enchantlimitadmin rescan self force",
                "Rescanned all players", "[Rescanner] Rescanned Rescanner (force)");
        // Run from the console, rescan with no name targets self, which matches no player.
        server.expect("/enchantlimitadmin rescan Nobody\n/enchantlimitadmin rescan", "Player not found: Nobody", "Player not found: self");
    }

    @Test
    void periodicSanitizeLowersAnOverLimitItemAndLeavesAnIgnoredOne() {
        server.run("/enchantlimit thorns 1", "join Sweep", "give Sweep diamond_chestplate thorns=3", "give Sweep diamond_helmet thorns=3");
        server.run("/enchantlimitadmin mark Sweep diamond_helmet");
        // An interval of 1 second means the 20 ticks below run exactly one sweep.
        server.expect("/enchantlimitadmin setsanitize 1", "Sanitize interval set to 1s");
        server.launcher.tick(20);
        // The chestplate drops to the thorns cap of 1, while the marked helmet keeps thorns 3.
        server.expect("inv Sweep", "diamond_chestplate [thorns=1]", "diamond_helmet [thorns=3] tags{enchantlimit:enchantsanitizeignore:1b}");
    }

    @Test
    void exactKeyBeatsPathKeyDisabledOverridesAndNegativeClamps(@TempDir Path game) throws Exception {
        Files.createDirectories(game.resolve("config"));
        // The full key minecraft:sharpness 4 wins over the path key sharpness 2, and the path key
        // zeal 1 alone covers example:zeal. Smite is disabled, so it goes despite its limit of 3,
        // and power -5 clamps to 0.
        Files.writeString(game.resolve("config/enchantlimit.json"), "{\"enchant-limits\": {\"sharpness\": 2, \"minecraft:sharpness\": 4,"
                + " \"zeal\": 1, \"minecraft:smite\": 3, \"minecraft:power\": -5}, \"disabled-enchants\": [\"minecraft:smite\"]}");
        StandInServer rules = StandInServer.start(game, "example:zeal 4");
        rules.run("join P", "give P diamond_sword sharpness=5 smite=2", "give P bow power=1", "give P diamond_axe example:zeal=3");
        String inv = rules.expect("/enchantlimitadmin rescan P\ninv P", "diamond_sword [sharpness=4] tags", "diamond_axe [example:zeal=1] tags");
        // The bow in slot 1 carries tags but has lost its only enchantment.
        assertTrue(inv.contains("1 bow tags"), "power limit -5 clamps to 0 and removes it: " + inv);
    }

    @Test
    void forceClearsIgnoreAndMarkIsSetOnlyOnUnmarkedEnchantedItems() {
        server.run("/enchantlimit respiration 1", "join Force", "give Force diamond_helmet respiration=3", "give Force diamond_boots");
        server.run("/enchantlimitadmin mark Force", "/enchantlimitadmin rescan Force");
        // A plain rescan leaves the ignored helmet at respiration 3.
        server.expect("inv Force", "diamond_helmet [respiration=3] tags{enchantlimit:enchantsanitizeignore:1b}");
        // force lowers it to 1 and swaps the ignore tag for enchantlimit_mark.
        String forced = server.expect("/enchantlimitadmin rescan Force force\ninv Force",
                "diamond_helmet [respiration=1] tags{enchantlimit:enchantlimit_mark:1b}\n");
        assertTrue(forced.contains("diamond_boots\n"), "an item without enchantments gets no mark: " + forced);
        server.run("/enchantlimitadmin unmark Force", "/enchantlimitadmin rescan Force");
        // After unmark and another rescan, the helmet keeps only the mark tag.
        server.expect("inv Force", "diamond_helmet [respiration=1] tags{enchantlimit:enchantlimit_mark:1b}\n");
    }

    @Test
    void levelWordsParse() {
        // On the command, -1, a quoted "*", unlimited and -7 all mean UNLIMITED, unlike a negative
        // limit in the config, which clamps to 0.
        server.expect("/enchantlimit mending -1\n/enchantlimit flame \"*\"\n/enchantlimit infinity unlimited\n/enchantlimit looting -7",
                "mending to UNLIMITED", "flame to UNLIMITED", "infinity to UNLIMITED", "looting to UNLIMITED");
        // abc and a number beyond int range are refused, so fortune keeps its vanilla 3.
        String invalid = server.expect("/enchantlimit fortune abc\n/enchantlimit knockback 99999999999\n/enchantlimit fortune",
                "Invalid level: abc", "Invalid level: 99999999999", "fortune - MAX: 3");
        assertFalse(invalid.contains("Set enchant limit"), invalid);
    }
}
