// Stand-in for Bukkit's org.bukkit.plugin.java.JavaPlugin: a plugin's base class with its config.yml, commands and logger.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

public abstract class JavaPlugin implements Plugin {
    private Server server;
    private PluginDescriptionFile description;
    private File dataFolder;
    private URLClassLoader loader;
    private Logger logger;
    private ConfigurationSection config;

    /** Stand-in only: what the server's plugin loader hands the plugin before onEnable. */
    public final void init(Server server, PluginDescriptionFile description, File dataFolder, URLClassLoader loader, Logger logger) {
        this.server = server;
        this.description = description;
        this.dataFolder = dataFolder;
        this.loader = loader;
        this.logger = logger;
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    @Override
    public String getName() { return description.getName(); }
    @Override
    public PluginDescriptionFile getDescription() { return description; }
    @Override
    public Server getServer() { return server; }
    @Override
    public Logger getLogger() { return logger; }

    public PluginCommand getCommand(String name) {
        PluginCommand c = server.getPluginCommand(name);
        // Bukkit retries with the plugin-name:command form before giving null, and this stub does
        // not.
        return c != null && c.getPlugin() == this ? c : null;
    }

    public ConfigurationSection getConfig() {
        if (config == null) reloadConfig();
        return config;
    }

    public void reloadConfig() {
        File f = new File(dataFolder, "config.yml");
        Object map = null;
        if (f.exists()) {
            try (Reader r = Files.newBufferedReader(f.toPath())) {
                map = new Yaml().load(r);
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Cannot load " + f, e);
            }
        }
        // Bukkit also sets the jar's own config.yml as defaults beneath the loaded values. Here,
        // keys missing from the file on disk stay missing.
        config = map instanceof Map<?, ?> m ? new ConfigurationSection(m) : new ConfigurationSection();
    }

    /** Copies config.yml out of the plugin jar into the data folder, unless it is already there. */
    public void saveDefaultConfig() {
        File f = new File(dataFolder, "config.yml");
        if (f.exists()) return;
        URL res = loader.findResource("config.yml");
        if (res == null) throw new IllegalArgumentException("The embedded resource 'config.yml' cannot be found");
        try (InputStream in = res.openStream()) {
            Files.createDirectories(dataFolder.toPath());
            Files.copy(in, f.toPath());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void saveConfig() {
        DumperOptions opts = new DumperOptions();
        opts.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        try {
            Files.createDirectories(dataFolder.toPath());
            try (Writer w = Files.newBufferedWriter(new File(dataFolder, "config.yml").toPath())) {
                new Yaml(opts).dump(plain(getConfig()), w);
            }
        } catch (IOException e) {
            logger.log(Level.SEVERE, "Could not save config.yml", e);
        }
    }

    private static Object plain(Object value) {
        if (!(value instanceof ConfigurationSection s)) return value;
        Map<String, Object> out = new LinkedHashMap<>();
        s.getValues(false).forEach((k, v) -> out.put(k, plain(v)));
        return out;
    }
}
