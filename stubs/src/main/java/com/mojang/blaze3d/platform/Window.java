// Stand-in for the game's window: only its size in GUI units and its GUI scale.
package com.mojang.blaze3d.platform;

public class Window {
	public int guiWidth = 427;
	public int guiHeight = 240;

	public int getGuiScale() {
		return 2;
	}
}
