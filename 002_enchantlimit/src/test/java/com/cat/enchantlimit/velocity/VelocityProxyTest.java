/*
 * Loads the plugin into a StubProxy with backends lobby and survival, then drives it with text
 * lines such as join, connect and /enchantlimitproxy, checking the lines returned. Each test gets
 * a fresh proxy from @BeforeEach. Sync requests show up as plugin messages on enchantlimit:main
 * with payload [1], addressed to the player's backend; that is what SYNC matches.
 */
package com.cat.enchantlimit.velocity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velocitypowered.proxy.StubProxy;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The Velocity plugin as the stand-in proxy loads it from target/classes by velocity-plugin.json. */
class VelocityProxyTest {

    private static final String SYNC = " plugin message enchantlimit:main [1] for ";
    private static final String REFUSED = "You don't have permission to use this command";

    @TempDir
    Path plugins;
    StubProxy proxy;
    List<String> startLog;

    @BeforeEach
    void start() {
        // A new temp plugins folder and proxy for each test, so joined players never carry over.
        proxy = new StubProxy(plugins, "lobby", "survival");
        startLog = proxy.start(List.of(Path.of("target/classes")));
    }

    private List<String> run(String... lines) {
        List<String> out = new ArrayList<>();
        for (String line : lines) {
            out.addAll(proxy.run(line));
        }
        return out;
    }

    /**
     * Matches by line ending, so an expected line need not be a whole output line.
     */
    private static void has(List<String> out, String... expected) {
        for (String line : expected) {
            assertTrue(out.stream().anyMatch(l -> l.endsWith(line)), line + " not in " + out);
        }
    }

    @Test
    void startLogsAndRegistersTheCommand() {
        has(startLog, "EnchantLimit (Velocity) enabled v1.0.9", "Server count: 2");
        List<String> help = run("/enchantlimitproxy");
        // The help has exactly five lines, so an added or lost usage line fails here.
        assertEquals(5, help.size(), help.toString());
        has(help, "[Console] EnchantLimit Velocity Commands:",
            "[Console] /enchantlimitproxy sync <player> - Sync config for a specific player");
    }

    @Test
    void reloadSendsOneRequestPerPlayerOnABackend() {
        run("join Steve lobby admin", "join Alex lobby", "join Bob survival");
        List<String> out = run("/enchantlimitproxy reload");
        // One request per player, each sent to that player's own backend, in join order; Steve's
        // admin flag doesn't change what he receives.
        assertEquals(List.of("[lobby]" + SYNC + "Steve", "[lobby]" + SYNC + "Alex", "[survival]" + SYNC + "Bob"),
            out.stream().filter(l -> l.contains(SYNC)).toList());
        has(out, "[Console] EnchantLimit reload request sent to all backend servers");
    }

    @Test
    void syncOnlineUnknownAndMissingPlayer() {
        run("join Steve survival");
        // The name is matched ignoring case, and the reply echoes it as typed.
        assertEquals(List.of("[survival]" + SYNC + "Steve", "[Console] Config sync sent to steve"),
            run("/enchantlimitproxy sync steve"));
        assertEquals(List.of("[Console] Player not found: Nobody"), run("/enchantlimitproxy sync Nobody"));
        assertEquals(List.of("[Console] Usage: /enchantlimitproxy sync <player>"), run("/enchantlimitproxy sync"));
    }

    @Test
    void statusCountsPlayersAndServers() {
        // Bob's quit leaves two players; the server count is the two configured backends.
        run("join Steve lobby", "join Alex survival", "join Bob lobby", "quit Bob");
        has(run("/enchantlimitproxy STATUS"), "[Console] EnchantLimit Velocity Status",
            "[Console] Connected Players: 2", "[Console] Backend Servers: 2");
    }

    @Test
    void infoAndUnknownSubcommand() {
        has(run("/enchantlimitproxy info"), "[Console] Version: 1.0.9", "[Console] Author: Alex (example_dev)");
        List<String> out = run("/enchantlimitproxy bogus");
        // The error line comes first, then the help.
        assertEquals("[Console] Unknown subcommand: bogus", out.get(0));
        has(out, "[Console] EnchantLimit Velocity Commands:");
    }

    @Test
    void playerWithoutAdminIsRefusedButMayRunInfo() {
        run("join Alex lobby");
        // The empty string covers the bare command, which prints help for admins; without admin,
        // each of these is refused with one line.
        for (String sub : new String[] {"", " reload", " sync Alex", " status"}) {
            assertEquals(List.of("[Alex] " + REFUSED), run("as Alex /enchantlimitproxy" + sub), sub);
        }
        has(run("as Alex /enchantlimitproxy info"), "[Alex] EnchantLimit Velocity", "[Alex] Version: 1.0.9");
        // The admin word on join grants the rights Alex lacks.
        run("join Steve lobby admin");
        has(run("as Steve /enchantlimitproxy status"), "[Steve] Connected Players: 2");
    }

    @Test
    void connectingOrSwitchingSendsASyncRequestToTheNewServer() {
        // A join and a later switch each send one request, to the server being entered.
        assertEquals(List.of("[lobby]" + SYNC + "Steve"),
            run("join Steve lobby").stream().filter(l -> l.contains(SYNC)).toList());
        assertEquals(List.of("[survival]" + SYNC + "Steve"),
            run("connect Steve survival").stream().filter(l -> l.contains(SYNC)).toList());
    }
}
