/*
 * Forwards command text from two class_3244 packet handlers, at their tail, to
 * EnchantListener.handleCommand together with the shadowed player field_14140.
 */
package com.cat.enchantlimit.mixin;

import com.cat.enchantlimit.EnchantListener;

import net.minecraft.class_2797;
import net.minecraft.class_3222;
import net.minecraft.class_3244;
import net.minecraft.class_7472;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_3244.class)
public abstract class ServerGamePacketListenerImplMixin {

    @Shadow public class_3222 field_14140;

    @Inject(method = "method_43667", at = @At("TAIL"))
    private void enchantlimit$autoTagChatCommand(class_7472 packet, CallbackInfo ci) {
        // A slash is prepended so handleCommand gets the same slash-led form the chat hook
        // forwards; for example, a comp_808 of "abc" arrives as "/abc".
        EnchantListener.handleCommand(this.field_14140, "/" + packet.comp_808());
    }

    @Inject(method = "method_12048", at = @At("TAIL"))
    private void enchantlimit$autoTagChat(class_2797 packet, CallbackInfo ci) {
        String message = packet.comp_945();
        // Only chat text that starts with a slash is forwarded, unchanged; null or plain messages
        // are dropped.
        if (message != null && message.startsWith("/")) {
            EnchantListener.handleCommand(this.field_14140, message);
        }
    }
}
