// Stand-in for Minecraft's ServerPlayerEntity (class_3222).
package net.minecraft;

import com.mojang.authlib.GameProfile;

import net.minecraft.server.MinecraftServer;

public class class_3222 extends class_1657 {
    public final MinecraftServer field_13995;
    public final class_3244 field_13987;

    public class_3222(MinecraftServer server, GameProfile profile) {
        super(profile);
        this.field_13995 = server;
        this.field_13987 = new class_3244(server, this);
    }

    /** A command source for this player: every permission when op, none otherwise. */
    public class_2168 method_64396() {
        boolean op = field_13995.method_3760().isOp(method_7334().name());
        return new class_2168(field_13995, this, method_7334().name(), permission -> op);
    }

    public void method_64398(class_2561 message) {
        System.out.println("[" + method_7334().name() + "] " + message.getString());
    }
}
