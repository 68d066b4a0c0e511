/*
 * Drives the plugin through StubServer, which loads it from target/classes in a fresh temp
 * directory for each test. Each test calls start with an optional config.yml and enchantment list,
 * then sends text command lines; run joins their output into one searchable string. Server time
 * moves only on s.tick, so checks placed before and after a tick show what the plugin defers to
 * later ticks. The saved config and single inventory slots are read back to check stored limits
 * and clamped items.
 */
package com.cat.enchantlimit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.IntStream;

import org.bukkit.stub.StubServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The Paper plugin's jobs, run through the Paper stand-in as it loads the plugin from target/classes. */
class PaperPluginTest {
    @TempDir
    Path dir;
    /**
     * Null until start runs, so each test must call start before run, slot or tick.
     */
    StubServer s;

    /** Starts on the given config.yml (null: none yet), optionally with data-pack enchantments; op Steve and Alex join. */
    void start(String config, String... pack) throws Exception {
        // Written before the server is built so the plugin reads it on load; with null, the plugin
        // writes its own defaults.
        if (config != null) {
            Files.createDirectories(cfg().getParent());
            Files.writeString(cfg(), config);
        }
        // An empty pack gives the server null, so it starts without extra enchantments.
        Path p = pack.length == 0 ? null : Files.write(dir.resolve("pack.txt"), List.of(pack));
        s = new StubServer(Path.of("target/classes"), dir, p);
        // The trailing op makes Steve an operator, while Alex stays a plain player, which the No
        // permission checks rely on.
        run("join Steve op", "join Alex");
    }

    /** 50 enchantments x10..x59, so the filter "x" has two pages. */
    static String[] pack() {
        // Starting at 10 keeps every name two digits, so alphabetical and numeric order agree; at
        // 45 entries a page, x10..x54 fill page one and x55..x59 fill page two.
        return IntStream.range(10, 60).mapToObj(i -> "test:x" + i + " 3").toArray(String[]::new);
    }

    Path cfg() {
        return dir.resolve("plugins/EnchantLimit/config.yml");
    }

    String config() throws Exception {
        return Files.readString(cfg());
    }

    /**
     * Each output line gets a newline, so patterns such as "Tab: power\n" can pin the end of a
     * line or span two lines.
     */
    String run(String... lines) {
        StringBuilder b = new StringBuilder();
        for (String l : lines) s.run(l).forEach(o -> b.append(o).append('\n'));
        return b.toString();
    }

    /**
     * The space and colon keep " slot 1:" from matching " slot 10:"; an absent slot yields "",
     * which lacks accepts and has rejects.
     */
    String slot(String player, int n) {
        return run("inv " + player).lines().filter(l -> l.contains(" slot " + n + ":")).findFirst().orElse("");
    }

    static void has(String out, String... parts) {
        for (String p : parts) assertTrue(out.contains(p), () -> "no '" + p + "' in:\n" + out);
    }

    static void lacks(String out, String part) {
        assertFalse(out.contains(part), out);
    }

    /**
     * The sword is given after three ticks, past the join pass seen in the join test, so the clamp
     * here comes from the periodic sweep.
     */
    @Test
    void startWritesDefaultConfigAndSweepsPeriodically() throws Exception {
        start(null);
        has(config(), "sanitize-interval-seconds: 5", "enchant-limits: {}", "op-auto-tag-on-commands: true", "- give");
        run("/enchantlimit sharpness 2");
        s.tick(3);
        run("give Steve diamond_sword sharpness=5");
        // The sweep at tick 20 hands each player to its own scheduler, which runs on the next tick.
        s.tick(17);
        // At tick 3 + 17 = 20 the sword still has level 5; one more tick clamps it to 2.
        has(slot("Steve", 0), "sharpness=5");
        s.tick(1);
        has(slot("Steve", 0), "sharpness=2");
    }

    @Test
    void startMigratesDisabledEnchantsAndLoadsItemLimits() throws Exception {
        // Old disabled-enchants entries fold into enchant-limits as 0, so thorns gets 0 while
        // mending keeps its explicit 1.
        start("disabled-enchants:\n- minecraft:mending\n- minecraft:thorns\nenchant-limits:\n  minecraft:mending: 1\n"
                + "item-enchant-limits:\n  DIAMOND_SWORD:\n    minecraft:smite: 3\n");
        lacks(config(), "disabled-enchants");
        has(config(), "minecraft:mending: 1", "minecraft:thorns: 0");
        has(run("/enchantlimit m", "/enchantlimit thorns", "/enchantlimitadmin itemlimit info diamond_sword"),
                "mending - MAX: 1", "thorns - MAX: 0", "minecraft:smite = 3");
    }

    @Test
    void listsLimitsAsTextForConsoleAndChestForPlayer() throws Exception {
        start(null, pack());
        String text = run("/enchantlimit x 2");
        // Page 2 starts at x55 and lacks x54, so console pages hold 45 entries.
        has(text, "[Console] Enchant Limits [2/2] x", "[Console] x55 - MAX: 3", "x59 - MAX: 3", "Use /enchantlimit");
        lacks(text, "x54");
        has(run("/enchantlimit sharp"), "[1/1] sharp\n[Console] sharpness - MAX: 5\n");
        // A player gets a chest view instead of text, with Next in slot 53; Alex, not an op, is
        // refused.
        has(run("as Steve /enchantlimit"), "[Steve] view \"Enchant Limits [1/3] \"", "view 0: aqua_affinity | MAX: 1 | Left click",
                "view 53: Next");
        has(run("as Alex /enchantlimit"), "[Alex] No permission");
    }

    @Test
    void setsLimitFromNumberUnlimitedOrWord() throws Exception {
        start(null);
        // -1 is saved as Integer.MAX_VALUE and shown as UNLIMITED; a word is rejected and writes
        // no power key.
        has(run("/enchantlimit sharpness 3", "/enchantlimit smite -1", "/enchantlimit power foo"),
                "Set enchant limit of sharpness to 3", "of smite to UNLIMITED", "Invalid level: foo");
        has(config(), "minecraft:sharpness: 3", "minecraft:smite: 2147483647");
        lacks(config(), "minecraft:power");
    }

    @Test
    void guiClicksChangeLimitAndTurnPages() throws Exception {
        start(null, pack());
        run("as Steve /enchantlimit sharp");
        // From the default 5, left, left, right and shift-left yield 1, 2, 1 and 5; only the last
        // word of each Set line is compared.
        List<String> set = run("click Steve 0 left", "click Steve 0 left", "click Steve 0 right", "click Steve 0 shift_left")
                .lines().filter(l -> l.startsWith("[Steve] Set sharpness")).toList();
        assertEquals(List.of("1", "2", "1", "5"), set.stream().map(l -> l.substring(l.lastIndexOf(' ') + 1)).toList());
        has(run("click Steve 0 shift_right"), "view 0: sharpness | MAX: UNLIMITED");
        has(run("/enchantlimit sharp"), "sharpness - MAX: UNLIMITED");
        // The sharp filter leaves slot 9 empty, so clicking it sets nothing.
        lacks(run("click Steve 9 left"), "Set");
        run("as Steve /enchantlimit x");
        // Slot 53 moves to page 2, with Previous in slot 45; clicking an entry keeps page 2, and
        // even a right click on Previous turns back.
        has(run("click Steve 53 left"), "view \"Enchant Limits [2/2] x\"", "view 0: x55", "view 45: Previous");
        has(run("click Steve 0 left"), "Set x55 limit to 1", "view \"Enchant Limits [2/2] x\"");
        has(run("click Steve 45 right"), "view \"Enchant Limits [1/2] x\"");
    }

    @Test
    void tabCompletesBothCommands() throws Exception {
        start(null);
        has(run("tab Steve enchantlimit sha"), "Tab: sharpness\n");
        has(run("tab console enchantlimit sharpness "), "Tab: 0, 1, 2,", "10, -1, *, infinite, unlimited");
        has(run("tab console enchantlimitadmin re"), "Tab: rescan, reload\n");
        has(run("tab console enchantlimitadmin itemlimit "), "Tab: list, set, remove, info");
        has(run("tab console enchantlimitadmin itemlimit set diamond_s"), "DIAMOND_SWORD");
        // The trailing newline pins power as the only match for pow on a bow.
        has(run("tab console enchantlimitadmin itemlimit set bow pow"), "Tab: power\n");
        has(run("tab console enchantlimitadmin mark "), "Tab: Steve, Alex");
    }

    @Test
    void adminUsageUnknownPermissionSanitizeIntervalAndReload() throws Exception {
        start(null);
        has(run("/enchantlimitadmin", "/enchantlimitadmin foo", "as Alex /enchantlimitadmin reload",
                "/enchantlimitadmin setsanitize x", "/enchantlimitadmin setsanitize 2"),
                "admin commands: checkignore, mark", "Unknown subcommand: foo", "[Alex] No permission", "Invalid number: x",
                "Sanitize interval set to 2s");
        has(config(), "sanitize-interval-seconds: 2");
        // The file is replaced while the server runs; reload must pick up the new smite limit.
        Files.writeString(cfg(), "enchant-limits:\n  minecraft:smite: 1\n");
        has(run("/enchantlimitadmin reload", "/enchantlimit smite"), "Reloaded EnchantLimit config.", "smite - MAX: 1");
    }

    @Test
    void checkignoreMarkAndUnmarkKeepIgnoreAndMarkExclusive() throws Exception {
        start(null);
        run("give Steve diamond_sword sharpness=5", "give Steve bow power=5", "give Alex bow power=5");
        has(run("/enchantlimitadmin checkignore"), "only be used by players");
        // Two ticks let the plugin handle the new items: Steve's sword then carries its mark but
        // no ignore tag.
        s.tick(2);
        has(run("as Steve /enchantlimitadmin checkignore"), "Ignore: NO", "Mark: YES");
        // Mark sets ignore and drops the mark; unmark clears ignore, so the two are never both
        // YES.
        has(run("as Steve /enchantlimitadmin mark", "as Steve /enchantlimitadmin checkignore"), "Marked held item.",
                "Ignore: YES", "Mark: NO");
        has(run("as Steve /enchantlimitadmin unmark", "as Steve /enchantlimitadmin checkignore"), "Unmarked held item.",
                "Ignore: NO");
        // With a material, only Steve's bow is tagged, not his sword; without one, Alex's bow is
        // tagged as well.
        has(run("/enchantlimitadmin mark Steve bow", "/enchantlimitadmin mark Alex"), "Marked items for Steve",
                "Marked items for Alex");
        lacks(slot("Steve", 0), "ignore");
        has(slot("Steve", 1), "tag:enchantlimit:enchantsanitizeignore");
        has(slot("Alex", 0), "ignore");
        has(run("/enchantlimitadmin unmark Alex", "/enchantlimitadmin mark Nobody", "/enchantlimitadmin unmark"),
                "Unmarked items for Alex", "Player not found: Nobody", "Usage: /enchantlimitadmin unmark");
        lacks(slot("Alex", 0), "ignore");
    }

    @Test
    void rescanClampsSelfAllOrOnePlayerAndForceClearsIgnore() throws Exception {
        start(null);
        run("/enchantlimit sharpness 2", "give Steve diamond_sword sharpness=5", "give Alex diamond_sword sharpness=5");
        has(run("as Steve /enchantlimitadmin rescan"), "[Steve] Rescanned Steve\n");
        has(slot("Steve", 0), "sharpness=2");
        // Alex's sword is marked before rescan all, so only Steve's new iron sword is clamped
        // until -f forces Alex's too.
        run("/enchantlimitadmin mark Alex", "give Steve iron_sword sharpness=5");
        has(run("/enchantlimitadmin rescan all"), "Rescanned all players\n");
        has(slot("Steve", 1), "sharpness=2");
        has(slot("Alex", 0), "sharpness=5");
        has(run("/enchantlimitadmin rescan Alex -f"), "Rescanned Alex (force)");
        has(slot("Alex", 0), "sharpness=2");
        has(run("/enchantlimitadmin rescan Nobody", "/enchantlimitadmin rescan"), "Player not found: Nobody",
                "Player not found: self");
    }

    @Test
    void itemLimitsOnlyTightenTheGlobalLimit() throws Exception {
        start(null);
        run("give Steve diamond_sword sharpness=5 smite=5");
        has(run("/enchantlimitadmin itemlimit list"), "No per-item enchant limits configured.");
        // An item limit clamps held items at once, with no tick: 3 lowers sharpness, and -2 bans
        // smite, removing it.
        has(run("/enchantlimitadmin itemlimit set diamond_sword sharpness 3", "/enchantlimitadmin itemlimit set diamond_sword smite -2"),
                "Set sharpness limit on DIAMOND_SWORD to 3", "Banned smite on DIAMOND_SWORD.");
        has(slot("Steve", 0), "sharpness=3");
        lacks(slot("Steve", 0), "smite");
        // The global 2 is below the item's 3 and wins, so the lower limit applies.
        run("/enchantlimit sharpness 2");
        has(slot("Steve", 0), "sharpness=2");
        has(run("/enchantlimitadmin itemlimit list", "/enchantlimitadmin itemlimit info diamond_sword"),
                "DIAMOND_SWORD: minecraft:", "minecraft:sharpness = 3");
        has(run("/enchantlimitadmin itemlimit remove diamond_sword sharpness", "/enchantlimitadmin itemlimit remove diamond_sword smite",
                "/enchantlimitadmin itemlimit info diamond_sword"), "Removed sharpness limit on DIAMOND_SWORD.",
                "No per-item enchant limits for DIAMOND_SWORD.");
        // Removing both entries drops DIAMOND_SWORD from config.yml.
        lacks(config(), "DIAMOND_SWORD");
        has(run("/enchantlimitadmin itemlimit set stone sharpness 1", "/enchantlimitadmin itemlimit info bow foo",
                "/enchantlimitadmin itemlimit set bow foo 1"), "Unknown material: stone", "No per-item enchant limits for BOW",
                "Unknown enchant: foo");
    }

    @Test
    void enchantingTableAndAnvilResultsAreClampedAndMarked() throws Exception {
        start(null);
        run("/enchantlimit sharpness 3", "give Steve diamond_sword");
        // Table results are clamped only above the limit, 5 to 3, while unbreaking 3 stays; each
        // result gets the mark tag.
        has(run("enchant Steve sharpness=5 unbreaking=3"), "sharpness=3", "unbreaking=3", "tag:enchantlimit:enchantlimit_mark");
        run("give Steve diamond_sword sharpness=3", "give Steve enchanted_book sharpness=5");
        // A sword at 3 plus a book at 5 gives a sword at 3; a level 5 book combined with itself
        // gives a book storing 3.
        has(run("anvil Steve 1 2"), "Anvil result for Steve: DIAMOND_SWORD sharpness=3 tag:enchantlimit:enchantlimit_mark");
        has(run("anvil Steve 2 2"), "ENCHANTED_BOOK stored:sharpness=3 tag:enchantlimit:enchantlimit_mark");
        // In creative nothing is clamped: the books give 6 and the table keeps 5.
        has(run("gamemode Steve creative", "anvil Steve 2 2", "enchant Steve sharpness=5"), "stored:sharpness=6\n",
                "enchanted DIAMOND_SWORD");
        has(slot("Steve", 0), "sharpness=5");
    }

    @Test
    void joinClickHeldChangeAndPickupSanitizeOnTheNextTicks() throws Exception {
        start(null);
        run("/enchantlimit sharpness 2", "give Steve diamond_sword sharpness=5");
        s.tick(2);
        has(slot("Steve", 0), "sharpness=2");
        // Each case adds a level 5 sword in the next free slot, i+1, then fires one trigger: a
        // click, a held-slot change or a pickup.
        String[][] cases = {{"give Steve diamond_sword sharpness=5", "click Steve 7 left"},
            {"give Steve diamond_sword sharpness=5", "held Steve 8"}, {"pickup Steve diamond_sword sharpness=5"}};
        for (int i = 0; i < cases.length; i++) {
            run(cases[i]);
            has(slot("Steve", i + 1), "sharpness=5");
            // Before this tick the sword is still 5, so each handler clamps on the next tick.
            s.tick(1);
            has(slot("Steve", i + 1), "sharpness=2");
        }
    }

    @Test
    void opCommandsAutoTagHeldItemOrEnchantTarget() throws Exception {
        start(null);
        run("give Steve diamond_sword sharpness=5", "give Alex diamond_sword sharpness=5");
        // Steve is an op, so his /give tags his held sword in slot 0 with ignore at once.
        run("as Steve /give Steve diamond_sword 1");
        has(slot("Steve", 0), "tag:enchantlimit:enchantsanitizeignore");
        run("/enchantlimitadmin unmark Steve", "as Steve /enchant Alex sharpness 5");
        // For /enchant the target's held item is tagged on the second tick: nothing after one
        // tick, Alex's sword after two.
        s.tick(1);
        lacks(run("inv Steve", "inv Alex"), "ignore");
        s.tick(1);
        has(slot("Alex", 0), "ignore");
        // Neither a non-op's /give nor the op's namespaced minecraft:enchant form leaves a tag.
        run("/enchantlimitadmin unmark Alex", "as Alex /give Alex diamond_sword", "as Steve /minecraft:enchant Steve sharpness 5");
        s.tick(2);
        lacks(run("inv Steve", "inv Alex"), "ignore");
    }

    @Test
    void configSyncRequestFromProxyReloads() throws Exception {
        start(null);
        Files.writeString(cfg(), "enchant-limits:\n  minecraft:smite: 1\n");
        // A plugin message on enchantlimit:main with payload 1, the request the proxy sends,
        // reloads the changed file.
        run("message Steve enchantlimit:main 1");
        has(run("/enchantlimit smite"), "smite - MAX: 1");
    }
}
