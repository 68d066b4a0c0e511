// Stand-in for Minecraft's ChatMessageC2SPacket (class_2797); comp_945 is the message.
package net.minecraft;

public record class_2797(String comp_945) {
}
