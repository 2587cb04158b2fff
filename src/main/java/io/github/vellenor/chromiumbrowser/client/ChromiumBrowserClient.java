/*
 * Registers a browser toggle key when the client starts and checks it once at the end of every
 * client tick. Each buffered press opens the browser screen when no screen is shown. It closes the
 * browser screen when that is the current screen, and it is ignored behind any other screen.
 */
package io.github.vellenor.chromiumbrowser.client;

import com.mojang.blaze3d.platform.InputConstants;

import io.github.vellenor.chromiumbrowser.client.gui.McefBrowserScreen;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.minecraft.client.KeyMapping;
import net.minecraft.resources.Identifier;

import org.lwjgl.glfw.GLFW;

public class ChromiumBrowserClient implements ClientModInitializer {
    /**
     * The category and key mapping are static fields, so they are registered when the class is
     * initialised, before onInitializeClient runs.
     */
    private static final KeyMapping.Category KEY_CATEGORY = KeyMapping.Category.register(Identifier.fromNamespaceAndPath("chromium-browser", "controls"));
    private static final KeyMapping OPEN_BROWSER_KEY = KeyMappingHelper.registerKeyMapping(new KeyMapping(
        "key.chromium-browser.open_browser",
        InputConstants.Type.KEYSYM,
        GLFW.GLFW_KEY_V,
        KEY_CATEGORY
    ));

    @Override
    public void onInitializeClient() {
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            // The loop drains every click queued since the last tick, and setScreen changes
            // client.screen inside it, so two quick presses open and then close the screen.
            while (OPEN_BROWSER_KEY.consumeClick()) {
                if (client.screen == null) {
                    // Открываем синглтон-экран только из игрового состояния (без открытого меню).
                    client.setScreen(McefBrowserScreen.getOrCreate());
                } else if (client.screen instanceof McefBrowserScreen) {
                    // По повторному нажатию той же клавиши закрываем браузерный экран.
                    client.setScreen(null);
                }
            }
        });
    }
}
