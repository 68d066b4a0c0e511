/*
 * Runs the built mod jar in a separate server process and checks the update messages twice. The
 * first run has a hosts file that sends the version API's host names to the loopback host, so no
 * answer arrives. The second runs against a local version service, started by a script, that
 * serves a 1.1.0 build. Output from every started process is read line by line into one queue that
 * expect consumes, and every process is destroyed after each test.
 */
package com.cat.enchantlimit;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The update checks as a person runs them: the built mod on the stand-in server, without and with the version API stand-in. */
class UpdateIT {
    /**
     * The directory above the module, which holds the stubs and the run directory the script
     * writes to.
     */
    static final Path ROOT = Path.of("..").toAbsolutePath().normalize();
    @TempDir
    Path dir;
    /**
     * Lines from all processes interleave here. expect removes lines as it reads them, so a line
     * can be matched only once and the lines skipped before a match are gone.
     */
    final BlockingQueue<String> out = new LinkedBlockingQueue<>();
    final List<Process> started = new ArrayList<>();

    Process start(Path workDir, String... command) throws IOException {
        Process p = new ProcessBuilder(command).directory(workDir.toFile()).redirectErrorStream(true).start();
        started.add(p);
        // A daemon thread, so a reader still blocked on a stream does not keep the test JVM alive.
        Thread reader = new Thread(() -> new BufferedReader(new InputStreamReader(p.getInputStream())).lines().forEach(out::add));
        reader.setDaemon(true);
        reader.start();
        return p;
    }

    Process server(String... jvmOptions) throws IOException {
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString()));
        command.addAll(List.of(jvmOptions));
        command.addAll(List.of("-cp", ROOT + "/stubs/minecraft/target/minecraft-stub-1.0.9.jar:" + ROOT + "/stubs/minecraft/target/lib/*",
                "standin.launch.Launcher"));
        return start(dir.resolve("fabric"), command.toArray(String[]::new));
    }

    void expect(String text) throws InterruptedException {
        // Waits up to 30 seconds for each next line; a silence that long fails the test.
        for (String line; (line = out.poll(30, TimeUnit.SECONDS)) != null; ) {
            if (line.contains(text)) return;
        }
        throw new AssertionError("no line with '" + text + "'");
    }

    static void send(Process p, String line) throws IOException {
        p.getOutputStream().write((line + "\n").getBytes());
        p.getOutputStream().flush();
    }

    @AfterEach
    void stop() {
        started.forEach(Process::destroy);
    }

    @Test
    void checksAgainstTheVersionApi() throws Exception {
        Files.copy(Path.of("target/enchantlimit-fabric-1.0.9.jar"), Files.createDirectories(dir.resolve("fabric/mods")).resolve("enchantlimit.jar"));
        Path hosts = Files.writeString(dir.resolve("hosts"), "127.0.0.1 api.modrinth.com cdn.modrinth.com\n");
        Process server = server("-Djdk.net.hosts.file=" + hosts);
        send(server, "/enchantlimitadmin checkupdates");
        // With no reachable API, the command reports that no update info has arrived yet.
        expect("[Console] Update info not available yet. Try again later.");
        send(server, "stop");
        server.waitFor(30, TimeUnit.SECONDS);

        Path versions = Files.createDirectories(dir.resolve("versions"));
        Files.writeString(versions.resolve("enchantlimit-1.1.0.jar"), "the 1.1.0 build");
        // The script runs from ROOT and serves the jars in the versions directory.
        start(ROOT, "sh", "stubs/modrinth/start.sh", versions.toString());
        expect("Modrinth stand-in on");
        server = server("-Djdk.net.hosts.file=" + ROOT + "/run/modrinth/hosts", "-Djavax.net.ssl.trustStore=" + ROOT + "/run/modrinth/truststore.p12",
                "-Djavax.net.ssl.trustStorePassword=changeit");
        // The check started with the server announces 1.1.0 by itself, before the command asks
        // again.
        expect("EnchantLimit update available: 1.1.0 - https://modrinth.com/mod/enchant-limit/");
        send(server, "/enchantlimitadmin checkupdates");
        expect("[Console] EnchantLimit update available: 1.1.0 - https://modrinth.com/mod/enchant-limit/");
    }
}
