// Stand-in for Minecraft's static Registries (class_7923); field_41178 is ITEM.
package net.minecraft;

public final class class_7923 {
    public static final class_2378<class_1792> field_41178 = new class_2378<>();
}
