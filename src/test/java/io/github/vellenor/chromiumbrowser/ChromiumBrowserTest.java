/*
 * Runs the mod end to end through the launcher: each test feeds a script of player actions, one
 * per line, and searches the text the run prints. That text holds the key mapping lines, each
 * browser's events prefixed "browser N:" and, for every "screen" action, the open screen with its
 * recorded draw calls. Splitting it on "screen: " puts the start-up output at index 0. Each later
 * index holds one screen's print, followed by what the next actions printed. Coordinates are GUI
 * units on the default 427 by 240 window, and browser pixels are GUI units times the GUI scale of
 * 2.
 */
package io.github.vellenor.chromiumbrowser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.launch.Launcher;

/**
 * Each job as a player does it: the launcher runs a fresh client with the mod on the given input lines.
 */
class ChromiumBrowserTest {
	/**
	 * V opens the window and the two extra ticks let the page load, so later actions meet a drawn
	 * page rather than the loading text.
	 */
	private static final String OPEN = "key V\ntick 2\n";

	private static String run(String input) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Launcher.run(new StringReader(input), new PrintStream(out, true, StandardCharsets.UTF_8));
		return out.toString(StandardCharsets.UTF_8);
	}

	/** Focuses the URL box, empties it, types the text and presses Enter. */
	private static String address(String text) {
		// The box spans 191..395 by 64..84, so 250,74 focuses it; sixty Backspaces empty it only
		// when it holds at most 60 characters.
		return "click 250 74\nkey " + "BACKSPACE ".repeat(60) + "\ntype " + text + "\nkey ENTER\ntick 2\n";
	}

	/** What the last "screen" action printed. */
	private static String lastScreen(String out) {
		// Needs a screen action in the output: with none, lastIndexOf gives -1 and substring
		// throws.
		return out.substring(out.lastIndexOf("screen: "));
	}

	private static void assertHas(String out, String... parts) {
		for (String part : parts) {
			assertTrue(out.contains(part), () -> "missing <" + part + "> in:\n" + out);
		}
	}

	@Test
	void modLoadsAndRegistersItsKeyMapping() throws Exception {
		assertHas(run(""), "INFO chromium-browser - Hello Fabric world!",
				"Key mapping key.chromium-browser.open_browser \"Open Browser\": default V, category chromium-browser:controls \"Chromium Browser\"");
	}

	@Test
	void keyTogglesTheBrowserOnlyFromTheGame() throws Exception {
		// Both Vs of "key V V" reach the mapping before a tick runs and leave no screen open; a V
		// pressed in the pause menu goes to that screen, not the mapping, so the pause menu stays.
		String out = run("key V\nscreen\nkey ESCAPE\nscreen\nkey V V\nscreen\nkey ESCAPE\nkey V\nscreen\n");
		String[] screens = out.split("screen: ");
		assertTrue(screens[1].startsWith("io.github.vellenor.chromiumbrowser.client.gui.McefBrowserScreen"), out);
		assertTrue(screens[2].startsWith("none"), out);
		assertTrue(screens[3].startsWith("none"), out);
		assertTrue(screens[4].startsWith("net.minecraft.client.gui.screens.PauseScreen"), out);
	}

	@Test
	void pauseMenuButtonOpensTheBrowser() throws Exception {
		// The button spans 307..419 by 8..28, so the click at 310,10 presses it.
		String out = run("key ESCAPE\nscreen\nclick 310 10\nscreen\n");
		assertHas(out, "button \"Back to Game\"", "button \"Open Browser\" 307,8 112x20");
		assertTrue(lastScreen(out).startsWith("screen: io.github.vellenor.chromiumbrowser.client.gui.McefBrowserScreen"), out);
	}

	@Test
	void windowShowsLoadingThenThePage() throws Exception {
		String out = run("key V\nscreen\ntick 2\nscreen\n");
		assertHas(out, "browser 1: size 576x260", "browser 1: load https://www.google.com",
				"fill 90,13 412,235", "text \"Chromium Browser\" 119,21", "centeredText \"Loading Chromium...\" 251,119");
		// The page is blitted at 107,88 as 288x130 GUI units, which at scale 2 is the 576x260
		// browser size.
		assertHas(lastScreen(out), "blit mcef:browser/1 gui_textured 107,88 288x130", "button \"* https://www....\" 107,40");
		assertFalse(out.contains("browser 2:"), out);
	}

	@Test
	void windowWithoutMcefSaysSoAndOpensNoTab() throws Exception {
		// Cleared in finally so the failing MCEF start does not leak into later tests in the same
		// JVM.
		System.setProperty("mcef.unavailable", "true");
		try {
			String out = run(OPEN + "screen\n");
			assertHas(out, "centeredText \"MCEF is not initialized.\"");
			assertFalse(out.contains("browser 1:") || out.contains("button \"x\""), out);
		} finally {
			System.clearProperty("mcef.unavailable");
		}
	}

	@Test
	void addressBarNormalizesWhatIsTyped() throws Exception {
		String out = run(OPEN + address("HTTP://Example.org/A") + address("about:blank") + address("example.com")
				+ address("hello big world") + address("1.5") + address("example.com/path") + address("") + "screen\n");
		assertHas(out, "load HTTP://Example.org/A\n", "load about:blank\n", "load https://example.com\n",
				"load https://www.google.com/search?q=hello+big+world\n", "load https://www.google.com/search?q=1.5\n",
				"load https://www.google.com/search?q=example.com%2Fpath\nbrowser 1: focus true\nbrowser 1: key release 257",
				"load https://www.google.com\nbrowser 1: focus true\nbrowser 1: key release 257");
		assertHas(lastScreen(out), "editBox \"https://www.google.com\" 191,64 204x20\n");
	}

	@Test
	void backForwardAndReloadFollowTheHistory() throws Exception {
		// The clicks at x 120, 145 and 170 hit <, > and R, each 24 wide from 107, 135 and 163. The
		// five loads are the start page, example.com, back, forward and reload; the first two
		// clicks load nothing.
		String out = run(OPEN + "screen\nclick 120 74\nclick 145 74\n" + address("example.com") + "screen\nclick 120 74\ntick 2\nscreen\nclick 145 74\nclick 170 74\n");
		String[] screens = out.split("screen: ");
		assertHas(screens[1], "button \"<\" 107,64 24x20 inactive", "button \">\" 135,64 24x20 inactive", "button \"R\" 163,64 24x20\n");
		assertHas(screens[2], "button \"<\" 107,64 24x20\n", "button \">\" 135,64 24x20 inactive");
		assertHas(screens[3], "button \"<\" 107,64 24x20 inactive", "button \">\" 135,64 24x20\n", "editBox \"https://www.google.com\"");
		assertTrue(out.endsWith("browser 1: load https://example.com\nbrowser 1: load https://example.com\n"), out);
		assertEquals(5, out.split("browser 1: load").length - 1, out);
	}

	@Test
	void tabsOpenSelectCloseAndList() throws Exception {
		// Each screen's print is followed by what the next actions printed.
		// Two tabs: select the first, close it while the second is active; the last tab is then reset, not removed.
		String out = run(OPEN + "click 270 50\ntick 2\nscreen\nclick 120 50\nscreen\nclick 300 50\nclick 225 50\nscreen\nclick 245 50\n");
		String[] screens = out.split("screen: ");
		assertHas(screens[0], "browser 2: load https://www.google.com");
		assertHas(screens[1], "button \"* https://www....\" 239,40 110x20", "blit mcef:browser/2");
		assertHas(screens[2], "button \"* https://www....\" 107,40 110x20", "blit mcef:browser/1");
		assertTrue(screens[2].endsWith("browser 2: focus true\nbrowser 1: closed\n"), out);
		assertHas(screens[3], "button \"* https://www....\" 107,40 130x20", "blit mcef:browser/2");
		assertTrue(out.endsWith("browser 2: load https://www.google.com\n"), out);
		assertFalse(out.contains("browser 2: closed"), out);

		// Five tabs, the last active: three show, closing the active one selects the new last, the Tabs list selects the first.
		out = run(OPEN + "click 270 50\n" + "click 385 50\n".repeat(3) + "tick 2\nscreen\nclick 310 50\nscreen\nclick 340 50\nscreen\nclick 150 70\nscreen\n");
		screens = out.split("screen: ");
		assertHas(screens[1], "button \"https://www....\" 107,40 51x20", "button \"* https://www....\" 253,40 51x20",
				"button \"Tabs\" 326,40 48x20", "blit mcef:browser/5");
		assertTrue(screens[1].endsWith("browser 5: closed\n"), out);
		assertHas(screens[2], "button \"* https://www....\" 253,40 51x20", "blit mcef:browser/4");
		// Opening the list shrinks the page area, and the browser with it.
		assertTrue(screens[2].endsWith("browser 4: size 576x92\n"), out);
		// List rows are 260 by 20 from y 64, so tab 4 sits at 124 and the navigation row moves to
		// 148; 150,70 falls in row 1.
		assertHas(screens[3], "button \"1. https://www.google.com\" 107,64 260x20", "button \"* 4. https://www.google.com\" 107,124 260x20",
				"button \"<\" 107,148 24x20");
		assertHas(screens[4], "button \"* https://www....\" 107,40 51x20", "blit mcef:browser/1");
		assertFalse(screens[4].contains("1. "), out);
	}

	@Test
	void pageEventsUpdateTheTab(@TempDir Path dir) throws Exception {
		Path page = Files.writeString(dir.resolve("page.html"), "<html><head><title>\n  A Rather Long Title </title></head></html>");
		String url = page.toUri().toString();
		String out = run(OPEN + address(url) + "screen\nclick 120 74\nclick 250 74\ntype x\nscreen\n");
		assertHas(out.split("screen: ")[1], "button \"* A Rather Lon...\" 107,40", "editBox \"" + url + "\" 191,64 204x20\n");
		// The address changes while the player edits the box: the tab follows, the box does not.
		assertHas(lastScreen(out), "button \"* https://www....\"", "editBox \"" + url + "x\" 191,64 204x20 focused");
	}

	@Test
	void inputReachesThePageInBrowserPixels() throws Exception {
		String out = run(OPEN + "press 208 108\ndrag 210.5 109\nrelease 210.5 109\nscroll 208 108 -1\nkey A\ntype hi\n"
				+ "click 250 74\nkey A\ntype z\nscreen\n");
		// With the page at 107,88 and scale 2, 208,108 maps to (208-107)*2, (108-88)*2 = 202,40,
		// and 210.5,109 maps to 207,42. Key 65, GLFW's A, reaches the page once, because the
		// second A goes to the focused box.
		assertHas(out, "browser 1: mouse press 202,40 button 0\n", "mouse move 207,42\n", "mouse release 207,42 button 0\n",
				"mouse wheel 202,40 amount -1.0 modifiers 0\n", "key press 65 scancode 0 modifiers 0\n", "key typed 'h' modifiers 0\n",
				"key typed 'i' modifiers 0\n");
		assertEquals(1, out.split("key press 65").length - 1, out);
		assertHas(lastScreen(out), "editBox \"https://www.google.comz\" 191,64 204x20 focused");
	}

	@Test
	void windowMovesMaximizesHidesAndFollowsTheGameSize() throws Exception {
		// Dragging the title bar from 200,20 to 150,30 moves the frame 50 left, from 90..412 to
		// 40..362, with its top still at 13; hidden and reopened with V, it keeps that place.
		// Maximized, it spans 5..422 of the 427-wide window.
		String out = run(OPEN + "press 200 20\ndrag 150 30\nrelease 150 30\nscreen\nclick 350 20\nscreen\nclick 410 10\nscreen\n"
				+ "click 50 20\nscreen\nkey V\nscreen\nclick 350 20\nresize 350 230\nscreen\npress 200 15\ndrag 0 15\nscreen\n");
		String[] screens = out.split("screen: ");
		assertHas(screens[1], "fill 40,13 362,235", "button \"_\" 41,14", "blit mcef:browser/1 gui_textured 57,88 288x130");
		assertHas(screens[2], "fill 5,5 422,235", "button \"[]\" 399,6 22x22", "editBox \"https://www.google.com\"");
		assertHas(screens[3], "fill 40,13 362,235", "button \"^\" 339,14");
		assertTrue(screens[4].startsWith("none"), out);
		assertHas(screens[5], "fill 40,13 362,235", "button \"* https://www....\"");
		assertHas(screens[6], "fill 5,5 345,227", "blit mcef:browser/1 gui_textured 22,80 306x130");
		assertHas(screens[7], "fill 5,5 345,227", "button \"^\" 322,6");
		assertHas(out, "size 576x260\nbrowser 1: load", "size 766x276\nscreen", "size 576x260\nscreen", "size 612x260\nscreen");
	}
}
