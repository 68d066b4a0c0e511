// Stand-in for Minecraft's Registry (class_2378).
package net.minecraft;

import java.util.*;
import java.util.stream.Stream;

public class class_2378<T> {
    private final Map<class_2960, class_6880.class_6883<T>> entries = new LinkedHashMap<>();
    private final Map<T, class_2960> ids = new IdentityHashMap<>();

    public static <T> T method_10230(class_2378<? super T> registry, class_2960 id, T value) {
        registry.add(id, value);
        return value;
    }

    @SuppressWarnings("unchecked")
    private void add(class_2960 id, Object value) {
        // A second add under the same id replaces the entry here, unlike Minecraft's registry,
        // which throws on a duplicate id.
        entries.put(id, new class_6880.class_6883<>((T) value));
        ids.put((T) value, id);
    }

    public Stream<T> method_10220() {
        return entries.values().stream().map(class_6880::comp_349);
    }

    public class_2960 method_10221(T value) {
        return ids.get(value);
    }

    public Optional<class_6880.class_6883<T>> method_10223(class_2960 id) {
        return Optional.ofNullable(entries.get(id));
    }
}
