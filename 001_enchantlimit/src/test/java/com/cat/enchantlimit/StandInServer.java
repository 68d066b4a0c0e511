package com.cat.enchantlimit;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import standin.launch.Launcher;

/** The mod as the stand-in Fabric server loads it (fabric.mod.json and mixins from target/classes), driven by console lines. */
final class StandInServer {
    final Launcher launcher;

    private StandInServer(Launcher launcher) {
        this.launcher = launcher;
    }

    static StandInServer start(Path dir, String... extraEnchantments) throws Exception {
        Path extra = dir.resolve("extra-enchantments.txt");
        Files.write(extra, List.of(extraEnchantments));
        return new StandInServer(Launcher.start(Path.of("target/classes"), dir, extra));
    }

    /** Runs the lines and returns what they printed, one line each. */
    String run(String... lines) {
        StringBuilder out = new StringBuilder();
        for (String line : lines) {
            launcher.run(line).forEach(l -> out.append(l).append('\n'));
        }
        return out.toString();
    }

    /** Runs the lines and checks that the output holds each expected text. */
    String expect(String lines, String... expected) {
        String out = run(lines.split("\n"));
        for (String e : expected) {
            assertTrue(out.contains(e), () -> "expected \"" + e + "\" in:\n" + out);
        }
        return out;
    }
}
