/*
 * Loads per-enchantment level caps and a few settings from a JSON file in the loader config
 * directory, answers limit lookups, and rewrites player inventories so that enchantment levels
 * stay within those caps. onServerStart stores the server and runs reload; setLimit saves the
 * change and then sanitizes every online player through sanitizeAll. Sanitizing walks each
 * inventory index plus slot 40. It skips stacks that carry the ignore byte in their method_57379
 * data component, lowers or strips over-limit enchantments, and sets the mark byte the first time
 * an enchanted stack is processed. The limits map, the settings and the stored server are mutable
 * state held on the single instance.
 */
package com.cat.enchantlimit;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1887;
import net.minecraft.class_1890;
import net.minecraft.class_2378;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_5455;
import net.minecraft.class_6880;
import net.minecraft.class_7924;
import net.minecraft.class_9279;
import net.minecraft.class_9304;
import net.minecraft.class_9334;
import net.minecraft.server.MinecraftServer;

/**
 * 附魔配置与玩家背包净化的统一入口。
 * 带 {@code enchantsanitizeignore} 标签的物品会被跳过；
 * 超出限制的附魔会被降级或移除，处理过的带附魔物品写入 mark。
 */
public final class EnchantManager {

  /**
   * Pretty printing keeps the written config readable; the same instance parses in reload and
   * serializes in write.
   */
  private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
  /**
   * Created eagerly; the constructor only resolves the config path, so the server and limits stay
   * unset until onServerStart runs.
   */
  private static final EnchantManager INSTANCE = new EnchantManager();

  /**
   * Both tags are byte keys inside the stack's field_49628 component, and getByteTag treats any
   * nonzero value as set.
   */
  public static final String TAG_IGNORE = "enchantlimit:enchantsanitizeignore";
  public static final String TAG_MARK = "enchantlimit:enchantlimit_mark";

  /**
   * Fallback used whenever the configured keyword list ends up empty; writeDefaults writes the
   * same two words by hand.
   */
  private static final List<String> DEFAULT_KEYWORDS = List.of("enchant", "give");

  private final Path configPath;
  /** key 可为完整 id（如 minecraft:sharpness）或 path（sharpness，任意命名空间）。 */
  private final Map<String, Integer> limits = new HashMap<>();

  /**
   * Rebuilt by every reload, and getCommandAutoTagKeywords returns this same list, so a caller's
   * edits to it are written out by the next save.
   */
  private final List<String> commandAutoTagKeywords = new ArrayList<>();
  /**
   * Null until onServerStart, and sanitizeAll returns early while it is null, so a setLimit made
   * before start only saves.
   */
  private MinecraftServer server;
  /**
   * Kept at 1 or more by both reload and setSanitizeIntervalSeconds; each reload restores 5 before
   * it reads the file.
   */
  private long sanitizeIntervalSeconds = 5L;
  private boolean opAutoTagOnCommands = true;

  private EnchantManager() {
    this.configPath = FabricLoader.getInstance().getConfigDir().resolve("enchantlimit.json");
  }

  public static EnchantManager getInstance() {
    return INSTANCE;
  }

  public void onServerStart(MinecraftServer server) {
    this.server = server;
    reload();
  }

  public void reload() {
    // State is reset first so keys removed from the file do not survive a reload. A read or parse
    // failure, or a value of the wrong type, keeps whatever was loaded before it.
    limits.clear();
    commandAutoTagKeywords.clear();
    sanitizeIntervalSeconds = 5L;
    opAutoTagOnCommands = true;

    // A missing file is created with defaults and the keywords are filled to match in memory,
    // because writeDefaults only writes the file.
    if (!Files.exists(configPath)) {
      writeDefaults();
      commandAutoTagKeywords.addAll(DEFAULT_KEYWORDS);
      return;
    }

    try (var reader = Files.newBufferedReader(configPath)) {
      JsonObject root = GSON.fromJson(reader, JsonObject.class);
      // Gson yields null for an empty file, which is handled like a missing one and overwritten
      // with defaults.
      if (root == null) {
        writeDefaults();
        commandAutoTagKeywords.addAll(DEFAULT_KEYWORDS);
        return;
      }

      if (root.has("enchant-limits") && root.get("enchant-limits").isJsonObject()) {
        JsonObject section = root.getAsJsonObject("enchant-limits");
        for (var e : section.entrySet()) {
          // Negative caps become 0, so a value of -3 removes the enchantment; a non-numeric value
          // throws, which skips every section after this one.
          limits.put(e.getKey(), Math.max(0, e.getValue().getAsInt()));
        }
      }
      // Runs after enchant-limits, so a key listed in both ends at 0 whatever its numeric cap,
      // e.g. sharpness: 5 plus a disabled sharpness gives 0.
      if (root.has("disabled-enchants") && root.get("disabled-enchants").isJsonArray()) {
        for (JsonElement el : root.getAsJsonArray("disabled-enchants")) {
          // disabled 就是 limit=0
          limits.put(el.getAsString(), 0);
        }
      }
      if (root.has("sanitize-interval-seconds")) {
        // A value of 0 or below becomes 1, so an interval of -10 is read as 1.
        sanitizeIntervalSeconds = Math.max(1L, root.get("sanitize-interval-seconds").getAsLong());
      }
      if (root.has("op-auto-tag-on-commands")) {
        opAutoTagOnCommands = root.get("op-auto-tag-on-commands").getAsBoolean();
      }
      if (root.has("command-auto-tag-keywords") && root.get("command-auto-tag-keywords").isJsonArray()) {
        for (JsonElement el : root.getAsJsonArray("command-auto-tag-keywords")) {
          commandAutoTagKeywords.add(el.getAsString());
        }
      }
      // An explicit empty array also falls back to the defaults, so after a parse that completes
      // the keyword list is never empty.
      if (commandAutoTagKeywords.isEmpty()) {
        commandAutoTagKeywords.addAll(DEFAULT_KEYWORDS);
      }
    } catch (IOException | JsonParseException | IllegalStateException | UnsupportedOperationException | NumberFormatException e) {
      EnchantLimitMod.LOGGER.warn("Failed to load enchantlimit config: {}", e.getMessage());
    }
  }

  // --- 限制查询 ---

  public int getLimit(class_6880<class_1887> holder) {
    return getLimit(enchantKey(holder));
  }

  public int getLimit(String key) {
    // The exact key is tried first, then the text after the first colon, so minecraft:sharpness
    // falls back to a sharpness entry; Integer.MAX_VALUE stands for no cap, and no level can
    // exceed it in sanitizeItem.
    Integer v = limits.get(key);
    if (v != null) {
      return v;
    }
    int colon = key.indexOf(':');
    if (colon >= 0) {
      v = limits.get(key.substring(colon + 1));
      if (v != null) {
        return v;
      }
    }
    return Integer.MAX_VALUE;
  }

  public boolean hasLimit(String key) {
    // Uses the same two-step lookup as getLimit but reports presence, so a key stored with cap 0
    // still counts as limited.
    return limits.containsKey(key) || (key.indexOf(':') >= 0 && limits.containsKey(key.substring(key.indexOf(':') + 1)));
  }

  /**
   * Returns false without saving when the name does not resolve or the registry is unavailable.
   */
  public boolean setLimit(String name, int level) {
    var holder = resolveEnchant(name);
    if (holder == null) {
      return false;
    }
    setLimit(holder, level);
    return true;
  }

  public void setLimit(class_6880<class_1887> holder, int level) {
    // Stored under the full registry id, so a bare-path entry loaded from the file for the same
    // enchantment stays in the map but is shadowed by this exact key.
    limits.put(enchantKey(holder), Math.max(0, level));
    // save rebuilds the file from memory without a disabled-enchants section; those entries are
    // written into enchant-limits with the value 0.
    save();
    // 修改后立刻扫一遍
    sanitizeAll(server, false);
  }

  public long getSanitizeIntervalSeconds() {
    return sanitizeIntervalSeconds;
  }

  public void setSanitizeIntervalSeconds(long seconds) {
    // Clamped to at least 1 and saved; unlike setLimit, no sanitize pass is started here.
    this.sanitizeIntervalSeconds = Math.max(1L, seconds);
    save();
  }

  public boolean isOpAutoTagOnCommands() {
    return opAutoTagOnCommands;
  }

  public List<String> getCommandAutoTagKeywords() {
    return commandAutoTagKeywords;
  }

  // --- 物品状态（忽略 / mark） ---

  public boolean isItemIgnored(class_1799 stack) {
    if (stack == null || stack.method_7960()) {
      return false;
    }
    // A stack without custom data reads 0 here and counts as not ignored.
    return getByteTag(stack, TAG_IGNORE) != 0;
  }

  public boolean isItemMarked(class_1799 stack) {
    if (stack == null || stack.method_7960()) {
      return false;
    }
    return getByteTag(stack, TAG_MARK) != 0;
  }

  public void markItemIgnore(class_1799 stack) {
    if (stack == null || stack.method_7960()) {
      return;
    }
    // The component edited through method_57451 is written back with method_57379, starting from
    // class_9279.field_49302 when the stack has none. Setting ignore also drops the mark, so after
    // a later unmarkItem the next sanitizeItem treats the stack as unseen and marks it again.
    class_9279 data = stack.method_58695(class_9334.field_49628, class_9279.field_49302);
    stack.method_57379(class_9334.field_49628, data.method_57451(tag -> {
      tag.method_10567(TAG_IGNORE, (byte) 1);
      if (tag.method_10545(TAG_MARK)) {
        tag.method_10551(TAG_MARK);
      }
    }));
  }

  public void unmarkItem(class_1799 stack) {
    if (stack == null || stack.method_7960()) {
      return;
    }
    class_9279 data = stack.method_58695(class_9334.field_49628, class_9279.field_49302);
    // Only the ignore byte is removed; an existing mark stays on the stack.
    stack.method_57379(class_9334.field_49628, data.method_57451(tag -> {
      if (tag.method_10545(TAG_IGNORE)) {
        tag.method_10551(TAG_IGNORE);
      }
    }));
  }

  public void unmarkItemsForPlayer(class_3222 player, class_1792 filter) {
    if (player == null) {
      return;
    }
    var inv = player.method_31548();
    for (int i = 0; i < inv.method_5439(); i++) {
      class_1799 stack = inv.method_5438(i);
      // A null filter selects every non-empty stack; otherwise only stacks that match the item
      // through method_31574 are selected.
      if (!stack.method_7960() && (filter == null || stack.method_31574(filter))) {
        unmarkItem(stack);
      }
    }
    // These two stacks are handled again after the loop, under the same filter.
    if (filter == null || inv.method_7391().method_31574(filter)) {
      unmarkItem(inv.method_7391());
    }
    if (filter == null || inv.method_5438(40).method_31574(filter)) {
      unmarkItem(inv.method_5438(40));
    }
  }

  public void markIgnoreItemsForPlayer(class_3222 player, class_1792 filter) {
    if (player == null) {
      return;
    }
    // Unlike unmarkItemsForPlayer, this loop does not visit method_7391 or slot 40 a second time.
    var inv = player.method_31548();
    for (int i = 0; i < inv.method_5439(); i++) {
      class_1799 stack = inv.method_5438(i);
      if (stack.method_7960()) {
        continue;
      }
      if (filter != null && !stack.method_31574(filter)) {
        continue;
      }
      // 无任何附魔的物品不标记
      class_9304 stored = class_1890.method_57532(stack);
      if (stored.method_57543()) {
        continue;
      }
      markItemIgnore(stack);
    }
  }

  // --- 净化 ---

  public void sanitizeAll(MinecraftServer server, boolean force) {
    if (server == null) {
      return;
    }
    // Players are handled one after another on the calling thread, each through
    // sanitizePlayerImmediate with the same force flag.
    for (class_3222 player : server.method_3760().method_14571()) {
      sanitizePlayerImmediate(player, force);
    }
  }

  public void sanitizeAll(boolean force) {
    sanitizeAll(server, force);
  }

  /** 立即净化该玩家背包。force=true 时先去掉所有物品的 ignore 标签再净化。 */
  public void sanitizePlayerImmediate(class_3222 player, boolean force) {
    // With force, every stack loses its ignore byte first, so sanitizePlayer then processes all of
    // them; unmarkItem returns early for null or empty stacks.
    if (force) {
      var inv = player.method_31548();
      for (int i = 0; i < inv.method_5439(); i++) {
        class_1799 stack = inv.method_5438(i);
        unmarkItem(stack);
      }
      unmarkItem(inv.method_7391());
      unmarkItem(inv.method_5438(40));
    }
    sanitizePlayer(player);
  }

  /** 按规则扫描该玩家背包（跳过带 ignore 标签的物品）。 */
  public void sanitizePlayer(class_3222 player) {
    if (player == null) {
      return;
    }
    var inv = player.method_31548();
    for (int i = 0; i < inv.method_5439(); i++) {
      sanitizeItem(inv.method_5438(i));
    }
    // Slot 40 is sanitized again after the loop, while method_7391 is not visited by this method.
    sanitizeItem(inv.method_5438(40));
  }

  /** 对单个物品按规则处理。返回是否做过改动。 */
  public boolean sanitizeItem(class_1799 stack) {
    if (stack == null || stack.method_7960()) {
      return false;
    }
    if (isItemIgnored(stack)) {
      return false;
    }

    class_9304 enchants = class_1890.method_57532(stack);
    boolean changed = false;
    // Decided before any edit: a stack is marked if it was unmarked and had enchantments at the
    // start, so a stack whose only enchantment is removed still gets the mark.
    boolean shouldMark = !isItemMarked(stack) && !enchants.method_57543();

    for (var holder : enchants.method_57534()) {
      int level = enchants.method_57536(holder);
      // Example: sharpness at level 7 with cap 5 is set to 5; with cap 0 it is removed; with no
      // entry the cap is Integer.MAX_VALUE and nothing changes.
      int limit = getLimit(holder);
      if (level > limit) {
        if (limit > 0) {
          class_1890.method_57531(stack, m -> m.method_57547(holder, limit));
        } else {
          class_1890.method_57531(stack, m -> m.method_57548(holder::equals));
        }
        changed = true;
      }
    }

    // Marking alone sets changed, so callers see the first pass over an enchanted stack as a
    // change even when no level moved.
    if (shouldMark) {
      setMarkTag(stack);
      changed = true;
    }
    return changed;
  }

  // --- 注册表工具 ---

  public class_2378<class_1887> registry() {
    // Returns null while registryAccess is null; every lookup below then falls back to an empty
    // list, a null result or a toString key.
    class_5455 access = EnchantLimitMod.registryAccess();
    if (access == null) {
      return null;
    }
    return access.method_30530(class_7924.field_41265);
  }

  public List<String> getEnchantNames() {
    class_2378<class_1887> reg = registry();
    if (reg == null) {
      return List.of();
    }
    List<String> names = new ArrayList<>();
    for (var e : reg.method_10220().toList()) {
      names.add(reg.method_10221(e).method_12832());
    }
    return names;
  }

  public class_6880.class_6883<class_1887> resolveEnchant(String name) {
    class_2378<class_1887> reg = registry();
    if (reg == null) {
      return null;
    }
    // The lower-cased name is parsed with method_12829 first; when that returns null, it is tried
    // again under the minecraft namespace through method_60655.
    class_2960 id = class_2960.method_12829(name.toLowerCase(Locale.ROOT));
    if (id == null) {
      id = class_2960.method_60655("minecraft", name.toLowerCase(Locale.ROOT));
    }
    return reg.method_10223(id).orElse(null);
  }

  /** 原版附魔最高等级；找不到该附魔时返回 0。 */
  public int getVanillaMaxLevel(String name) {
    var holder = resolveEnchant(name);
    if (holder == null) {
      return 0;
    }
    return holder.comp_349().method_8183();
  }

  public List<String> getItemNames() {
    var reg = itemRegistry();
    if (reg == null) {
      return List.of();
    }
    List<String> names = new ArrayList<>();
    for (var e : reg.method_10220().toList()) {
      names.add(reg.method_10221(e).method_12832());
    }
    return names;
  }

  public class_1792 resolveItem(String name) {
    var reg = itemRegistry();
    if (reg == null) {
      return null;
    }
    class_2960 id = class_2960.method_12829(name.toLowerCase(Locale.ROOT));
    if (id == null) {
      id = class_2960.method_60655("minecraft", name.toLowerCase(Locale.ROOT));
    }
    // The holder is unwrapped with comp_349, so callers get the item itself, whereas
    // resolveEnchant returns the holder.
    return reg.method_10223(id).map(class_6880::comp_349).orElse(null);
  }

  private class_2378<class_1792> itemRegistry() {
    class_5455 access = EnchantLimitMod.registryAccess();
    if (access == null) {
      return null;
    }
    return access.method_30530(class_7924.field_41197);
  }

  private String enchantKey(class_6880<class_1887> holder) {
    class_2378<class_1887> reg = registry();
    if (reg == null) {
      // Without a registry, the holder's toString becomes the key used by getLimit and setLimit.
      return holder.toString();
    }
    // With a registry, the key is the full id string, which getLimit can also match through its
    // path alone.
    return reg.method_10221(holder.comp_349()).toString();
  }

  private byte getByteTag(class_1799 stack, String key) {
    var data = stack.method_58694(class_9334.field_49628);
    // Missing or empty custom data reads as 0, meaning neither tag is set.
    if (data == null || data.method_57458()) {
      return 0;
    }
    // 0 is passed as the fallback value for a key that is absent.
    return data.method_57461().method_68562(key, (byte) 0);
  }

  private void setMarkTag(class_1799 stack) {
    class_9279 data = stack.method_58695(class_9334.field_49628, class_9279.field_49302);
    stack.method_57379(class_9334.field_49628, data.method_57451(tag -> tag.method_10567(TAG_MARK, (byte) 1)));
  }

  // --- 持久化 ---

  private void writeDefaults() {
    JsonObject root = new JsonObject();
    // Written with an empty enchant-limits object and no disabled-enchants entry.
    root.add("enchant-limits", new JsonObject());
    root.addProperty("sanitize-interval-seconds", 5);
    root.addProperty("op-auto-tag-on-commands", true);
    JsonArray keywords = new JsonArray();
    keywords.add("enchant");
    keywords.add("give");
    root.add("command-auto-tag-keywords", keywords);
    write(root);
  }

  private void save() {
    JsonObject root = new JsonObject();
    JsonObject limitsSection = new JsonObject();
    // Keys are written exactly as stored, so both full ids and bare paths keep their form across a
    // save and reload.
    for (var e : limits.entrySet()) {
      limitsSection.addProperty(e.getKey(), e.getValue());
    }
    root.add("enchant-limits", limitsSection);
    root.addProperty("sanitize-interval-seconds", sanitizeIntervalSeconds);
    root.addProperty("op-auto-tag-on-commands", opAutoTagOnCommands);
    JsonArray keywords = new JsonArray();
    for (String kw : commandAutoTagKeywords) {
      keywords.add(kw);
    }
    root.add("command-auto-tag-keywords", keywords);
    write(root);
  }

  private void write(JsonObject root) {
    try {
      // A failure to create the directory is ignored here; any real problem shows up in the write
      // below and is logged there.
      Files.createDirectories(configPath.getParent());
    } catch (IOException ignored) {
    }
    // newBufferedWriter truncates an existing file by default, so each write replaces the whole
    // config.
    try (var writer = Files.newBufferedWriter(configPath)) {
      GSON.toJson(root, writer);
    } catch (IOException e) {
      EnchantLimitMod.LOGGER.warn("Failed to save enchantlimit config: {}", e.getMessage());
    }
  }
}
