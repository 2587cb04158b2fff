// Stand-in for the game client: the open screen, the window, the tick and the tasks queued for it.
package net.minecraft.client;

import com.mojang.blaze3d.platform.Window;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.client.gui.screens.Screen;

public class Minecraft {
	private static Minecraft instance;

	public Screen screen;
	private final Window window = new Window();
	private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();

	public Minecraft() {
		instance = this;
	}

	public static Minecraft getInstance() {
		return instance;
	}

	public Window getWindow() {
		return this.window;
	}

	public void setScreen(Screen screen) {
		if (this.screen != null) {
			this.screen.removed();
		}
		this.screen = screen;
		if (screen != null) {
			screen.init(this.window.guiWidth, this.window.guiHeight);
		}
	}

	public void execute(Runnable task) {
		this.tasks.add(task);
	}

	/**
	 * The game takes no sizes here and works them out from the window and GUI scale; this stub
	 * sets them as given.
	 */
	public void resizeDisplay(int guiWidth, int guiHeight) {
		this.window.guiWidth = guiWidth;
		this.window.guiHeight = guiHeight;
		if (this.screen != null) {
			this.screen.resize(guiWidth, guiHeight);
		}
	}

	public void tick() {
		for (Runnable task; (task = this.tasks.poll()) != null; ) {
			task.run();
		}
		if (this.screen != null) {
			this.screen.tick();
		}
		for (ClientTickEvents.EndTick listener : ClientTickEvents.END_CLIENT_TICK.listeners) {
			listener.onEndClientTick(this);
		}
	}
}
