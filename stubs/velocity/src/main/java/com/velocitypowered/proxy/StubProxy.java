// Stand-in for the Velocity proxy itself: loads plugins by their velocity-plugin.json and plays console lines.
package com.velocitypowered.proxy;

import com.google.inject.Guice;
import com.velocitypowered.api.command.CommandManager;
import com.velocitypowered.api.command.CommandSource;
import com.velocitypowered.api.event.EventManager;
import com.velocitypowered.api.event.connection.DisconnectEvent;
import com.velocitypowered.api.event.connection.PostLoginEvent;
import com.velocitypowered.api.event.player.ServerConnectedEvent;
import com.velocitypowered.api.event.player.ServerPostConnectEvent;
import com.velocitypowered.api.event.proxy.ProxyInitializeEvent;
import com.velocitypowered.api.event.proxy.ProxyShutdownEvent;
import com.velocitypowered.api.plugin.annotation.DataDirectory;
import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ProxyServer;
import com.velocitypowered.api.proxy.ServerConnection;
import com.velocitypowered.api.proxy.messages.ChannelIdentifier;
import com.velocitypowered.api.proxy.messages.ChannelRegistrar;
import com.velocitypowered.api.proxy.server.RegisteredServer;
import com.velocitypowered.api.proxy.server.ServerInfo;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLClassLoader;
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
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.flattener.ComponentFlattener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Start: {@code java com.velocitypowered.proxy.StubProxy <server>...} in a folder whose
 * {@code plugins/} holds the plugin jars. Console lines: {@code /<command>},
 * {@code join <name> <server> [admin]}, {@code connect <name> <server>}, {@code quit <name>},
 * {@code as <name> <command>}, {@code stop}.
 */
public final class StubProxy implements ProxyServer {

    static {
        System.setProperty("org.slf4j.simpleLogger.logFile", "System.out");
        System.setProperty("org.slf4j.simpleLogger.showThreadName", "false");
    }

    private static final String USAGE = "Lines: /<command> | join <name> <server> [admin] | connect <name> <server>"
        + " | quit <name> | as <name> <command> | stop";
    private static final Pattern FIELD = Pattern.compile("\"(id|main)\"\\s*:\\s*\"([^\"]*)\"");

    private final EventManager eventManager = new EventManager();
    private final CommandManager commandManager = new CommandManager();
    private final Set<ChannelIdentifier> channels = ConcurrentHashMap.newKeySet();
    private final Map<String, RegisteredServer> servers = new LinkedHashMap<>();
    private final Map<String, StubPlayer> players = new LinkedHashMap<>();
    private final Source console = new Source("Console", null);
    private final Path pluginsDir;

    /** A proxy whose plugins keep their data under pluginsDir, with these backend servers. */
    public StubProxy(Path pluginsDir, String... serverNames) {
        this.pluginsDir = pluginsDir;
        for (String name : serverNames) {
            ServerInfo info = new ServerInfo(name);
            servers.put(name, () -> info);
        }
    }

    public static void main(String[] args) throws Exception {
        Path plugins = Files.createDirectories(Path.of("plugins"));
        List<Path> jars;
        try (Stream<Path> files = Files.list(plugins)) {
            jars = files.filter(file -> file.toString().endsWith(".jar")).sorted().toList();
        }
        StubProxy proxy = new StubProxy(plugins, args);
        proxy.start(jars);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, UTF_8));
        for (String line = in.readLine(); line != null && !line.strip().equals("stop"); line = in.readLine()) {
            proxy.run(line);
        }
        proxy.run("stop");
    }

    /** Loads each plugin (a jar or a classes folder holding velocity-plugin.json), then initializes the proxy. */
    public List<String> start(List<Path> plugins) {
        return capture(() -> {
            for (Path plugin : plugins) {
                load(plugin);
            }
            eventManager.fire(new ProxyInitializeEvent());
        });
    }

    /** Runs one console line and returns what was printed meanwhile. */
    public synchronized List<String> run(String line) {
        return capture(() -> {
            String text = line.strip();
            String[] words = text.split(" +");
            if (text.startsWith("/")) {
                command(console, text);
                return;
            }
            switch (words[0]) {
                case "" -> { }
                case "join" -> join(words[1], words[2], words.length > 3 && words[3].equals("admin"));
                case "connect" -> connect(player(words[1]), words[2]);
                case "quit" -> {
                    StubPlayer player = player(words[1]);
                    players.values().remove(player);
                    eventManager.fire(new DisconnectEvent(player));
                }
                case "as" -> command(player(words[1]), text.split(" +", 3)[2]);
                case "stop" -> eventManager.fire(new ProxyShutdownEvent());
                default -> System.out.println(USAGE);
            }
        });
    }

    private void load(Path plugin) throws Exception {
        URLClassLoader loader = new URLClassLoader(new URL[] {plugin.toUri().toURL()}, getClass().getClassLoader());
        URL descriptor = loader.findResource("velocity-plugin.json");
        if (descriptor == null) {
            loader.close();
            return;
        }
        Map<String, String> fields = new HashMap<>();
        try (InputStream in = descriptor.openStream()) {
            // Only the id and main string fields are read, by a pattern rather than a JSON parser,
            // so a plugin's dependencies are ignored and plugins load in the order given.
            FIELD.matcher(new String(in.readAllBytes(), UTF_8)).results()
                .forEach(match -> fields.put(match.group(1), match.group(2)));
        }
        String id = fields.get("id");
        Class<?> main = Class.forName(fields.get("main"), true, loader);
        // Only ProxyServer, Logger and the data directory are bound; Velocity also injects its
        // managers and the plugin's own container.
        Object instance = Guice.createInjector(binder -> {
            binder.bind(ProxyServer.class).toInstance(this);
            binder.bind(Logger.class).toInstance(LoggerFactory.getLogger(id));
            binder.bind(Path.class).annotatedWith(DataDirectory.class).toInstance(pluginsDir.resolve(id));
        }).getInstance(main);
        eventManager.register(instance, instance);
        System.out.println("Loaded plugin " + id + " (" + main.getName() + ") from " + plugin.getFileName());
    }

    private void join(String name, String server, boolean admin) {
        if (players.containsKey(name.toLowerCase(Locale.ROOT))) {
            throw new IllegalArgumentException(name + " is already online");
        }
        RegisteredServer target = server(server);
        StubPlayer player = new StubPlayer(name, admin ? Set.of("enchantlimit.admin", "enchantlimit.use")
            : Set.of("enchantlimit.use"));
        players.put(name.toLowerCase(Locale.ROOT), player);
        // PostLoginEvent is the only login event fired here; Velocity also fires others, such as
        // LoginEvent and the initial server choice.
        eventManager.fire(new PostLoginEvent(player));
        connect(player, target.getServerInfo().getName());
    }

    /** ServerConnectedEvent first; the current server is the new one once it has run, then ServerPostConnectEvent. */
    private void connect(StubPlayer player, String server) {
        RegisteredServer target = server(server);
        // No ServerPreConnectEvent fires first, so listeners cannot deny or redirect the
        // connection as they can on Velocity.
        eventManager.fire(new ServerConnectedEvent(player, target));
        // The connection prints each plugin message with the server's name instead of sending it,
        // and always reports success.
        player.current = (channel, data) -> {
            System.out.println("[" + target.getServerInfo().getName() + "] plugin message " + channel.getId() + " "
                + Arrays.toString(data) + " for " + player.name);
            return true;
        };
        eventManager.fire(new ServerPostConnectEvent(player));
    }

    private void command(CommandSource source, String line) {
        String command = line.startsWith("/") ? line.substring(1) : line;
        // An unclaimed line is reported as unknown, where Velocity forwards a player's unhandled
        // command to the backend server.
        if (!commandManager.execute(source, command)) {
            source.sendMessage(Component.text("Unknown command: /" + command.strip().split(" ")[0]));
        }
    }

    private StubPlayer player(String name) {
        StubPlayer player = players.get(name.toLowerCase(Locale.ROOT));
        if (player == null) {
            throw new IllegalArgumentException("No player online named " + name);
        }
        return player;
    }

    private RegisteredServer server(String name) {
        RegisteredServer server = servers.get(name);
        if (server == null) {
            throw new IllegalArgumentException("No server named " + name + "; servers: " + servers.keySet());
        }
        return server;
    }

    private interface Action {
        void run() throws Exception;
    }

    /** Runs the action with System.out also copied into a buffer, and returns the lines printed. */
    private static List<String> capture(Action action) {
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(new OutputStream() {
            @Override
            public void write(int b) {
                out.write(b);
                buffer.write(b);
            }
        }, true, UTF_8));
        try {
            action.run();
        } catch (ArrayIndexOutOfBoundsException e) {
            System.out.println(USAGE);
        } catch (IllegalArgumentException e) {
            System.out.println(e.getMessage());
        } catch (Exception e) {
            System.out.println("Error: " + e);
        } finally {
            System.out.flush();
            System.setOut(out);
        }
        return buffer.toString(UTF_8).lines().toList();
    }

    @Override
    public ChannelRegistrar getChannelRegistrar() {
        return identifiers -> channels.addAll(List.of(identifiers));
    }

    @Override
    public EventManager getEventManager() {
        return eventManager;
    }

    @Override
    public CommandManager getCommandManager() {
        return commandManager;
    }

    @Override
    public Collection<RegisteredServer> getAllServers() {
        return List.copyOf(servers.values());
    }

    @Override
    public Collection<Player> getAllPlayers() {
        return new ArrayList<>(players.values());
    }

    @Override
    public Optional<Player> getPlayer(String username) {
        return Optional.ofNullable(players.get(username.toLowerCase(Locale.ROOT)));
    }

    /** The console (every permission, when permissions is null) or a player. */
    private static class Source implements CommandSource {

        final String name;
        final Set<String> permissions;

        Source(String name, Set<String> permissions) {
            this.name = name;
            this.permissions = permissions;
        }

        @Override
        public boolean hasPermission(String permission) {
            return permissions == null || permissions.contains(permission);
        }

        @Override
        public void sendMessage(Component message) {
            StringBuilder text = new StringBuilder();
            ComponentFlattener.basic().flatten(message, text::append);
            System.out.println("[" + name + "] " + text);
        }
    }

    private static final class StubPlayer extends Source implements Player {

        ServerConnection current;

        StubPlayer(String name, Set<String> permissions) {
            super(name, permissions);
        }

        @Override
        public String getUsername() {
            return name;
        }

        @Override
        public InetSocketAddress getRemoteAddress() {
            // Every player reports this same fixed address rather than the client's own.
            return InetSocketAddress.createUnresolved("127.0.0.1", 25565);
        }

        @Override
        public Optional<ServerConnection> getCurrentServer() {
            return Optional.ofNullable(current);
        }
    }
}
