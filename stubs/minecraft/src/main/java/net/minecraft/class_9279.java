// Stand-in for Minecraft's NbtComponent (class_9279), the CUSTOM_DATA value: an immutable NBT compound.
package net.minecraft;

import java.util.function.Consumer;

/**
 * Lacks the game's NBT-based equals, so instances with equal contents compare unequal.
 */
public final class class_9279 {
    public static final class_9279 field_49302 = new class_9279(new class_2487());

    private final class_2487 nbt;

    private class_9279(class_2487 nbt) {
        this.nbt = nbt;
    }

    public class_9279 method_57451(Consumer<class_2487> nbtConsumer) {
        class_2487 copy = nbt.method_10553();
        nbtConsumer.accept(copy);
        return new class_9279(copy);
    }

    public boolean method_57458() {
        return nbt.method_33133();
    }

    public class_2487 method_57461() {
        return nbt.method_10553();
    }

    @Override
    public String toString() {
        return nbt.toString();
    }
}
