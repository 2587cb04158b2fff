// Stand-in for the game's GUI renderer: it records one line per draw call, in order, for the launcher to print.
package net.minecraft.client.gui;

import com.mojang.blaze3d.pipeline.RenderPipeline;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

public class GuiGraphicsExtractor {
	public final List<String> lines = new ArrayList<>();

	public void record(String line) {
		this.lines.add(line);
	}

	public void fill(int x1, int y1, int x2, int y2, int color) {
		this.record("fill " + x1 + "," + y1 + " " + x2 + "," + y2 + " #" + Integer.toHexString(color));
	}

	public void text(Font font, Component text, int x, int y, int color) {
		this.record("text \"" + text.getString() + "\" " + x + "," + y + " #" + Integer.toHexString(color));
	}

	public void centeredText(Font font, Component text, int x, int y, int color) {
		this.record("centeredText \"" + text.getString() + "\" " + x + "," + y + " #" + Integer.toHexString(color));
	}

	public void blit(RenderPipeline pipeline, Identifier texture, int x, int y, float u, float v, int width, int height, int textureWidth, int textureHeight) {
		// Nothing is drawn: the line drops u, v and the texture size that the game's blit samples
		// with.
		this.record("blit " + texture + " " + pipeline.name() + " " + x + "," + y + " " + width + "x" + height);
	}
}
