// Stand-in for the game's key mapping: counts clicks of its key while the game has no screen open.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.Identifier;

public class KeyMapping {
	public static final List<KeyMapping> REGISTERED = new ArrayList<>();

	public final String name;
	public final int defaultKey;
	public final Category category;
	private int clickCount;

	public KeyMapping(String name, InputConstants.Type type, int defaultKey, Category category) {
		this.name = name;
		this.defaultKey = defaultKey;
		this.category = category;
	}

	public static void click(int key) {
		for (KeyMapping mapping : REGISTERED) {
			// Matches the default key; the game matches the key the player has bound, which may
			// differ.
			if (mapping.defaultKey == key) {
				mapping.clickCount++;
			}
		}
	}

	public boolean consumeClick() {
		if (this.clickCount == 0) {
			return false;
		}
		this.clickCount--;
		return true;
	}

	public record Category(Identifier id) {
		public static Category register(Identifier id) {
			return new Category(id);
		}
	}
}
