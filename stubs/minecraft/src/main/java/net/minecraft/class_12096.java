// Stand-in for Minecraft's permission predicate (class_12096).
package net.minecraft;

@FunctionalInterface
public interface class_12096 {
    boolean hasPermission(class_12087 permission);
}
