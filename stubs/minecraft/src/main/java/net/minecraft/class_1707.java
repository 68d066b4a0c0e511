// Stand-in for Minecraft's GenericContainerScreenHandler (class_1707): rows*9 container slots, then the player's 27 + 9.
package net.minecraft;

public class class_1707 extends class_1703 {
    private final class_1263 inventory;

    public class_1707(class_3917<?> type, int syncId, class_1661 playerInventory, class_1263 inventory, int rows) {
        // There is no size check or onOpen call on the container, unlike in the game's
        // constructor.
        super(type, syncId);
        this.inventory = inventory;
        for (int i = 0; i < rows * 9; i++) {
            method_7621(new class_1735(inventory, i));
        }
        for (int i = 9; i < 45; i++) {
            method_7621(new class_1735(playerInventory, i % 36));
        }
    }

    public static class_1707 method_19247(int syncId, class_1661 playerInventory, class_1263 inventory) {
        return new class_1707(class_3917.field_17327, syncId, playerInventory, inventory, 6);
    }

    public class_1263 method_7629() {
        return inventory;
    }
}
