// Stand-in for Fabric Loader's launcher: boots Sponge Mixin with the mods' configs, then starts the server in the game class loader.
package standin.launch;

import java.io.*;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.*;
import java.util.stream.Stream;
import java.util.zip.ZipFile;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment.Phase;
import org.spongepowered.asm.mixin.Mixins;

public final class Launcher {
    private static final Set<String> CONFIGS = new HashSet<>();
    private static volatile List<String> capture;
    private static boolean booted;
    private static PrintStream tee;

    private final Class<?> main;
    private List<String> startLog;

    private Launcher(Class<?> main) {
        this.main = main;
    }

    /** In a server folder holding mods/: java -cp ... standin.launch.Launcher [extra-enchantments-file] */
    public static void main(String[] args) throws Exception {
        boot(findMods(Path.of("mods"))).loadClass("net.minecraft.server.Main").getMethod("main", String[].class).invoke(null, (Object) args);
        System.exit(0);
    }

    /** For tests: a server on one mod (its jar, or a folder holding fabric.mod.json) in gameDir, driven by run and tick. */
    public static Launcher start(Path mod, Path gameDir, Path extraEnchantments) throws Exception {
        synchronized (Launcher.class) {
            if (tee == null) {
                // Each line goes on to the real System.out and, during a call, into its capture.
                System.setOut(tee = new PrintStream(System.out, true, StandardCharsets.UTF_8) {
                    @Override
                    public void println(String line) {
                        super.println(line);
                        List<String> lines = capture;
                        if (lines != null) {
                            lines.add(line);
                        }
                    }
                });
            }
        }
        Launcher launcher = new Launcher(boot(List.of(mod)).loadClass("net.minecraft.server.Main"));
        launcher.startLog = launcher.call("start", List.of(mod), gameDir, extraEnchantments);
        return launcher;
    }

    /** What the start printed. */
    public List<String> startLog() {
        return startLog;
    }

    /** Runs one console line and returns what was printed meanwhile, on any thread. */
    public List<String> run(String consoleLine) {
        return call("line", consoleLine);
    }

    public void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            call("tick");
        }
    }

    private synchronized List<String> call(String name, Object... args) {
        List<String> lines = Collections.synchronizedList(new ArrayList<>());
        capture = lines;
        try {
            Method method = Arrays.stream(main.getMethods()).filter(m -> m.getName().equals(name)).findFirst().orElseThrow();
            method.invoke(null, args);
        } catch (InvocationTargetException e) {
            throw new IllegalStateException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        } finally {
            capture = null;
        }
        return List.copyOf(lines);
    }

    /** Mixin boots once a JVM; each server gets its own game class loader over the same transformer. */
    private static synchronized GameClassLoader boot(List<Path> mods) throws IOException {
        List<URL> urls = new ArrayList<>();
        for (Path mod : mods) {
            urls.add(mod.toUri().toURL());
        }
        GameClassLoader loader = new GameClassLoader(urls.toArray(URL[]::new), Launcher.class.getClassLoader());
        MixinService.loader = loader;
        if (!booted) {
            MixinBootstrap.init();
        }
        for (Path mod : mods) {
            JsonElement mixins = JsonParser.parseString(readModJson(mod)).getAsJsonObject().get("mixins");
            for (JsonElement e : mixins == null ? List.<JsonElement>of() : mixins.getAsJsonArray().asList()) {
                String config = e.isJsonObject() ? e.getAsJsonObject().get("config").getAsString() : e.getAsString();
                if (CONFIGS.add(config)) {
                    Mixins.addConfiguration(config);
                }
            }
        }
        if (!booted) {
            MixinService.gotoPhase(Phase.DEFAULT);
            booted = true;
        }
        loader.transformer = MixinService.transformer();
        return loader;
    }

    public static String readModJson(Path mod) throws IOException {
        if (Files.isDirectory(mod)) {
            return Files.readString(mod.resolve("fabric.mod.json"));
        }
        try (ZipFile zip = new ZipFile(mod.toFile())) {
            return new String(zip.getInputStream(zip.getEntry("fabric.mod.json")).readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    public static List<Path> findMods(Path dir) throws IOException {
        try (Stream<Path> files = Files.list(dir)) {
            return files.filter(p -> p.toString().endsWith(".jar")).sorted().toList();
        }
    }
}
