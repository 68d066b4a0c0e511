// Stand-in for Minecraft's PlayerInventory (class_1661): 36 main slots (hotbar 0-8), armour 36-39, off hand 40.
package net.minecraft;

public class class_1661 extends class_1277 {
    /** The selected hotbar slot. */
    public int field_7545;

    public class_1661() {
        super(41);
    }

    /** The main inventory's size, which the mod loops over before it handles slot 40 by itself. */
    @Override
    public int method_5439() {
        return 36;
    }

    public class_1799 method_7391() {
        return method_5438(field_7545);
    }

    /** Puts the stack in the selected slot if that is empty, else in the first empty main slot. */
    public boolean method_7394(class_1799 stack) {
        int slot = method_7391().method_7960() ? field_7545 : -1;
        for (int i = 0; slot < 0 && i < 36; i++) {
            slot = method_5438(i).method_7960() ? i : -1;
        }
        if (slot >= 0) {
            method_5447(slot, stack);
        }
        return slot >= 0;
    }
}
