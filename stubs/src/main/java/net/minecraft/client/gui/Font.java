// Stand-in for the game's font: the stand-in renderer records text, so it holds nothing.
package net.minecraft.client.gui;

public class Font {
}
