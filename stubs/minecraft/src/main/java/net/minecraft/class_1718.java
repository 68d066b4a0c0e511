// Stand-in for Minecraft's EnchantmentScreenHandler (class_1718): slot 0 holds the item; a button applies the offered enchantments.
package net.minecraft;

import java.util.LinkedHashMap;
import java.util.Map;

public class class_1718 extends class_1703 {
    private final class_1263 field_7809 = new class_1277(2);
    /** What the table offers; the stand-in's console sets it. */
    public final Map<class_6880<class_1887>, Integer> offer = new LinkedHashMap<>();

    public class_1718(int syncId, class_1661 inventory) {
        super(null, syncId);
        method_7621(new class_1735(field_7809, 0));
        method_7621(new class_1735(field_7809, 1));
    }

    @Override
    public boolean method_7604(class_1657 player, int id) {
        class_1799 stack = field_7809.method_5438(0);
        if (stack.method_7960() || offer.isEmpty()) {
            return false;
        }
        class_1890.method_57531(stack, builder -> offer.forEach(builder::method_57547));
        return true;
    }
}
