// Stand-in for the game's screen: a widget list with one focused widget, input routed to the widgets, Escape closes.
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

import org.lwjgl.glfw.GLFW;

public abstract class Screen {
	protected final Component title;
	protected final Font font = new Font();
	public int width;
	public int height;
	private final List<AbstractWidget> widgets = new ArrayList<>();
	private AbstractWidget focused;
	private boolean dragging;

	protected Screen(Component title) {
		this.title = title;
	}

	public Component getTitle() {
		return this.title;
	}

	public final void init(int width, int height) {
		this.width = width;
		this.height = height;
		this.clearWidgets();
		this.init();
	}

	protected void init() {
	}

	public void resize(int width, int height) {
		this.init(width, height);
	}

	public void tick() {
	}

	public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float tickDelta) {
		graphics.fill(0, 0, this.width, this.height, 0xC0101010);
	}

	public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float tickDelta) {
		for (AbstractWidget widget : this.widgets) {
			widget.extractRenderState(graphics);
		}
	}

	public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
		for (AbstractWidget widget : this.widgets) {
			if (widget.active && widget.isMouseOver(event.x(), event.y())) {
				// Focus first: the click may rebuild the widgets, which drops the focus with them.
				this.setFocused(widget);
				this.dragging = event.button() == 0;
				widget.onClick(event);
				return true;
			}
		}
		return false;
	}

	/**
	 * A left release is taken when it ends a widget's click or falls on a widget.
	 */
	public boolean mouseReleased(MouseButtonEvent event) {
		boolean taken = this.dragging || this.widgets.stream().anyMatch(widget -> widget.isMouseOver(event.x(), event.y()));
		this.dragging = false;
		return taken && event.button() == 0;
	}

	// The stand-in widgets take no drags, moves or scrolls.

	public void mouseMoved(double mouseX, double mouseY) {
	}

	public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) {
		return false;
	}

	public boolean mouseScrolled(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
		return false;
	}

	public boolean keyPressed(KeyEvent event) {
		// Escape always closes here; the game's screen closes only if shouldCloseOnEsc allows it,
		// and uses Tab and arrow keys to move focus.
		if (event.key() == GLFW.GLFW_KEY_ESCAPE) {
			this.onClose();
			return true;
		}
		return this.focused != null && this.focused.keyPressed(event);
	}

	public boolean keyReleased(KeyEvent event) {
		// The game's screen passes releases to the focused widget; this stub drops them.
		return false;
	}

	public boolean charTyped(CharacterEvent event) {
		return this.focused != null && this.focused.charTyped(event);
	}

	public void onClose() {
		Minecraft.getInstance().setScreen(null);
	}

	public void removed() {
	}

	public boolean isPauseScreen() {
		return true;
	}

	protected <T extends AbstractWidget> T addRenderableWidget(T widget) {
		this.widgets.add(widget);
		return widget;
	}

	protected void clearWidgets() {
		this.widgets.clear();
		this.setFocused(null);
	}

	public void setFocused(AbstractWidget widget) {
		if (this.focused != null) {
			this.focused.setFocused(false);
		}
		this.focused = widget;
		if (widget != null) {
			widget.setFocused(true);
		}
	}
}
