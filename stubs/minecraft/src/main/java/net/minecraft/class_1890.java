// Stand-in for Minecraft's EnchantmentHelper (class_1890): an enchanted book's enchantments are its stored ones.
package net.minecraft;

import java.util.function.Consumer;

public final class class_1890 {

    private static class_9331<class_9304> type(class_1799 stack) {
        return stack.method_31574(class_1802.field_8598) ? class_9334.field_49643 : class_9334.field_49633;
    }

    public static class_9304 method_57532(class_1799 stack) {
        return stack.method_58695(type(stack), class_9304.field_49385);
    }

    public static class_9304 method_57531(class_1799 stack, Consumer<class_9304.class_9305> changer) {
        class_9304.class_9305 builder = new class_9304.class_9305(method_57532(stack));
        changer.accept(builder);
        class_9304 result = builder.method_57549();
        stack.method_57379(type(stack), result);
        return result;
    }
}
