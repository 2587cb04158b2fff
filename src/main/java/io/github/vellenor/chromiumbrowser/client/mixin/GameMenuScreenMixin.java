/*
 * Adds an extra button to the pause menu that opens the browser screen when clicked.
 */
package io.github.vellenor.chromiumbrowser.client.mixin;

import io.github.vellenor.chromiumbrowser.client.gui.McefBrowserScreen;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(PauseScreen.class)
public abstract class GameMenuScreenMixin extends Screen {
    protected GameMenuScreenMixin(Component title) {
        super(title);
    }

    /**
     * Injecting at TAIL adds the button after the menu's own widgets on every call to init.
     */
    @Inject(method = "init", at = @At("TAIL"))
    private void chromiumBrowser$addPauseMenuButton(CallbackInfo info) {
        // Кнопка добавляется вручную в правый верхний угол с фиксированными отступами.
        final int buttonWidth = Math.min(112, this.width - 16);
        final int buttonHeight = 20;
        // With a width of 400 the button is 112 wide at x = 280, leaving an 8-pixel right margin.
        // Below a width of 128 it shrinks to width minus 16 and stays at x = 8.
        final int x = this.width - buttonWidth - 8;
        final int y = 8;

        this.addRenderableWidget(
                Button.builder(
                                Component.literal("Open Browser"),
                                button -> Minecraft.getInstance().setScreen(McefBrowserScreen.getOrCreate())
                        )
                        .bounds(x, y, buttonWidth, buttonHeight)
                        .build()
        );
    }
}
