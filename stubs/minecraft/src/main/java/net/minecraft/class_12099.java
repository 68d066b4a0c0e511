// Stand-in for Minecraft's Permissions constants (class_12099); field_63211 is ADMINS.
package net.minecraft;

public final class class_12099 {
    public static final class_12087 field_63211 = new class_12087();
}
