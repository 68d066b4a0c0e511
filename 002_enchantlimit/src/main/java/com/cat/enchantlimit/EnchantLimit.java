package com.cat.enchantlimit;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Plugin entry point for EnchantLimit.
 */
public class EnchantLimit extends JavaPlugin {
    public static EnchantLimit instance;

    // Store limits by enchantment namespaced key string -> max level (0 == disabled)
    public Map<String, Integer> limits = new HashMap<>();

    // Per-item-type overrides: Material name -> enchantment key -> max level
    public Map<String, Map<String, Integer>> itemLimits = new HashMap<>();

    // Sanitize interval in seconds (persisted in config as 'sanitize-interval-seconds').
    public long sanitizeIntervalSeconds = 5L;

    // Listener instance reference for rescheduling and runtime changes.
    public EnchantListener listener;

    // UpdateChecker instance
    public UpdateChecker updateChecker;

    // A small cache to avoid repeated web fetching
    private volatile String latestRemoteVersion = null;
    private volatile long lastUpdateCheckMillis = 0L;
    /**
     * 5 * 60 * 1000 = 300000 ms.
     */
    private final long updateCheckCooldownMillis = 5 * 60 * 1000L; // 5 minutes

    @Override
    public void onEnable() {
        instance = this;

        // Ensure config exists
        saveDefaultConfig();

        // Load general settings
        sanitizeIntervalSeconds = getConfig().getLong("sanitize-interval-seconds", 5L);

        // Load simple disabled-enchants list: disabled-enchants -> means disabled (limit 0)
        if (getConfig().contains("disabled-enchants")) {
            for (String k : getConfig().getStringList("disabled-enchants")) {
                limits.put(k, 0);
                // kept under enchant-limits, unless a limit is already given there
                if (!getConfig().contains("enchant-limits." + k)) getConfig().set("enchant-limits." + k, 0);
            }
            // remove the old key now that it's been migrated
            getConfig().set("disabled-enchants", null);
            saveConfig();
        }

        // Ensure "enchant-limits" node exists
        if (getConfig().getConfigurationSection("enchant-limits") == null) {
            getConfig().createSection("enchant-limits");
            saveConfig();
        }

        // Load enchant-levels if present (overrides disabled-enchants where present)
        ConfigurationSection section = getConfig().getConfigurationSection("enchant-limits");
        if (section != null) {
            section.getValues(false).forEach((k, v) -> {
                // Entries from enchant-limits are applied after the disabled-enchants migration,
                // so they replace the same keys.
                limits.put(k, (Integer) v);
            });
        }

        // Load per-item overrides
        loadItemLimits();

        // Register listener
        listener = new EnchantListener(this);
        // The listener is assigned before any setter can run; the setters skip sanitizing while it
        // is null.
        Bukkit.getPluginManager().registerEvents(listener, this);

        // Register commands
        getCommand("enchantlimit").setExecutor(new EnchantCommand());
        EnchantAdminCommand admin = new EnchantAdminCommand();
        getCommand("enchantlimitadmin").setExecutor(admin);

        // The Velocity plugin sends {1} (config sync request) on this channel.
        getServer().getMessenger().registerIncomingPluginChannel(this, "enchantlimit:main", (channel, player, message) -> {
            if (message.length > 0 && message[0] == 1) reload();
        });

        // Initialize UpdateChecker
        updateChecker = new UpdateChecker(this, updateCheckCooldownMillis, "enchant-limit", List.of("paper", "spigot", "bukkit", "folia", "purpur"));

        // Kick off an initial background update check
        updateChecker.checkForUpdatesAsync();
    }

    public int getLimit(Enchantment e) {
        // Keys are the enchantment's full namespaced form, such as "minecraft:sharpness", so
        // config keys must use that form. A missing entry means no limit (Integer.MAX_VALUE), and
        // 0 means the enchant is disabled.
        return limits.getOrDefault(e.getKey().toString(), Integer.MAX_VALUE);
    }

    /**
     * A null material, or one without an override, falls back to the global limit.
     */
    public int getLimit(Enchantment e, Material material) {
        if (material != null) {
            Map<String, Integer> matLimits = itemLimits.get(material.name());
            if (matLimits != null) {
                Integer itemLimit = matLimits.get(e.getKey().toString());
                if (itemLimit != null) {
                    int globalLimit = getLimit(e);
                    // A per-material entry can only tighten the global limit. With item 5 and
                    // global 3 the result is 3; with item 2 and no global entry it is 2.
                    return Math.min(itemLimit, globalLimit);
                }
            }
        }
        return getLimit(e);
    }

    private void loadItemLimits() {
        // Clearing first means materials removed from config disappear on reload.
        itemLimits.clear();

        ConfigurationSection section = getConfig().getConfigurationSection("item-enchant-limits");
        if (section == null) return;

        for (String materialName : section.getKeys(false)) {
            ConfigurationSection matSection = section.getConfigurationSection(materialName);
            // Entries that are not sections are skipped.
            if (matSection == null) continue;

            Map<String, Integer> enchants = new HashMap<>();
            for (String enchantKey : matSection.getKeys(false)) {
                // getInt reads a non-numeric value as 0, which disables the enchant for that
                // material.
                enchants.put(enchantKey, matSection.getInt(enchantKey));
            }
            // Materials with no enchant entries are not kept, matching removeItemLimit, which
            // drops emptied materials.
            if (!enchants.isEmpty()) {
                itemLimits.put(materialName, enchants);
            }
        }
    }

    public void setItemLimit(Material material, Enchantment enchant, int level) {
        String matName = material.name();
        String enchKey = enchant.getKey().toString();
        // Negative levels are stored as 0, which disables the enchant for this material.
        if (level < 0) level = 0;

        itemLimits.computeIfAbsent(matName, k -> new HashMap<>()).put(enchKey, level);
        getConfig().set("item-enchant-limits." + matName + "." + enchKey, level);
        saveConfig();

        if (listener != null) listener.sanitizeAll(false);
    }

    public void removeItemLimit(Material material, Enchantment enchant) {
        String matName = material.name();
        String enchKey = enchant.getKey().toString();

        Map<String, Integer> matLimits = itemLimits.get(matName);
        if (matLimits != null) {
            matLimits.remove(enchKey);
            // When the last enchant is removed, the whole material node is removed so no empty
            // section stays in config.
            if (matLimits.isEmpty()) {
                itemLimits.remove(matName);
                getConfig().set("item-enchant-limits." + matName, null);
            } else {
                getConfig().set("item-enchant-limits." + matName + "." + enchKey, null);
            }
            saveConfig();
            if (listener != null) listener.sanitizeAll(false);
        }
    }

    public Map<String, Integer> getItemLimitsForMaterial(Material material) {
        // The empty default map is not stored, so writes to it are lost.
        return itemLimits.getOrDefault(material.name(), new HashMap<>());
    }

    public Set<String> getMaterialsItemLimits() {
        // This is the live key view of itemLimits and reflects later changes.
        return itemLimits.keySet();
    }

    public void setLimit(Enchantment e, int level) {
        // Negative levels are stored as 0 (disabled), e.g. -2 becomes 0.
        limits.put(e.getKey().toString(), Math.max(0, level));
        // The whole in-memory map is written back, so entries migrated from disabled-enchants get
        // persisted here too.
        getConfig().set("enchant-limits", limits);
        saveConfig();

        // Proactively sanitize online players inventories right away.
        if (listener != null) {
            listener.sanitizeAll(false);
        }
    }

    public long getSanitizeIntervalSeconds() {
        return sanitizeIntervalSeconds;
    }

    public void setSanitizeIntervalSeconds(long seconds) {
        sanitizeIntervalSeconds = Math.max(1L, seconds); // minimum 1s to avoid misconfig
        getConfig().set("sanitize-interval-seconds", sanitizeIntervalSeconds);
        saveConfig();
        if (listener != null) {
            listener.rescheduleSanitizer();
        }
    }

    public void sanitizeAll(boolean force) {
        if (listener != null) {
            listener.sanitizeAll(force);
        }
    }

    public void reload() {
        this.reloadConfig();
        // The global limits are cleared before rereading. Item limits are cleared inside
        // loadItemLimits.
        limits.clear();

        // Reload settings
        sanitizeIntervalSeconds = getConfig().getLong("sanitize-interval-seconds", 5L);

        if (getConfig().contains("disabled-enchants")) {
            for (String k : getConfig().getStringList("disabled-enchants")) {
                limits.put(k, 0);
                if (!getConfig().contains("enchant-limits." + k)) getConfig().set("enchant-limits." + k, 0);
            }
            getConfig().set("disabled-enchants", null);
            saveConfig();
        }

        if (getConfig().getConfigurationSection("enchant-limits") == null) {
            getConfig().createSection("enchant-limits");
            saveConfig();
        }

        ConfigurationSection section = getConfig().getConfigurationSection("enchant-limits");
        if (section != null) {
            section.getValues(false).forEach((k, v) -> limits.put(k, (Integer) v));
        }

        loadItemLimits();

        if (listener != null) {
            // The sanitizer is rescheduled after the interval has been re-read.
            listener.rescheduleSanitizer();
        }

        // Re-check for updates on reload
        updateChecker.checkForUpdatesAsync();
    }

    /**
     * Perform an asynchronous check for updates and, if a newer version is found, log a console message.
     * Uses UpdateChecker under the hood and caches latestRemoteVersion.
     */
    public void checkForUpdatesAsync() {
        final String current = getDescription().getVersion();
        updateChecker.fetchLatestVersionAsync().thenAccept(latest -> {
            // A null result leaves the cached version and timestamp unchanged.
            if (latest == null) return;
            // store for quick local use
            latestRemoteVersion = latest;
            lastUpdateCheckMillis = System.currentTimeMillis();
            if (isNewerVersion(latest, current)) {
                // Compose the message with colors and a link
                final String msg = ChatColor.AQUA + "EnchantLimit update available: "
                        + ChatColor.YELLOW + latest + ChatColor.AQUA
                        + " - " + ChatColor.GRAY + "https://modrinth.com/plugin/enchant-limit/";
                getServer().getConsoleSender().sendMessage(msg);
            }
        }).exceptionally(ex -> {
            // Returning null completes the chain normally, so the failure is only logged.
            getLogger().warning("Failed to check Modrinth for updates: " + ex.getMessage());
            return null;
        });
    }

    /**
     * Re-checks for updates and asynchronously notifies a player if they are OP/admin.
     * A small internal cooldown prevents repeated fetches for the same check period.
     */
    public void checkForUpdatesAndNotifyPlayerAsync(final Player p) {
        if (p == null) return;
        // Only notify ops or players with admin permission
        if (!p.isOp() && !p.hasPermission("enchantlimit.admin")) return;

        final String current = getDescription().getVersion();
        final long now = System.currentTimeMillis();
        // If we have a cached latest version and cooldown not exceeded, reuse it (no fetch)
        if (latestRemoteVersion != null && (now - lastUpdateCheckMillis) < updateCheckCooldownMillis) {
            if (isNewerVersion(latestRemoteVersion, current)) {
                final String msg = ChatColor.AQUA + "EnchantLimit update available: "
                        + ChatColor.YELLOW + latestRemoteVersion + ChatColor.AQUA
                        + " - " + ChatColor.GRAY + "https://modrinth.com/plugin/enchant-limit/";
                p.sendMessage(msg);
            }
            return;
        }

        // Otherwise fetch asynchronously.
        updateChecker.fetchLatestVersionAsync().thenAccept(latest -> {
            if (latest == null) return;
            latestRemoteVersion = latest;
            lastUpdateCheckMillis = System.currentTimeMillis();
            if (isNewerVersion(latest, current)) {
                final String msg = ChatColor.AQUA + "EnchantLimit update available: "
                        + ChatColor.YELLOW + latest + ChatColor.AQUA
                        + " - " + ChatColor.GRAY + "https://modrinth.com/plugin/enchant-limit/";
                // Always log to console
                getServer().getConsoleSender().sendMessage(msg);
                // Send to player if they're OP/admin
                if (p.isOp() || p.hasPermission("enchantlimit.admin")) {
                    p.sendMessage(msg);
                }
            }
        }).exceptionally(ex -> {
            // Log at warn only; do not spam the chat
            getLogger().warning("Failed to check Modrinth for updates: " + ex.getMessage());
            return null;
        });
    }

    /**
     * Re-checks and notifies the provided CommandSender (console or player) with the result.
     * If a newer version is found, a console message is logged in addition to messaging the sender.
     *
     * @param sender command sender to notify (may be ConsoleCommandSender).
     */
    public void checkForUpdatesAndNotifyCallerAsync(CommandSender sender) {
        if (sender == null) return;

        final String current = getDescription().getVersion();

        // If the cached remote version is not actually newer, clear it.
        if (latestRemoteVersion != null && !isNewerVersion(latestRemoteVersion, current)) {
            latestRemoteVersion = null;
        }

        final long now = System.currentTimeMillis();
        // If cached and recent, answer immediately based on cache
        if (latestRemoteVersion != null && (now - lastUpdateCheckMillis) < updateCheckCooldownMillis) {
            // there is an update
            final String msg = ChatColor.AQUA + "EnchantLimit update available: "
                    + ChatColor.YELLOW + latestRemoteVersion + ChatColor.AQUA
                    + " - " + ChatColor.GRAY + "https://modrinth.com/plugin/enchant-limit/";
            sender.sendMessage(msg);
            return;
        }

        // Otherwise perform async fetch and then notify the sender
        updateChecker.fetchLatestVersionAsync().thenAccept(latest -> {
            // Unlike the other two checks, a null result is reported to the caller as a failure.
            if (latest == null) {
                // inform the sender we couldn't fetch
                sender.sendMessage(ChatColor.RED + "Failed to check for updates.");
                return;
            }
            // The timestamp moves even when no update is found, but the cache is null then, so the
            // next call fetches again.
            lastUpdateCheckMillis = System.currentTimeMillis();
            if (isNewerVersion(latest, current)) {
                latestRemoteVersion = latest;
                final String msg = ChatColor.AQUA + "EnchantLimit update available: "
                        + ChatColor.YELLOW + latest + ChatColor.AQUA
                        + " - " + ChatColor.GRAY + "https://modrinth.com/plugin/enchant-limit/";
                // log to console so console retains the record
                getServer().getConsoleSender().sendMessage(msg);
                // Send to the caller (whether console or player)
                sender.sendMessage(msg);
            } else {
                // no update found
                latestRemoteVersion = null;
                sender.sendMessage(ChatColor.AQUA + "EnchantLimit is up to date (" + ChatColor.YELLOW + current + ChatColor.AQUA + ").");
            }
        }).exceptionally(ex -> {
            getLogger().warning("Failed to check Modrinth for updates: " + ex.getMessage());
            sender.sendMessage(ChatColor.RED + "Failed to check for updates: " + ex.getMessage());
            return null;
        });
    }

    private boolean isNewerVersion(String remote, String local) {
        return updateChecker.isNewerVersion(remote, local);
    }

    // ---------- Item mark/ignore helpers ----------

    /**
     * Returns true if the given ItemStack has the EnchantSanitizeIgnore tag.
     */
    public boolean isItemIgnored(ItemStack item) {
        if (item == null) return false;
        ItemMeta meta = item.getItemMeta();
        if (meta == null) return false;
        NamespacedKey k = new NamespacedKey(this, "EnchantSanitizeIgnore");
        // Only a tag stored as BYTE counts.
        return meta.getPersistentDataContainer().has(k, PersistentDataType.BYTE);
    }

    /**
     * Returns true if the given ItemStack has the "enchantlimit_mark" flag.
     */
    public boolean isItemMarked(ItemStack item) {
        if (item == null) return false;
        ItemMeta meta = item.getItemMeta();
        if (meta == null) return false;
        NamespacedKey k = new NamespacedKey(this, "enchantlimit_mark");
        return meta.getPersistentDataContainer().has(k, PersistentDataType.BYTE);
    }

    /**
     * Marks an ItemStack with the EnchantSanitizeIgnore tag so it won't be sanitized.
     * Also ensures the mark tag is removed if present.
     */
    public void markItemIgnore(ItemStack item) {
        if (item == null) return;
        ItemMeta meta = item.getItemMeta();
        if (meta == null) return;
        NamespacedKey ignoreKey = new NamespacedKey(this, "EnchantSanitizeIgnore");
        NamespacedKey markKey = new NamespacedKey(this, "enchantlimit_mark");
        // Ignore and mark are kept exclusive: setting ignore clears mark.
        meta.getPersistentDataContainer().set(ignoreKey, PersistentDataType.BYTE, (byte) 1);
        if (meta.getPersistentDataContainer().has(markKey, PersistentDataType.BYTE)) {
            meta.getPersistentDataContainer().remove(markKey);
        }
        // getItemMeta returns a copy, so changes only reach the item once the meta is set back.
        item.setItemMeta(meta);
    }

    /**
     * Removes the EnchantSanitizeIgnore tag from an ItemStack (unmarks permanently).
     */
    public void unmarkItem(ItemStack item) {
        if (item == null) return;
        ItemMeta meta = item.getItemMeta();
        if (meta == null) return;
        NamespacedKey ignoreKey = new NamespacedKey(this, "EnchantSanitizeIgnore");
        if (meta.getPersistentDataContainer().has(ignoreKey, PersistentDataType.BYTE)) {
            meta.getPersistentDataContainer().remove(ignoreKey);
            // The meta is only written back when the tag was present.
            item.setItemMeta(meta);
        }
    }

    /**
     * Unmarks all items in the player's inventory (and main hand and offhand) that match the provided filter.
     * If filter is null, unmarks ALL items permanently.
     */
    public void unmarkItemsForPlayer(Player p, Material filter) {
        if (p == null) return;
        PlayerInventory inv = p.getInventory();
        for (int i = 0; i < inv.getSize(); i++) {
            ItemStack it = inv.getItem(i);
            // Empty slots are null and are skipped.
            if (it == null) continue;
            if (filter == null || it.getType() == filter) {
                unmarkItem(it);
            }
        }
        // The hands are unmarked under the same filter. The main-hand item is also a normal slot,
        // so it can be visited twice, which is harmless because a second unmark finds no tag.
        ItemStack main = inv.getItemInMainHand();
        if (filter == null || main.getType() == filter) unmarkItem(main);
        ItemStack off = inv.getItemInOffHand();
        if (filter == null || off.getType() == filter) unmarkItem(off);
    }
}
