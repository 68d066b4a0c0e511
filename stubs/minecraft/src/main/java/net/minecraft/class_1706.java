// Stand-in for Minecraft's AnvilScreenHandler (class_1706): the result keeps each enchantment's higher level, one more where both are equal.
package net.minecraft;

public class class_1706 extends class_4861 {
    public class_1706(int syncId, class_1661 inventory) {
        super(null, syncId);
    }

    @Override
    public void method_24928() {
        class_1799 left = field_22480.method_5438(0);
        class_1799 right = field_22480.method_5438(1);
        if (left.method_7960()) {
            field_22479.method_5447(0, class_1799.field_8037);
            return;
        }
        class_1799 result = left.method_7972();
        class_9304 added = class_1890.method_57532(right);
        class_1890.method_57531(result, builder -> {
            class_9304 own = class_1890.method_57532(left);
            for (class_6880<class_1887> enchantment : added.method_57534()) {
                int a = own.method_57536(enchantment);
                int b = added.method_57536(enchantment);
                // Unlike the game's anvil, this stub does not cap levels at the enchantment's max
                // level and checks neither compatibility nor cost.
                builder.method_57547(enchantment, a == b ? a + 1 : Math.max(a, b));
            }
        });
        field_22479.method_5447(0, result);
    }
}
