/*
 * Hooks the end of method_7593 in class_1703, which receives a slot, button, action and player,
 * and hands that player to the shared EnchantManager for sanitizing.
 */
package com.cat.enchantlimit.mixin;

import com.cat.enchantlimit.EnchantManager;

import net.minecraft.class_1657;
import net.minecraft.class_1703;
import net.minecraft.class_1713;
import net.minecraft.class_3222;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_1703.class)
public abstract class AbstractContainerMenuMixin {

    @Inject(method = "method_7593", at = @At("TAIL"))
    private void enchantlimit$sanitizeOnClick(int slot, int button, class_1713 action, class_1657 player, CallbackInfo ci) {
        // Only class_3222 players are passed on; any other class_1657 is left untouched.
        if (player instanceof class_3222 serverPlayer) {
            EnchantManager.getInstance().sanitizePlayer(serverPlayer);
        }
    }
}
