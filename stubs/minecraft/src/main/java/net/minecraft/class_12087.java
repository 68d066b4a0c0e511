// Stand-in for Minecraft's Permission (class_12087).
package net.minecraft;

public final class class_12087 {
}
