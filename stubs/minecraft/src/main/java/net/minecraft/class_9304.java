// Stand-in for Minecraft's ItemEnchantmentsComponent (class_9304) and its Builder (class_9305).
package net.minecraft;

import java.util.*;
import java.util.function.Predicate;

public final class class_9304 {
    public static final class_9304 field_49385 = new class_9304(new LinkedHashMap<>());

    private final Map<class_6880<class_1887>, Integer> enchantments;

    private class_9304(Map<class_6880<class_1887>, Integer> enchantments) {
        this.enchantments = Collections.unmodifiableMap(enchantments);
    }

    public Set<class_6880<class_1887>> method_57534() {
        return enchantments.keySet();
    }

    public int method_57536(class_6880<class_1887> enchantment) {
        return enchantments.getOrDefault(enchantment, 0);
    }

    public boolean method_57543() {
        return enchantments.isEmpty();
    }

    public static class class_9305 {
        private final Map<class_6880<class_1887>, Integer> enchantments;

        public class_9305(class_9304 component) {
            this.enchantments = new LinkedHashMap<>(component.enchantments);
        }

        public void method_57547(class_6880<class_1887> enchantment, int level) {
            if (level <= 0) {
                enchantments.remove(enchantment);
            } else {
                // Levels above 255 are stored as given, while Minecraft's builder caps them at
                // 255.
                enchantments.put(enchantment, level);
            }
        }

        public void method_57548(Predicate<class_6880<class_1887>> predicate) {
            enchantments.keySet().removeIf(predicate);
        }

        public class_9304 method_57549() {
            return new class_9304(new LinkedHashMap<>(enchantments));
        }
    }
}
