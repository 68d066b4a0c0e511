// Stand-in for the Paper server itself: loads the plugin from its jar by plugin.yml, ticks 20 times a second, runs console lines.
package org.bukkit.stub;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.locks.LockSupport;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.stream.Stream;

import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.event.enchantment.EnchantItemEvent;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.PrepareAnvilEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerItemHeldEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.EnchantmentStorageMeta;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.messaging.Messenger;
import org.yaml.snakeyaml.Yaml;

public class StubServer implements Server {
    private final Object out = new Object();
    private List<String> capture;
    private final Map<String, Player> players = new LinkedHashMap<>();
    private final PluginManager pluginManager = new PluginManager();
    private final Messenger messenger = new Messenger();
    private final Tasks tasks = new Tasks();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final Map<String, String> permissionDefaults = new HashMap<>();
    private final CommandSender console = new CommandSender() {
        @Override
        public void sendMessage(String message) { print("Console", message); }
        @Override
        public boolean hasPermission(String permission) { return true; }
        @Override
        public String getName() { return "CONSOLE"; }
    };
    private final JavaPlugin plugin;
    private volatile boolean stopped;

    /** Loads the plugin from a jar or a classes directory holding plugin.yml (data folder workDir/plugins/NAME), then enables it. */
    @SuppressWarnings("unchecked")
    public StubServer(Path pluginJarOrDir, Path workDir, Path dataPack) throws Exception {
        Enchantment.load(dataPack);
        Bukkit.setServer(this);
        URLClassLoader loader = new URLClassLoader(new URL[] {pluginJarOrDir.toUri().toURL()}, StubServer.class.getClassLoader());
        Map<String, Object> yml;
        try (InputStream in = loader.findResource("plugin.yml").openStream()) {
            yml = new Yaml().load(in);
        }
        String name = (String) yml.get("name");
        PluginDescriptionFile desc = new PluginDescriptionFile(name, String.valueOf(yml.get("version")), (String) yml.get("main"));
        // The plugin.yml commands read next register only each command's own name. Its aliases and
        // the plugin-name:command form that Paper also accepts find nothing.
        plugin = (JavaPlugin) Class.forName(desc.getMain(), true, loader).getDeclaredConstructor().newInstance();
        ((Map<String, Map<String, Object>>) yml.getOrDefault("commands", Map.of())).keySet().forEach(c ->
                commands.put(c.toLowerCase(Locale.ROOT), new PluginCommand(c, plugin)));
        ((Map<String, Map<String, Object>>) yml.getOrDefault("permissions", Map.of())).forEach((p, v) ->
                permissionDefaults.put(p, v == null ? "op" : String.valueOf(v.getOrDefault("default", "op"))));
        Logger log = Logger.getAnonymousLogger();
        log.setUseParentHandlers(false);
        log.addHandler(new Handler() {
            @Override
            public void publish(LogRecord r) {
                print(r.getLevel().getName(), "[" + name + "] " + r.getMessage() + (r.getThrown() == null ? "" : ": " + r.getThrown()));
                if (r.getThrown() != null) r.getThrown().printStackTrace();
            }
            @Override
            public void flush() { }
            @Override
            public void close() { }
        });
        plugin.init(this, desc, workDir.resolve("plugins").resolve(name).toFile(), loader, log);
        print("Server", "Enabling " + name + " v" + desc.getVersion());
        plugin.onEnable();
        print("Server", "Done");
    }

    /** Start from the working directory: the plugin jar in plugins/, an optional data-pack enchantments file as argument. */
    public static void main(String[] args) throws Exception {
        Path work = Path.of("").toAbsolutePath();
        Path jar;
        try (Stream<Path> s = Files.list(work.resolve("plugins"))) {
            jar = s.filter(f -> f.toString().endsWith(".jar")).sorted().findFirst()
                    .orElseThrow(() -> new IllegalStateException("No plugin jar in plugins/"));
        }
        StubServer server = new StubServer(jar, work, args.length > 0 ? Path.of(args[0]) : null);
        Thread ticker = new Thread(() -> {
            for (long next = System.nanoTime(); ; ) {
                server.tick(1);
                next += 50_000_000L;
                LockSupport.parkNanos(next - System.nanoTime());
            }
        }, "Server thread");
        ticker.setDaemon(true);
        ticker.start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; !server.stopped && (line = in.readLine()) != null; ) server.run(line);
        server.run("stop");
        System.exit(0);
    }

    /** Runs n server ticks. */
    public synchronized void tick(int n) {
        for (int i = 0; i < n; i++) tasks.tick();
    }

    /** Runs one console line and returns the lines printed meanwhile. */
    public synchronized List<String> run(String line) {
        List<String> got = new ArrayList<>();
        synchronized (out) {
            capture = got;
        }
        try {
            handle(line);
        } catch (RuntimeException e) {
            print("Server", "Error: " + e);
        }
        synchronized (out) {
            capture = null;
        }
        return got;
    }

    /** Prints a line for whoever got it, colour codes stripped; safe from any thread. */
    public void print(String who, String message) {
        String line = "[" + who + "] " + ChatColor.stripColor(message);
        synchronized (out) {
            System.out.println(line);
            if (capture != null) capture.add(line);
        }
    }

    /** Permission from plugin.yml's default (op, true, false, not op); undeclared ones need op. */
    public boolean permits(String permission, boolean op) {
        return switch (permissionDefaults.getOrDefault(permission, "op").toLowerCase(Locale.ROOT)) {
            case "true" -> true;
            case "false" -> false;
            // Bukkit also accepts spellings such as always and never. Here any value not listed,
            // those included, falls through to op.
            case "not op", "!op", "notop" -> !op;
            default -> op;
        };
    }

    /** Prints a view as its player sees it: the title, then each slot's name and lore; filler panes only counted. */
    public void show(Player p, InventoryView view) {
        print(p.getName(), "view \"" + view.getTitle() + "\"");
        Inventory inv = view.getTopInventory();
        int fillers = 0;
        for (int i = 0; i < inv.getSize(); i++) {
            ItemStack it = inv.getItem(i);
            if (it == null) continue;
            if (it.getType() == Material.BLACK_STAINED_GLASS_PANE) {
                fillers++;
                continue;
            }
            ItemMeta m = it.getItemMeta();
            StringBuilder b = new StringBuilder("view " + i + ": " + (m.hasDisplayName() ? m.getDisplayName() : it.getType()));
            if (m.getLore() != null) for (String l : m.getLore()) if (!l.isEmpty()) b.append(" | ").append(l);
            print(p.getName(), b.toString());
        }
        if (fillers > 0) print(p.getName(), "view: " + fillers + " filler panes");
    }

    private void handle(String line) {
        String[] a = line.trim().split("\\s+");
        String[] r = line.stripLeading().split(" +", 3);
        String rest = r.length > 2 ? r[2] : "";
        if (a[0].isEmpty()) return;
        if (a[0].startsWith("/")) {
            dispatch(console, line.trim().substring(1));
            return;
        }
        if (a[0].equals("stop")) {
            stop();
            return;
        }
        if (a[0].equals("join")) {
            join(a[1], a.length > 2 && a[2].equalsIgnoreCase("op"));
            return;
        }
        CommandSender sender = a.length < 2 ? null : a[1].equalsIgnoreCase("console") ? console : getPlayerExact(a[1]);
        if (a[0].equals("tab") && sender != null) {
            tab(sender, rest);
            return;
        }
        if (!(sender instanceof Player p)) {
            print("Server", "Unknown line or player: " + line);
            return;
        }
        PlayerInventory inv = p.getInventory();
        switch (a[0]) {
            case "as" -> as(p, rest);
            case "give" -> put(p, item(a), inv.getItem(inv.getHeldItemSlot()) == null ? inv.getHeldItemSlot() : firstEmpty(inv));
            case "pickup" -> {
                // The item goes into the inventory whatever listeners do, whereas Bukkit's pickup
                // event can be cancelled to stop the pickup.
                pluginManager.callEvent(new EntityPickupItemEvent(p));
                put(p, item(a), firstEmpty(inv));
            }
            case "inv" -> {
                for (int i = 0; i < inv.getSize(); i++) {
                    if (inv.getItem(i) != null) print("Server", p.getName() + " slot " + i + ": " + describe(inv.getItem(i)));
                }
            }
            case "held" -> {
                // Bukkit's held-slot event carries the previous and new slots and can be
                // cancelled. This one carries neither, and the slot changes regardless.
                pluginManager.callEvent(new PlayerItemHeldEvent(p));
                inv.setHeldItemSlot(Integer.parseInt(a[2]));
                print("Server", p.getName() + " holds slot " + a[2]);
            }
            // Only the event is fired, and no item moves whether or not it is cancelled, whereas
            // Paper carries out an uncancelled click.
            case "click" -> pluginManager.callEvent(new InventoryClickEvent(p.getOpenInventory(), Integer.parseInt(a[2]),
                    ClickType.valueOf(a[3].toUpperCase(Locale.ROOT))));
            case "enchant" -> enchant(p, a);
            case "anvil" -> anvil(p, inv.getItem(Integer.parseInt(a[2])), inv.getItem(Integer.parseInt(a[3])));
            case "message" -> {
                byte[] bytes = new byte[a.length - 3];
                for (int i = 0; i < bytes.length; i++) bytes[i] = (byte) Integer.parseInt(a[i + 3]);
                print("Server", "Plugin message on " + a[2] + " through " + p.getName() + ": " + Arrays.toString(bytes));
                messenger.dispatchIncomingMessage(p, a[2], bytes);
            }
            case "gamemode" -> {
                p.setGameMode(GameMode.valueOf(a[2].toUpperCase(Locale.ROOT)));
                print("Server", p.getName() + " is now in " + p.getGameMode());
            }
            default -> print("Server", "Unknown line: " + line);
        }
    }

    private void join(String name, boolean op) {
        Player p = new Player(this, name, op);
        players.put(name.toLowerCase(Locale.ROOT), p);
        print("Server", name + " joined the game" + (op ? " (op)" : ""));
        pluginManager.callEvent(new PlayerJoinEvent(p));
    }

    private void stop() {
        if (stopped) return;
        stopped = true;
        plugin.onDisable();
        print("Server", "Stopped");
    }

    private void as(Player p, String typed) {
        if (!typed.startsWith("/")) {
            // Plain text is only printed, with no chat event, while Paper would pass it through
            // chat listeners first.
            print("Chat", "<" + p.getName() + "> " + typed);
            return;
        }
        PlayerCommandPreprocessEvent e = new PlayerCommandPreprocessEvent(p, typed);
        pluginManager.callEvent(e);
        if (!e.isCancelled()) dispatch(p, e.getMessage().substring(1));
    }

    private void dispatch(CommandSender sender, String commandLine) {
        String[] parts = commandLine.split(" ");
        String label = parts[0].toLowerCase(Locale.ROOT);
        PluginCommand cmd = getPluginCommand(label);
        if (cmd == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return;
        }
        try {
            cmd.execute(sender, label, Arrays.copyOfRange(parts, 1, parts.length));
        } catch (RuntimeException e) {
            sender.sendMessage(ChatColor.RED + "An internal error occurred while attempting to perform this command");
            plugin.getLogger().log(Level.SEVERE, "Unhandled exception executing command '" + commandLine + "' in plugin "
                    + plugin.getName(), e);
        }
    }

    private void tab(CommandSender sender, String typed) {
        String[] parts = (typed.startsWith("/") ? typed.substring(1) : typed).split(" ", -1);
        String label = parts[0].toLowerCase(Locale.ROOT);
        List<String> got;
        if (parts.length == 1) {
            got = commands.keySet().stream().filter(c -> c.startsWith(label)).sorted().toList();
        } else {
            PluginCommand cmd = getPluginCommand(label);
            got = cmd == null ? List.of() : cmd.tabComplete(sender, label, Arrays.copyOfRange(parts, 1, parts.length));
        }
        print("Server", "Tab: " + String.join(", ", got));
    }

    private void enchant(Player p, String[] a) {
        ItemStack held = p.getInventory().getItemInMainHand();
        if (held.getType().isAir()) throw new IllegalStateException(p.getName() + " holds nothing");
        EnchantItemEvent e = new EnchantItemEvent(p, held, enchants(a, 2));
        // Bukkit's enchant event can be cancelled to stop the enchanting. This one cannot, so the
        // map left after the listeners is always applied.
        pluginManager.callEvent(e);
        ItemMeta m = held.getItemMeta();
        e.getEnchantsToAdd().forEach((en, level) -> {
            if (level > 0) addTo(m, en, level);
        });
        held.setItemMeta(m);
        print("Server", p.getName() + " enchanted " + describe(held));
    }

    /** Left item plus right item's enchantments: the higher level of each, one more where both are equal. */
    private void anvil(Player p, ItemStack left, ItemStack right) {
        ItemMeta m = left.getItemMeta();
        all(right.getItemMeta()).forEach((e, level) -> {
            int cur = all(m).getOrDefault(e, 0);
            // Unlike the game's anvil, there is no cap at the enchantment's maximum and no check
            // for conflicts or fit with the item. For example, two level-3 entries of one
            // enchantment give level 4 here even where 3 is its maximum.
            addTo(m, e, cur == level ? level + 1 : Math.max(cur, level));
        });
        ItemStack result = new ItemStack(left.getType());
        result.setItemMeta(m);
        PrepareAnvilEvent e = new PrepareAnvilEvent(new InventoryView(new Inventory(3, "Repair & Name"), p), result);
        pluginManager.callEvent(e);
        print("Server", "Anvil result for " + p.getName() + ": " + (e.getResult() == null ? "none" : describe(e.getResult())));
    }

    private static ItemStack item(String[] a) {
        Material m = Material.matchMaterial(a[2]);
        if (m == null) throw new IllegalArgumentException("Unknown material " + a[2]);
        ItemStack it = new ItemStack(m);
        Map<Enchantment, Integer> ench = enchants(a, 3);
        if (!ench.isEmpty()) {
            ItemMeta meta = it.getItemMeta();
            ench.forEach((e, level) -> addTo(meta, e, level));
            it.setItemMeta(meta);
        }
        return it;
    }

    private static Map<Enchantment, Integer> enchants(String[] a, int from) {
        Map<Enchantment, Integer> out = new LinkedHashMap<>();
        for (int i = from; i < a.length; i++) {
            String[] kv = a[i].split("=");
            Enchantment e = Arrays.stream(Enchantment.values()).filter(x -> x.getKey().getKey().equalsIgnoreCase(kv[0])
                    || x.getKey().toString().equalsIgnoreCase(kv[0])).findFirst()
                    .orElseThrow(() -> new IllegalArgumentException("Unknown enchantment " + kv[0]));
            out.put(e, Integer.parseInt(kv[1]));
        }
        return out;
    }

    private static void addTo(ItemMeta m, Enchantment e, int level) {
        if (m instanceof EnchantmentStorageMeta s) s.addStoredEnchant(e, level, true);
        else m.addEnchant(e, level, true);
    }

    private static Map<Enchantment, Integer> all(ItemMeta m) {
        Map<Enchantment, Integer> out = new LinkedHashMap<>(m.getEnchants());
        if (m instanceof EnchantmentStorageMeta s) out.putAll(s.getStoredEnchants());
        return out;
    }

    private void put(Player p, ItemStack it, int slot) {
        p.getInventory().setItem(slot, it);
        print("Server", p.getName() + " got " + describe(it) + " in slot " + slot);
    }

    private static int firstEmpty(PlayerInventory inv) {
        for (int i = 0; i < 36; i++) if (inv.getItem(i) == null) return i;
        throw new IllegalStateException("Inventory full");
    }

    private static String describe(ItemStack it) {
        StringBuilder b = new StringBuilder(it.getType().name());
        ItemMeta m = it.getItemMeta();
        if (m == null) return b.toString();
        m.getEnchants().forEach((e, l) -> b.append(' ').append(e.getKey().getKey()).append('=').append(l));
        if (m instanceof EnchantmentStorageMeta s) {
            s.getStoredEnchants().forEach((e, l) -> b.append(" stored:").append(e.getKey().getKey()).append('=').append(l));
        }
        m.getPersistentDataContainer().getKeys().forEach(k -> b.append(" tag:").append(k));
        return b.toString();
    }

    @Override
    public PluginManager getPluginManager() { return pluginManager; }
    @Override
    public Tasks getScheduler() { return tasks; }
    @Override
    public GlobalRegionScheduler getGlobalRegionScheduler() { return tasks; }
    @Override
    public Messenger getMessenger() { return messenger; }
    @Override
    public Collection<Player> getOnlinePlayers() { return List.copyOf(players.values()); }
    @Override
    public Player getPlayerExact(String name) { return players.get(name.toLowerCase(Locale.ROOT)); }
    @Override
    public CommandSender getConsoleSender() { return console; }
    @Override
    public PluginCommand getPluginCommand(String name) { return commands.get(name.toLowerCase(Locale.ROOT)); }
    @Override
    public Inventory createInventory(InventoryHolder owner, int size, String title) { return new Inventory(size, title); }
}
