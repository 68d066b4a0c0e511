// Stand-in for Minecraft's GameVersion (class_6489); comp_4025 is its name.
package net.minecraft;

public record class_6489(String comp_4025) {
}
