// Stand-in for Minecraft's ServerPlayNetworkHandler (class_3244): a player's command and chat packets.
package net.minecraft;

import net.minecraft.server.MinecraftServer;

public class class_3244 {
    public class_3222 field_14140;
    private final MinecraftServer server;

    public class_3244(MinecraftServer server, class_3222 player) {
        this.server = server;
        this.field_14140 = player;
    }

    public void method_43667(class_7472 packet) {
        server.method_3734().method_44252(field_14140.method_64396(), packet.comp_808());
    }

    public void method_12048(class_2797 packet) {
        // Chat is only printed here, while Minecraft broadcasts it to the players.
        System.out.println("<" + field_14140.method_7334().name() + "> " + packet.comp_945());
    }
}
