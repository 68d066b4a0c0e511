// Stand-in for Minecraft's Enchantment (class_1887): only its max level.
package net.minecraft;

public record class_1887(int method_8183) {
}
