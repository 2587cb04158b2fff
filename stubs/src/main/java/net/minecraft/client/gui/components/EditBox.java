// Stand-in for the game's text box: typing appends while under the max length, Backspace deletes the last character.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

import org.lwjgl.glfw.GLFW;

public class EditBox extends AbstractWidget {
	private String value = "";
	private int maxLength = 32;

	public EditBox(Font font, int x, int y, int width, int height, Component message) {
		super(x, y, width, height, message);
	}

	public void setMaxLength(int maxLength) {
		this.maxLength = maxLength;
	}

	public void setValue(String value) {
		this.value = value.length() > this.maxLength ? value.substring(0, this.maxLength) : value;
	}

	public String getValue() {
		return this.value;
	}

	@Override
	public void onClick(MouseButtonEvent event) {
	}

	@Override
	public boolean keyPressed(KeyEvent event) {
		if (event.key() != GLFW.GLFW_KEY_BACKSPACE) {
			return false;
		}
		if (!this.value.isEmpty()) {
			this.value = this.value.substring(0, this.value.offsetByCodePoints(this.value.length(), -1));
		}
		return true;
	}

	@Override
	public boolean charTyped(CharacterEvent event) {
		// Appends at the end with no cursor and no character filter, where the game's box inserts
		// at its cursor and drops disallowed characters.
		if (this.value.length() < this.maxLength) {
			this.value += Character.toString(event.codepoint());
		}
		return true;
	}

	@Override
	public void extractRenderState(GuiGraphicsExtractor graphics) {
		graphics.record("editBox \"" + this.value + "\" " + this.bounds() + (this.isFocused() ? " focused" : ""));
	}
}
