/*
 * Caps enchantment levels using per-enchantment, per-material limits from the plugin. Capping
 * happens at the enchanting table, on anvil results, and in sweeps of player inventories. Creative
 * players are skipped at the table and anvil; items carrying the ignore key are left alone by
 * anvil and sweeps, and items that get capped are tagged with the mark key. Sweeps run on a
 * repeating timer started by the constructor, on the tick after inventory clicks, hotbar switches
 * and pickups, and two ticks after join; on Folia each player's sweep runs through that player's
 * entity scheduler. OP commands matching configured keywords tag the sender's or target's
 * main-hand item as ignored, so sweeps skip it until a forced sanitize clears the flag.
 */
package com.cat.enchantlimit;

import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.enchantment.EnchantItemEvent;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.PrepareAnvilEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerItemHeldEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.EnchantmentStorageMeta;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.scheduler.BukkitTask;

public class EnchantListener implements Listener {
    private final EnchantLimit plugin;
    /**
     * Marks items that have been through a limit check: set on table enchants, on anvil results
     * whose levels were lowered, and on swept items that carry enchants. Only its presence is ever
     * tested.
     */
    private final NamespacedKey key;
    /**
     * Items with this flag are skipped by anvil capping and by inventory sweeps; removeIgnore
     * clears it.
     */
    private final NamespacedKey ignoreKey;

    // Запланированная задача (Bukkit BukkitTask или Folia ScheduledTask)
    private Object task;

    /**
     * Evaluated once at class load through isFolia, so every scheduling branch uses the same API
     * for the server's lifetime.
     */
    private static final boolean IS_FOLIA = isFolia();

    @EventHandler
    public void onEnchant(EnchantItemEvent e) {
        // Creative enchanting is left uncapped and the item is not tagged.
        if (e.getEnchanter().getGameMode() == GameMode.CREATIVE) return;

        Map<Enchantment, Integer> enchants = e.getEnchantsToAdd();

        // Создаём НОВЫЙ map чтобы избежать ConcurrentModificationException
        Map<Enchantment, Integer> updated = new HashMap<>();

        for (Map.Entry<Enchantment, Integer> en : enchants.entrySet()) {
            // The limit depends on both the enchantment and the material of the item being
            // enchanted.
            int limit = plugin.getLimit(en.getKey(), e.getItem().getType());

            // The level is clamped to the limit: Sharpness 5 with a limit of 3 is applied as 3.
            // With a limit of 0 the entry is dropped, as on the anvil and sweep paths.
            int level = (en.getValue() > limit) ? limit : en.getValue();
            if (level > 0) updated.put(en.getKey(), level);
        }

        // Заменяем содержимое map
        enchants.clear();
        // Clearing and refilling the event's own map, rather than replacing the reference, is what
        // makes the capped levels the ones the table applies.
        enchants.putAll(updated);

        // помечаем итем
        ItemStack item = e.getItem();
        if (item == null) return;

        ItemMeta meta = item.getItemMeta();
        if (meta == null) return;

        meta.getPersistentDataContainer().set(key, PersistentDataType.BYTE, (byte) 1);
        item.setItemMeta(meta);
    }


    @EventHandler
    public void onAnvilPrepare(PrepareAnvilEvent e) {
        boolean creative = e.getView().getPlayer().getGameMode() == GameMode.CREATIVE;

        ItemStack result = e.getResult();
        if (result == null) return;
        // Creative anvil results pass through untouched, as at the table.
        if (creative) return;

        ItemMeta meta = result.getItemMeta();
        ItemMeta vanillaMeta = result.getItemMeta();

        if (vanillaMeta != null && vanillaMeta.hasDisplayName()) {
            meta.setDisplayName(vanillaMeta.getDisplayName());
        }

        if (meta == null) return;

        // An ignore-flagged result keeps whatever levels the anvil produced.
        if (meta.getPersistentDataContainer().has(ignoreKey, PersistentDataType.BYTE)) return;

        // A copy is iterated, so removing and re-adding enchants on meta inside the loop does not
        // disturb the iteration.
        Map<Enchantment, Integer> enchants = getMetaEnchants(meta);
        boolean changed = false;

        for (Map.Entry<Enchantment, Integer> en : enchants.entrySet()) {
            int limit = plugin.getLimit(en.getKey(), result.getType());
            if (en.getValue() > limit) {

                // With limit 3 and level 5 the entry is removed and re-added at 3; with limit 0 it
                // is only removed. Entries at or below their limit are untouched.
                removeMetaEnchant(meta, en.getKey());

                if (limit > 0) {
                    setMetaEnchantLevel(meta, en.getKey(), limit);
                }
                changed = true;
            }
        }

        // The result is only tagged and replaced when some level was lowered.
        if (changed) {
            meta.getPersistentDataContainer().set(key, PersistentDataType.BYTE, (byte) 1);
            result.setItemMeta(meta);
            e.setResult(result);
        }
    }


    /**
     * Merges applied enchants with those stored in enchanted-book meta; a stored entry overwrites
     * an applied one for the same enchantment.
     */
    private Map<Enchantment, Integer> getAllItemEnchants(ItemStack item) {
        Map<Enchantment, Integer> out = new HashMap<>(item.getEnchantments());
        ItemMeta meta = item.getItemMeta();
        if (meta instanceof EnchantmentStorageMeta stored) {
            out.putAll(stored.getStoredEnchants());
        }
        return out;
    }
    /**
     * Book metas answer from stored enchants only, other metas from applied ones; the level,
     * remove and set helpers below split the same way.
     */
    private boolean hasMetaEnchant(ItemMeta meta, Enchantment ench) {
        if (meta instanceof EnchantmentStorageMeta stored) {
            return stored.hasStoredEnchant(ench);
        }
        return meta.hasEnchant(ench);
    }

    private int getMetaEnchantLevel(ItemMeta meta, Enchantment ench) {
        if (meta instanceof EnchantmentStorageMeta stored) {
            return stored.getStoredEnchantLevel(ench);
        }
        return meta.getEnchantLevel(ench);
    }

    /**
     * Like getAllItemEnchants but reads from a meta already in hand, returning a fresh map the
     * caller may iterate while editing that meta.
     */
    private Map<Enchantment, Integer> getMetaEnchants(ItemMeta meta) {
        Map<Enchantment, Integer> out = new HashMap<>(meta.getEnchants());
        if (meta instanceof EnchantmentStorageMeta stored) {
            out.putAll(stored.getStoredEnchants());
        }
        return out;
    }


    private void removeMetaEnchant(ItemMeta meta, Enchantment ench) {
        if (meta instanceof EnchantmentStorageMeta stored) {
            stored.removeStoredEnchant(ench);
            return;
        }
        meta.removeEnchant(ench);
    }

    /**
     * Removing first lets the add replace any existing level; the true flag allows levels above
     * the enchantment's normal maximum.
     */
    private void setMetaEnchantLevel(ItemMeta meta, Enchantment ench, int level) {
        if (meta instanceof EnchantmentStorageMeta stored) {
            stored.removeStoredEnchant(ench);
            stored.addStoredEnchant(ench, level, true);
            return;
        }
        meta.removeEnchant(ench);
        meta.addEnchant(ench, level, true);
    }


    @EventHandler
    public void onInventoryClick(InventoryClickEvent e) {
        // The sweep is deferred to the next tick, after this event has been handled; on Folia it
        // runs on the player's own scheduler and the retired callback does nothing.
        if (e.getWhoClicked() instanceof Player p) {
            if (IS_FOLIA) {
                p.getScheduler().run(plugin, task -> sanitizePlayer(p), () -> {});
            } else {
                Bukkit.getScheduler().runTask(plugin, () -> sanitizePlayer(p));
            }
        }
    }

    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent e) {
        Player p = e.getPlayer();
        if (IS_FOLIA) {
            // Two ticks after join the inventory is swept and an asynchronous update check may
            // notify the player.
            p.getScheduler().runDelayed(plugin, task -> {sanitizePlayer(p); EnchantLimit.instance.updateChecker.checkForUpdatesAndNotifyPlayerAsync(p);}, () -> {}, 2L);
        } else {
            Bukkit.getScheduler().runTaskLater(plugin, () -> {sanitizePlayer(p); EnchantLimit.instance.updateChecker.checkForUpdatesAndNotifyPlayerAsync(p);}, 2L);
        }
    }

    @EventHandler
    public void onItemHeld(PlayerItemHeldEvent e) {
        Player p = e.getPlayer();
        if (IS_FOLIA) {
            p.getScheduler().run(plugin, task -> sanitizePlayer(p), () -> {});
        } else {
            Bukkit.getScheduler().runTask(plugin, () -> sanitizePlayer(p));
        }
    }

    @EventHandler
    public void onPickup(EntityPickupItemEvent e) {
        // Only player pickups trigger a sweep; other entities picking up items are ignored.
        if (e.getEntity() instanceof Player p) {
            if (IS_FOLIA) {
                p.getScheduler().run(plugin, task -> sanitizePlayer(p), () -> {});
            } else {
                Bukkit.getScheduler().runTask(plugin, () -> sanitizePlayer(p));
            }
        }
    }

    public EnchantListener(EnchantLimit plugin) {
        this.plugin = plugin;
        this.key = new NamespacedKey(plugin, "enchantlimit_mark");
        this.ignoreKey = new NamespacedKey(plugin, "EnchantSanitizeIgnore");

        // Starting the timer here means sweeps begin as soon as the listener is constructed.
        scheduleTask();
    }

    private void scheduleTask() {
        // The interval is clamped to at least one second and converted at 20 ticks per second: 0
        // or a negative value gives 20 ticks, 30 gives 600. The first run comes after 20 ticks.
        long seconds = Math.max(1L, plugin.getSanitizeIntervalSeconds());
        // Any earlier timer is cancelled first, so repeated rescheduling leaves a single running
        // timer.
        if (task != null) {
            if (IS_FOLIA) {
                try { ((ScheduledTask) task).cancel(); } catch (Exception ignored) {}
            } else {
                ((BukkitTask) task).cancel();
            }
        }

        if (IS_FOLIA) {
            task = Bukkit.getServer().getGlobalRegionScheduler().runAtFixedRate(plugin, scheduledTask -> {
                // Each inventory is sanitized on its owner's region thread, on the next tick.
                for (Player p : Bukkit.getOnlinePlayers()) p.getScheduler().run(plugin, task -> sanitizePlayer(p), () -> {});
            }, 20L, seconds * 20L);
        } else {
            task = Bukkit.getScheduler().runTaskTimer(plugin, () -> {
                // Outside Folia all online players are swept in one pass on the main thread.
                for (Player p : Bukkit.getOnlinePlayers()) sanitizePlayer(p);
            }, 20L, seconds * 20L);
        }
    }

    public void rescheduleSanitizer() {
        // Restarts the timer so it picks up the plugin's current interval.
        scheduleTask();
    }

    public void sanitizeAll(boolean force) {
        // Each online player is swept immediately on the calling thread, with force applied to all
        // of them alike.
        for (Player p: Bukkit.getOnlinePlayers()) sanitizePlayerImmediate(p, force);
    }

    public void sanitizePlayerImmediate(Player p, boolean force) {
        // With force, ignore flags are first removed from every slot and both hands, so the sweep
        // that follows caps those items too.
        if (force) {
            // Снимаем ignore flag с предметов игрока
            for (int i = 0; i < p.getInventory().getSize(); i++) {
                removeIgnore(p.getInventory().getItem(i));
            }
            removeIgnore(p.getInventory().getItemInMainHand());
            removeIgnore(p.getInventory().getItemInOffHand());
        }
        sanitizePlayer(p);
    }

    private void removeIgnore(ItemStack item) {
        // Null items and items without meta are skipped; meta is written back only when the flag
        // was present.
        if (item == null) return;
        ItemMeta meta = item.getItemMeta();
        if (meta == null) return;
        if (meta.getPersistentDataContainer().has(ignoreKey, PersistentDataType.BYTE)) {
            meta.getPersistentDataContainer().remove(ignoreKey);
            item.setItemMeta(meta);
        }
    }

    @EventHandler
    public void onCommandPreprocess(PlayerCommandPreprocessEvent e) {
        // быстрый доступ к сообщению команды
        String msg = e.getMessage().toLowerCase();
        // разбиваем на токены
        String[] parts = msg.split("\\s+");
        // A message made only of whitespace splits into no tokens.
        if (parts.length == 0) return;

        // первый токен — само имя команды (например "/give" или "give")
        String root = parts[0].startsWith("/") ? parts[0].substring(1) : parts[0];

        Player sender = e.getPlayer();
        // Требуем OP чтобы автоматически помечать предметы
        if (!sender.isOp()) return;

        // Не реагируем на команды нашего плагина
        String pluginName = plugin.getName().toLowerCase(Locale.ROOT);
        // With plugin name enchantlimit, "/give x enchantlimit" returns here, while "/enchantlimit
        // ..." passes and is stopped by the root check below.
        if (msg.contains(pluginName) && !root.equalsIgnoreCase(pluginName)) {
            // пропускаем команды, упоминающие плагин (кроме самой команды плагина)
            return;
        }

        // Если команда /enchantlimit — пропускаем
        if (root.equalsIgnoreCase("enchantlimit")) return;

        // Если опция отключена — выходим
        if (!plugin.getConfig().getBoolean("op-auto-tag-on-commands", true)) return;

        // Берём список ключевых слов
        List<String> keywords = plugin.getConfig().getStringList("command-auto-tag-keywords");

        // Every configured keyword that matches any token triggers its own tagging, so several
        // matching keywords tag the same hand more than once.
        for (String kw : keywords) {
            String lowerKw = kw.toLowerCase(Locale.ROOT);

            boolean matched = false;

            // Сравниваем очищенные токены с ключевым словом
            for (String part : parts) {
                // Tokens are stripped to letters, digits, underscore and hyphen before comparing,
                // so "/give" becomes "give" and "minecraft:give" becomes "minecraftgive".
                String token = part.replaceAll("[^A-Za-z0-9_\\-]", "").toLowerCase(Locale.ROOT);
                if (token.equals(lowerKw)) {
                    matched = true;
                    break;
                }
            }

            if (matched) {
                // Специальная обработка для enchant — пытаемся определить цели (имена игроков в аргументах)
                if (lowerKw.contains("enchant")) {
                    boolean foundTarget = false;
                    // для каждого аргумента с именем игрока — помечаем его текущую руку
                    for (int i = 1; i < parts.length; i++) {
                        String token = parts[i].replaceAll("[^A-Za-z0-9_\\-]", "");
                        Player p = Bukkit.getPlayerExact(token);
                        if (p != null) {
                            foundTarget = true;
                            // отложенно помечаем руку цели (2 тика)
                            if (IS_FOLIA) {
                                // Tagging is deferred two ticks, so it reads the main-hand item as
                                // it is then rather than at preprocess time.
                                p.getScheduler().runDelayed(plugin, task -> {
                                    markIgnore(p.getInventory().getItemInMainHand());
                                }, () -> {}, 2L);
                            } else {
                                Bukkit.getScheduler().runTaskLater(plugin, () -> {
                                    markIgnore(p.getInventory().getItemInMainHand());
                                }, 2L);
                            }
                        }
                    }
                    // если цель не найдена — fallback: пометить руку отправителя
                    if (!foundTarget) {
                        // When no argument names an online player, the sender's hand is tagged at
                        // once, before the command runs.
                        markIgnore(sender.getInventory().getItemInMainHand());
                    }
                } else {
                    // для остальных ключевых слов пометим руку отправителя
                    markIgnore(sender.getInventory().getItemInMainHand());
                }
            }
        }
    }

    private void sanitizePlayer(Player p) {
        // Every inventory slot is passed to sanitizeItem, then both hands.
        for (int i = 0; i < p.getInventory().getSize(); i++) {
            ItemStack it = p.getInventory().getItem(i);
            sanitizeItem(it);
        }

        sanitizeItem(p.getInventory().getItemInMainHand());
        sanitizeItem(p.getInventory().getItemInOffHand());
    }

    private void sanitizeItem(ItemStack item) {
        if (item == null) return;
        ItemMeta meta = item.getItemMeta();
        if (meta == null) return;

        // ignore
        if (meta.getPersistentDataContainer().has(ignoreKey, PersistentDataType.BYTE)) return;

        boolean hasMark = meta.getPersistentDataContainer().has(key, PersistentDataType.BYTE);
        // Only applied enchants are read here, unlike the anvil path, which also reads stored
        // ones; the copy lets meta be edited inside the loop.
        Map<Enchantment, Integer> enchants = new HashMap<>(meta.getEnchants());

        boolean changed = false;
        // An unmarked item with any enchant is tagged on its first sweep, even when nothing needed
        // capping.
        boolean shouldMark = !hasMark && !enchants.isEmpty();

        for (Map.Entry<Enchantment, Integer> en : enchants.entrySet()) {
            int limit = EnchantLimit.instance.getLimit(en.getKey(), item.getType());
            if (en.getValue() > limit) {
                meta.removeEnchant(en.getKey());
                if (limit > 0) {
                    meta.addEnchant(en.getKey(), limit, true);
                }
                changed = true;
            }
        }

        if (shouldMark) {
            meta.getPersistentDataContainer().set(key, PersistentDataType.BYTE, (byte) 1);
        }

        // Meta is written back only when a level was lowered or the mark was just added, so
        // already-marked items within their limits need no write.
        if (changed || shouldMark) {
            item.setItemMeta(meta);
        }
    }

    private void markIgnore(ItemStack item) {
        EnchantLimit.instance.markItemIgnore(item);
    }

    /**
     * Tags each storage item of the given type that has applied enchants; a null filter matches
     * all types.
     */
    public void markIgnoreItemsForPlayer(Player p, Material filter) {
        for (int i = 0; i < p.getInventory().getSize(); i++) {
            ItemStack it = p.getInventory().getItem(i);
            if (it == null) continue;

            if (filter == null || it.getType() == filter) {
                ItemMeta meta = it.getItemMeta();
                if (meta != null && !meta.getEnchants().isEmpty()) {
                    plugin.markItemIgnore(it);
                }
            }
        }
    }

    /**
     * Detection rests on whether the Folia scheduler class can be loaded.
     */
    private static boolean isFolia() {
        try {
            Class.forName("io.papermc.paper.threadedregions.scheduler.ScheduledTask");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }
}
