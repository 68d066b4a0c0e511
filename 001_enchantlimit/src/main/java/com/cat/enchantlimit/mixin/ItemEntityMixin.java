/*
 * Hooks the end of method_5694 in class_1542, which receives a class_1657, and hands that player
 * to the shared EnchantManager for sanitizing.
 */
package com.cat.enchantlimit.mixin;

import com.cat.enchantlimit.EnchantManager;

import net.minecraft.class_1542;
import net.minecraft.class_1657;
import net.minecraft.class_3222;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_1542.class)
public abstract class ItemEntityMixin {

    @Inject(method = "method_5694", at = @At("TAIL"))
    private void enchantlimit$sanitizeOnPickup(class_1657 player, CallbackInfo ci) {
        // Other class_1657 types are ignored, matching the check in the class_1703 hook.
        if (player instanceof class_3222 serverPlayer) {
            EnchantManager.getInstance().sanitizePlayer(serverPlayer);
        }
    }
}
