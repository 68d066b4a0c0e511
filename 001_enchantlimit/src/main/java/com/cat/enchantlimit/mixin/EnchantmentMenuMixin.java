/*
 * After method_7604 in class_1718 returns true, sanitizes the stack in slot 0 of the shadowed
 * container field_7809 through EnchantManager.sanitizeItem, skipping players for whom method_56992
 * is true and empty stacks.
 */
package com.cat.enchantlimit.mixin;

import com.cat.enchantlimit.EnchantManager;

import net.minecraft.class_1263;
import net.minecraft.class_1657;
import net.minecraft.class_1718;
import net.minecraft.class_1799;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_1718.class)
public abstract class EnchantmentMenuMixin {

    /**
     * Shadowed so the injector can read slot 0 of this container directly.
     */
    @Shadow @Final private class_1263 field_7809;

    @Inject(method = "method_7604", at = @At("TAIL"))
    private void enchantlimit$sanitizeAfterEnchant(class_1657 player, int id, CallbackInfoReturnable<Boolean> cir) {
        // The Boolean result is unboxed here; a false result ends the hook before the container is
        // read.
        if (!cir.getReturnValue()) {
            return;
        }
        if (player.method_56992()) {
            return;
        }
        class_1799 stack = this.field_7809.method_5438(0);
        if (stack.method_7960()) {
            return;
        }

        EnchantManager.getInstance().sanitizeItem(stack);
    }
}
