// Stand-in for Minecraft's ServerCommandSource (class_2168): the console (no entity) or a player.
package net.minecraft;

import java.util.function.Supplier;

import net.minecraft.server.MinecraftServer;

public record class_2168(MinecraftServer method_9211, class_1297 method_9228, String name, class_12096 method_75037) implements class_2172 {
    /**
     * broadcastToOps is ignored here; the game may also pass the feedback on to operators.
     */
    public void method_9226(Supplier<class_2561> feedback, boolean broadcastToOps) {
        method_9213(feedback.get());
    }

    public void method_9213(class_2561 message) {
        if (method_9228 instanceof class_3222 player) {
            player.method_64398(message);
        } else {
            System.out.println("[" + name + "] " + message.getString());
        }
    }

    public class_3222 method_44023() {
        return method_9228 instanceof class_3222 player ? player : null;
    }
}
