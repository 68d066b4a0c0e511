/*
 * After method_24928 of the menu returns, takes the stack in slot 2 and, unless method_7960
 * reports true, runs it through the shared EnchantManager: unmarkItem, then sanitizeItem.
 */
package com.cat.enchantlimit.mixin;

import com.cat.enchantlimit.EnchantManager;

import net.minecraft.class_1706;
import net.minecraft.class_1799;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_1706.class)
public abstract class AnvilMenuMixin {

	@Inject(method = "method_24928", at = @At("TAIL"))
	private void enchantlimit$sanitizeResult(CallbackInfo ci) {
		class_1706 menu = (class_1706) (Object) this;
		// Slot 2 is the anvil's output slot
		class_1799 result = menu.method_7611(2).method_7677();

		if (!result.method_7960()) {
			EnchantManager manager = EnchantManager.getInstance();
			// Both calls act on the stack object itself; nothing is written back to the slot.
			manager.unmarkItem(result);
			manager.sanitizeItem(result);
		}
	}
}
