// Stand-in for Minecraft's Entity (class_1297).
package net.minecraft;

public abstract class class_1297 {
    public void method_5694(class_1657 player) {
    }
}
