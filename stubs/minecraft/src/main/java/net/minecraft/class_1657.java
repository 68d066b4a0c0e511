// Stand-in for Minecraft's PlayerEntity (class_1657).
package net.minecraft;

import java.util.OptionalInt;

import com.mojang.authlib.GameProfile;

import net.minecraft.server.Main;

public abstract class class_1657 extends class_1309 {
    private final GameProfile profile;
    private final class_1661 inventory = new class_1661();
    /** The player's own screen (class_1723 in the game), here one slot per inventory slot. */
    public final class_1703 field_7498 = new class_1703(null, 0) {
        {
            for (int i = 0; i < 41; i++) {
                method_7621(new class_1735(inventory, i));
            }
        }
    };
    public class_1703 field_7512 = field_7498;
    /** The game mode, reduced to what method_56992 answers; the console's creative line toggles it. */
    public boolean creative;
    private int syncId;

    protected class_1657(GameProfile profile) {
        this.profile = profile;
    }

    public class_1661 method_31548() {
        return inventory;
    }

    public GameProfile method_7334() {
        return profile;
    }

    @Override
    public boolean method_56992() {
        return creative;
    }

    /** Opens the factory's screen as the current one and shows it on the console. */
    public OptionalInt method_17355(class_3908 factory) {
        if (factory == null) {
            return OptionalInt.empty();
        }
        syncId = syncId % 100 + 1;
        class_1703 handler = factory.createMenu(syncId, inventory, this);
        if (handler == null) {
            return OptionalInt.empty();
        }
        field_7512 = handler;
        Main.showScreen(this, handler, factory.method_5476());
        return OptionalInt.of(syncId);
    }

    public void method_7346() {
        field_7512 = field_7498;
    }
}
