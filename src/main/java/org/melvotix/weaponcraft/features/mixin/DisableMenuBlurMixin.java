/*
 * Hooks every Minecraft.setScreen call so menu background blur is set to zero while a
 * BlueprintScreen is shown. The previous blur value comes back when any other screen, or null,
 * replaces it. Two static fields carry this state between calls.
 */
package org.melvotix.weaponcraft.features.mixin;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.client.gui.screens.Screen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.melvotix.weaponcraft.features.blueprint.client.BlueprintScreen;

@Mixin(Minecraft.class)
public abstract class DisableMenuBlurMixin {
    /**
     * This flag stays true from opening a BlueprintScreen until the next setScreen with anything
     * else.
     */
    private static boolean weaponcraft$blurActive = false;
    private static int weaponcraft$prevBlur = 0;

    @Inject(method = "setScreen", at = @At("HEAD"))
    private void weaponcraft$beforeSetScreen(Screen newScreen, CallbackInfo ci) {
        Minecraft mc = (Minecraft)(Object) this;
        Options opt = mc.options;
        // A null newScreen, as when the screen is closed, counts as not ours and so triggers the
        // restore.
        boolean openingOurScreen = newScreen instanceof BlueprintScreen;
        // Save the user's blur once, zero it while our screen is open, restore it on any other screen
        if (openingOurScreen) {
            // For example, with blur at 5: opening saves 5 and sets 0, and a second
            // BlueprintScreen skips the save, so 0 never overwrites 5.
            if (!weaponcraft$blurActive) {
                weaponcraft$prevBlur = opt.menuBackgroundBlurriness().get();
                weaponcraft$blurActive = true;
            }
            opt.menuBackgroundBlurriness().set(0);
        } else {
            if (weaponcraft$blurActive) {
                opt.menuBackgroundBlurriness().set(weaponcraft$prevBlur);
                weaponcraft$blurActive = false;
            }
        }
    }
}
