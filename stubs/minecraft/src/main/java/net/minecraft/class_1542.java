// Stand-in for Minecraft's ItemEntity (class_1542): a player touching it takes the stack into the inventory.
package net.minecraft;

public class class_1542 extends class_1297 {
    private class_1799 stack;

    public class_1542(class_1799 stack) {
        this.stack = stack;
    }

    public class_1799 method_6983() {
        return stack;
    }

    @Override
    public void method_5694(class_1657 player) {
        if (!stack.method_7960() && player.method_31548().method_7394(stack)) {
            stack = class_1799.field_8037;
        }
    }
}
