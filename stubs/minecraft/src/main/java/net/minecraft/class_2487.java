// Stand-in for Minecraft's NbtCompound (class_2487): byte tags only, which is all the mod stores.
package net.minecraft;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;

public final class class_2487 {
    /**
     * Only byte values can be held here, while Minecraft's compound holds any NBT element type.
     */
    private final Map<String, Byte> entries = new LinkedHashMap<>();

    public void method_10567(String key, byte value) {
        entries.put(key, value);
    }

    public byte method_68562(String key, byte fallback) {
        return entries.getOrDefault(key, fallback);
    }

    public boolean method_10545(String key) {
        return entries.containsKey(key);
    }

    public void method_10551(String key) {
        entries.remove(key);
    }

    public boolean method_33133() {
        return entries.isEmpty();
    }

    public class_2487 method_10553() {
        class_2487 copy = new class_2487();
        copy.entries.putAll(entries);
        return copy;
    }

    @Override
    public String toString() {
        return entries.entrySet().stream().map(e -> e.getKey() + ":" + e.getValue() + "b").collect(Collectors.joining(",", "{", "}"));
    }
}
