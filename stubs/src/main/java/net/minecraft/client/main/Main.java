// Stand-in for the game's main loop: it reads player input, one action a line, routes it as the game does,
// and runs one tick after each line ("tick N" runs N).
package net.minecraft.client.main;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.resources.Identifier;

import org.lwjgl.glfw.GLFW;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldNode;

public final class Main {
	private final Minecraft client = new Minecraft();
	private final Map<String, Integer> keys = new HashMap<>();
	private double mouseX;
	private double mouseY;
	private int heldButton;

	private Main() throws IOException {
		// GLFW's key constants, read from its class without loading it, as that would load the native library.
		ClassNode glfw = new ClassNode();
		new ClassReader("org.lwjgl.glfw.GLFW").accept(glfw, ClassReader.SKIP_CODE);
		for (FieldNode field : glfw.fields) {
			if (field.name.startsWith("GLFW_KEY_") && field.value instanceof Integer code) {
				this.keys.put(field.name.substring(9), code);
			}
		}
	}

	public static void run(BufferedReader input) throws IOException {
		Main main = new Main();
		main.printKeyMappings();
		for (String line; (line = input.readLine()) != null; ) {
			String[] words = line.trim().split("\\s+");
			if (words[0].isEmpty()) {
				continue;
			}
			int ticks = main.act(words, line.trim());
			for (int i = 0; i < ticks; i++) {
				main.client.tick();
			}
		}
	}

	private int act(String[] words, String line) {
		Screen screen = this.client.screen;
		switch (words[0]) {
			case "key" -> {
				for (int i = 1; i < words.length; i++) {
					this.key(words[i]);
				}
			}
			case "type" -> line.substring(4).trim().codePoints().forEach(codepoint -> {
				if (this.client.screen != null) {
					this.client.screen.charTyped(new CharacterEvent(codepoint, 0));
				}
			});
			case "click" -> {
				this.mouse("press", words);
				this.mouse("release", words);
			}
			case "press", "release", "move", "drag", "scroll" -> this.mouse(words[0], words);
			case "resize" -> this.client.resizeDisplay(Integer.parseInt(words[1]), Integer.parseInt(words[2]));
			case "tick" -> {
				return Integer.parseInt(words[1]);
			}
			case "screen" -> {
				if (screen == null) {
					System.out.println("screen: none, in game");
				} else {
					System.out.println("screen: " + screen.getClass().getName() + " \"" + screen.getTitle().getString() + "\"");
					GuiGraphicsExtractor graphics = new GuiGraphicsExtractor();
					screen.extractBackground(graphics, (int) this.mouseX, (int) this.mouseY, 0.0F);
					screen.extractRenderState(graphics, (int) this.mouseX, (int) this.mouseY, 0.0F);
					graphics.lines.forEach(drawn -> System.out.println("  " + drawn));
				}
			}
			default -> System.out.println("unknown action: " + line);
		}
		return 1;
	}

	private void key(String name) {
		Integer key = this.keys.get(name.toUpperCase());
		if (key == null) {
			System.out.println("unknown key: " + name);
			return;
		}
		// Scancode and modifiers are always 0 here, where the game passes what GLFW reports, and
		// the release follows the press at once.
		KeyEvent event = new KeyEvent(key, 0, 0);
		if (this.client.screen != null) {
			this.client.screen.keyPressed(event);
		} else if (key == GLFW.GLFW_KEY_ESCAPE) {
			this.client.setScreen(new PauseScreen());
		} else {
			KeyMapping.click(key);
		}
		if (this.client.screen != null) {
			this.client.screen.keyReleased(event);
		}
	}

	private void mouse(String action, String[] words) {
		// Positions are taken in GUI units; the game gets them by scaling GLFW's window
		// coordinates by the GUI scale.
		double x = Double.parseDouble(words[1]);
		double y = Double.parseDouble(words[2]);
		double dragX = x - this.mouseX;
		double dragY = y - this.mouseY;
		this.mouseX = x;
		this.mouseY = y;
		Screen screen = this.client.screen;
		if (screen == null) {
			return;
		}
		switch (action) {
			case "press" -> {
				this.heldButton = words.length > 3 ? Integer.parseInt(words[3]) : 0;
				screen.mouseClicked(new MouseButtonEvent(x, y, this.heldButton), false);
			}
			case "release" -> screen.mouseReleased(new MouseButtonEvent(x, y, words.length > 3 ? Integer.parseInt(words[3]) : 0));
			case "move" -> screen.mouseMoved(x, y);
			case "drag" -> {
				screen.mouseMoved(x, y);
				screen.mouseDragged(new MouseButtonEvent(x, y, this.heldButton), dragX, dragY);
			}
			// Horizontal scroll is always 0 here, while the game passes GLFW's horizontal offset.
			default -> screen.mouseScrolled(x, y, 0.0, Double.parseDouble(words[3]));
		}
	}

	/**
	 * Lists the key mappings with their names from the mods' en_us language files, as the controls menu shows them.
	 */
	private void printKeyMappings() throws IOException {
		for (KeyMapping mapping : KeyMapping.REGISTERED) {
			Identifier category = mapping.category.id();
			Map<?, ?> language = Map.of();
			try (InputStream in = Main.class.getClassLoader().getResourceAsStream("assets/" + category.namespace() + "/lang/en_us.json")) {
				if (in != null) {
					language = new Gson().fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), Map.class);
				}
			}
			String keyName = this.keys.entrySet().stream().filter(entry -> entry.getValue() == mapping.defaultKey).map(Map.Entry::getKey).findFirst().orElse("?");
			String categoryKey = "key.category." + category.namespace() + "." + category.path();
			System.out.println("Key mapping " + mapping.name + " \"" + language.get(mapping.name) + "\": default " + keyName
					+ ", category " + category + " \"" + language.get(categoryKey) + "\"");
		}
	}
}
