// Stand-in for the dedicated server's Main with Fabric Loader's part: loads the mods, starts, ticks and reads console lines.
package net.minecraft.server;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Path;
import java.util.*;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.suggestion.Suggestion;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.loader.impl.FabricLoaderImpl;
import net.minecraft.*;
import standin.launch.Launcher;

public final class Main {
    private static final String USAGE = "Lines: /<command> | join <name> [op] | as <name> /<command> | chat <name> <text>"
            + " | give|pickup <name> <item> [<enchant>=<level>...] | inv|creative <name> | click <name> <slot> [shift_]left|right"
            + " | anvil <name> <slot> <slot> | enchant <name> <slot> <enchant>=<level>... | tab <name|console> <text> | stop";
    private static final Map<class_1703, class_2561> TITLES = new WeakHashMap<>();
    private static MinecraftServer server;

    /** Console mode: mods from mods/, an optional extra-enchantments file as the argument; 20 ticks a second between lines. */
    public static void main(String[] args) throws Exception {
        start(Launcher.findMods(Path.of("mods")), Path.of(""), args.length > 0 ? Path.of(args[0]) : null);
        LinkedBlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            new BufferedReader(new InputStreamReader(System.in)).lines().forEach(lines::add);
            lines.add("stop");
        }, "Server console handler");
        reader.setDaemon(true);
        reader.start();
        for (long next = System.nanoTime();;) {
            String l = lines.poll(Math.max(0, next - System.nanoTime()), TimeUnit.NANOSECONDS);
            if (l == null) {
                tick();
                // Ticks are never skipped here, so after a stall the missed ticks run back to
                // back, while Minecraft drops them and warns once it falls more than two seconds
                // behind.
                next += 50_000_000L;
            } else if (!line(l)) {
                return;
            }
        }
    }

    /** Fabric Loader's part (fabric.mod.json, main entrypoints), then the server's (commands, SERVER_STARTED). */
    public static void start(List<Path> mods, Path gameDir, Path extraEnchantments) throws Exception {
        FabricLoaderImpl.INSTANCE.setGameDir(gameDir);
        List<String> entrypoints = new ArrayList<>();
        for (Path mod : mods) {
            JsonObject json = JsonParser.parseString(Launcher.readModJson(mod)).getAsJsonObject();
            String id = json.get("id").getAsString(), version = json.get("version").getAsString();
            FabricLoaderImpl.INSTANCE.addMod(id, version);
            print("Loading mod " + id + " " + version + " from " + mod.getFileName());
            JsonObject points = json.getAsJsonObject("entrypoints");
            // Only the main entrypoints are collected, and an object entry's adapter is ignored,
            // while Fabric Loader on a dedicated server also runs the server entrypoints and
            // honours each adapter.
            for (JsonElement e : points != null && points.has("main") ? points.getAsJsonArray("main").asList() : List.<JsonElement>of()) {
                entrypoints.add(e.isJsonObject() ? e.getAsJsonObject().get("value").getAsString() : e.getAsString());
            }
        }
        // Each value must name a class with a public no-argument constructor, while Fabric's
        // default adapter also accepts Class::field and Class::method references.
        for (String entrypoint : entrypoints) {
            ((ModInitializer) Class.forName(entrypoint, true, Main.class.getClassLoader()).getConstructor().newInstance()).onInitialize();
        }
        print("Starting minecraft server version " + class_155.method_16673().comp_4025());
        server = new MinecraftServer(extraEnchantments);
        // SERVER_STARTING is never fired here, while Fabric API fires it before the worlds load
        // and fires SERVER_STARTED after them.
        ServerLifecycleEvents.SERVER_STARTED.invoker().onServerStarted(server);
        print("Done! " + enchantments().method_10220().count() + " enchantments. " + USAGE);
    }

    public static void tick() {
        // Only the end-of-tick event fires here, while Fabric API also fires START_SERVER_TICK
        // before each tick.
        ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(server);
    }

    /** Runs one console line; false once it stops the server. */
    public static boolean line(String line) {
        String[] a = line.trim().split("\\s+");
        try {
            class_3222 p = a[0].matches("as|chat|give|pickup|inv|click|anvil|enchant|creative") ? player(a[1]) : null;
            class_1661 inv = p == null ? null : p.method_31548();
            switch (a[0]) {
                case "" -> {
                }
                case "stop" -> {
                    print("Stopping the server");
                    return false;
                }
                case "join" -> {
                    if (server.method_3760().method_14566(a[1]) == null) {
                        GameProfile profile = new GameProfile(UUID.nameUUIDFromBytes(("OfflinePlayer:" + a[1]).getBytes()), a[1]);
                        server.method_3760().join(new class_3222(server, profile), line.endsWith(" op"));
                        print(a[1] + " joined the game" + (line.endsWith(" op") ? " (op)" : ""));
                    }
                }
                case "as" -> p.field_13987.method_43667(new class_7472(rest(line, 2).replaceFirst("^/", "")));
                case "chat" -> p.field_13987.method_12048(new class_2797(rest(line, 2)));
                case "give" -> {
                    class_1799 stack = stack(a);
                    print(inv.method_7394(stack) ? "Gave " + describe(stack) + " to " + a[1] : a[1] + "'s inventory is full");
                }
                case "pickup" -> {
                    class_1542 entity = new class_1542(stack(a));
                    class_1799 stack = entity.method_6983();
                    entity.method_5694(p);
                    print(a[1] + (entity.method_6983().method_7960() ? " picked up " : " could not pick up ") + describe(stack));
                }
                case "inv" -> {
                    print(a[1] + "'s inventory (selected slot " + inv.field_7545 + "):");
                    for (int i = 0; i < 41; i++) {
                        if (!inv.method_5438(i).method_7960()) {
                            print("  " + i + (i == inv.field_7545 ? "* " : " ") + describe(inv.method_5438(i)));
                        }
                    }
                }
                case "click" -> click(p, Integer.parseInt(a[2]), a[3]);
                case "anvil" -> {
                    class_1706 anvil = new class_1706(1, inv);
                    anvil.method_7611(0).method_7673(inv.method_5438(Integer.parseInt(a[2])).method_7972());
                    anvil.method_7611(1).method_7673(inv.method_5438(Integer.parseInt(a[3])).method_7972());
                    anvil.method_24928();
                    say(p, "anvil: " + describe(anvil.method_7611(0).method_7677()) + " + " + describe(anvil.method_7611(1).method_7677())
                            + " -> slot 2: " + describe(anvil.method_7611(2).method_7677()));
                }
                case "enchant" -> {
                    // The item goes into the table's slot 0, a button is pressed with the given offer, and it comes back.
                    int slot = Integer.parseInt(a[2]);
                    class_1718 table = new class_1718(1, inv);
                    table.offer.putAll(levels(a, 3));
                    table.method_7611(0).method_7673(inv.method_5438(slot));
                    boolean applied = table.method_7604(p, 0);
                    inv.method_5447(slot, table.method_7611(0).method_7677());
                    say(p, "enchanting table: " + describe(inv.method_5438(slot)) + (applied ? "" : " (nothing applied)"));
                }
                case "creative" -> {
                    p.creative = !p.creative;
                    print(a[1] + " is now in " + (p.creative ? "creative" : "survival") + " mode");
                }
                case "tab" -> {
                    class_2168 source = a[1].equalsIgnoreCase("console") ? server.method_3739() : player(a[1]).method_64396();
                    List<String> list = server.method_3734().method_9235().getCompletionSuggestions(rest(line, 2).replaceFirst("^/", ""), source)
                            .join().getList().stream().map(Suggestion::getText).toList();
                    print("[" + source.name() + "] suggestions: " + (list.isEmpty() ? "(none)" : String.join(", ", list)));
                }
                default -> {
                    // A console command must begin with '/' here, while Minecraft's console also
                    // runs one typed without it.
                    if (!a[0].startsWith("/")) {
                        throw new IllegalArgumentException("unknown line");
                    }
                    server.method_3734().method_44252(server.method_3739(), line.trim());
                }
            }
        } catch (Exception e) {
            print("Bad line (" + e + "). " + USAGE);
        }
        return true;
    }

    private static void print(String text) {
        System.out.println(text);
    }

    private static void say(class_1657 player, String text) {
        print("[" + player.method_7334().name() + "] " + text);
    }

    private static String rest(String line, int words) {
        String[] parts = line.stripLeading().split(" ", words + 1);
        return parts.length > words ? parts[words] : "";
    }

    private static class_3222 player(String name) {
        return Optional.ofNullable(server.method_3760().method_14566(name)).orElseThrow(() -> new IllegalArgumentException(name + " is not online"));
    }

    private static class_2378<class_1887> enchantments() {
        return server.method_30611().method_30530(class_7924.field_41265);
    }

    /** The item named by a[2] with the enchantments a[3..] give; a book with enchantments is an enchanted book. */
    private static class_1799 stack(String[] a) {
        class_2960 id = class_2960.method_12829(a[2]);
        class_1792 item = id == null ? null : class_7923.field_41178.method_10223(id).map(class_6880::comp_349).orElse(null);
        if (item == null || item == class_1802.field_8162) {
            throw new IllegalArgumentException("unknown item " + a[2]);
        }
        Map<class_6880<class_1887>, Integer> levels = levels(a, 3);
        class_1799 stack = new class_1799(!levels.isEmpty() && item.toString().equals("book") ? class_1802.field_8598 : item);
        class_1890.method_57531(stack, builder -> levels.forEach(builder::method_57547));
        return stack;
    }

    private static Map<class_6880<class_1887>, Integer> levels(String[] a, int from) {
        Map<class_6880<class_1887>, Integer> levels = new LinkedHashMap<>();
        for (String word : Arrays.copyOfRange(a, from, a.length)) {
            String[] kv = word.split("=", 2);
            class_2960 id = class_2960.method_12829(kv[0]);
            var holder = id == null || kv.length < 2 ? null : enchantments().method_10223(id).orElse(null);
            levels.put(Optional.ofNullable(holder).orElseThrow(() -> new IllegalArgumentException("not <enchant>=<level>: " + word)), Integer.parseInt(kv[1]));
        }
        return levels;
    }

    private static void click(class_3222 player, int slot, String mode) {
        class_1703 handler = player.field_7512;
        if (slot < 0 || slot >= handler.field_7761.size() || !mode.matches("(shift_)?(left|right)")) {
            throw new IllegalArgumentException("no slot " + slot + " or click " + mode);
        }
        handler.method_7593(slot, mode.endsWith("right") ? 1 : 0, mode.startsWith("shift") ? class_1713.field_7794 : class_1713.field_7790, player);
        if (player.field_7512 == handler && handler != player.field_7498) {
            printScreen(player, handler);
        }
        if (!handler.method_34255().method_7960()) {
            say(player, "cursor: " + describe(handler.method_34255()));
        }
    }

    public static void showScreen(class_1657 player, class_1703 handler, class_2561 title) {
        TITLES.put(handler, title);
        printScreen(player, handler);
    }

    /** The screen's own slots, equal neighbours as one range; lore lines after the first show once a drawing. */
    private static void printScreen(class_1657 player, class_1703 handler) {
        List<String> slots = handler.field_7761.stream().filter(s -> s.field_7871 != player.method_31548()).map(s -> describe(s.method_7677())).toList();
        say(player, "screen \"" + TITLES.getOrDefault(handler, class_2561.method_43470("")).getString() + "\", " + slots.size() + " slots:");
        Set<String> shown = new HashSet<>();
        for (int i = 0, j = 0; i < slots.size(); i = ++j) {
            while (j + 1 < slots.size() && slots.get(j + 1).equals(slots.get(i))) {
                j++;
            }
            String[] lore = slots.get(i).split(" / ", -1);
            if (!slots.get(i).equals("empty")) {
                print("  " + (i == j ? i : i + "-" + j) + " " + lore[0] + Arrays.stream(lore).skip(1).filter(shown::add).map(" / "::concat).collect(Collectors.joining()));
            }
        }
    }

    /** The item, its name, enchantments, custom-data tags and lore. */
    static String describe(class_1799 stack) {
        if (stack.method_7960()) {
            return "empty";
        }
        class_2561 name = stack.method_58694(class_9334.field_49631);
        class_9304 enchants = class_1890.method_57532(stack);
        class_9279 data = stack.method_58694(class_9334.field_49628);
        class_9290 lore = stack.method_58694(class_9334.field_49632);
        return stack.method_7909() + (name == null ? "" : " \"" + name.getString() + "\"")
                + (enchants.method_57543() ? "" : enchants.method_57534().stream().map(h -> enchantments().method_10221(h.comp_349()).toString()
                        .replace("minecraft:", "") + "=" + enchants.method_57536(h)).collect(Collectors.joining(" ", " [", "]")))
                + (data == null || data.method_57458() ? "" : " tags" + data) + (lore == null ? "" : " | " + lore);
    }
}
