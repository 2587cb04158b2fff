// Stand-in for the game's pause menu, with its "Back to Game" button.
package net.minecraft.client.gui.screens;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

public class PauseScreen extends Screen {
	public PauseScreen() {
		super(Component.literal("Game Menu"));
	}

	@Override
	protected void init() {
		this.addRenderableWidget(Button.builder(Component.literal("Back to Game"), button -> Minecraft.getInstance().setScreen(null))
				.bounds(this.width / 2 - 102, this.height / 4 + 8, 204, 20)
				.build());
	}
}
