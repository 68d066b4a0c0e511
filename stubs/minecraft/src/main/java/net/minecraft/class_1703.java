// Stand-in for Minecraft's ScreenHandler (class_1703): slots and a cursor; a click picks up or puts down.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public abstract class class_1703 {
    public final List<class_1735> field_7761 = new ArrayList<>();
    public final int field_7763;
    private class_1799 cursor = class_1799.field_8037;

    protected class_1703(class_3917<?> type, int syncId) {
        this.field_7763 = syncId;
    }

    protected class_1735 method_7621(class_1735 slot) {
        field_7761.add(slot);
        return slot;
    }

    public class_1735 method_7611(int index) {
        return field_7761.get(index);
    }

    public class_1799 method_34255() {
        return cursor;
    }

    /** PICKUP swaps the slot with the cursor; other actions move nothing here. */
    public void method_7593(int slotIndex, int button, class_1713 actionType, class_1657 player) {
        if (actionType == class_1713.field_7790 && slotIndex >= 0 && slotIndex < field_7761.size()) {
            class_1735 slot = method_7611(slotIndex);
            class_1799 taken = slot.method_7677();
            slot.method_7673(cursor);
            cursor = taken;
        }
    }

    public boolean method_7604(class_1657 player, int id) {
        return false;
    }
}
