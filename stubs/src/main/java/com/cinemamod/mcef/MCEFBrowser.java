// Stand-in for MCEF's off-screen browser: it keeps the history, queues page events for the client's pump
// and prints the input the page receives; the Chromium renderer is not rebuilt, so the texture is only named.
package com.cinemamod.mcef;

import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.resources.Identifier;

import org.cef.browser.CefBrowser;
import org.cef.browser.CefFrame;

public class MCEFBrowser implements CefBrowser {
	private static final Pattern TITLE = Pattern.compile("<title>(.*?)</title>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	private final int identifier;
	private final List<String> history = new ArrayList<>();
	private int historyIndex = -1;
	private int width;
	private int height;
	final CefFrame frame = new CefFrame() {
	};
	final Queue<String> pendingLoads = new ArrayDeque<>();
	boolean textureReady;
	boolean closed;

	MCEFBrowser(int identifier, int width, int height) {
		this.identifier = identifier;
		this.resize(width, height);
	}

	@Override
	public int getIdentifier() {
		return this.identifier;
	}

	public void loadURL(String url) {
		this.history.subList(this.historyIndex + 1, this.history.size()).clear();
		this.history.add(url);
		this.load(this.history.size() - 1);
	}

	public boolean canGoBack() {
		return this.historyIndex > 0;
	}

	public boolean canGoForward() {
		return this.historyIndex < this.history.size() - 1;
	}

	public void goBack() {
		if (this.canGoBack()) {
			this.load(this.historyIndex - 1);
		}
	}

	public void goForward() {
		if (this.canGoForward()) {
			this.load(this.historyIndex + 1);
		}
	}

	public void reload() {
		this.load(this.historyIndex);
	}

	private void load(int index) {
		this.historyIndex = index;
		this.pendingLoads.add(this.history.get(index));
		this.print("load " + this.history.get(index));
	}

	/**
	 * The page's title: a file's {@code <title>}, else the URL itself, as Chromium titles an untitled page.
	 */
	static String titleOf(String url) {
		// Only file: URLs are read for a title here, and any other page is titled with its URL,
		// whereas Chromium reports the title a loaded web page declares.
		try {
			if (url.regionMatches(true, 0, "file:", 0, 5)) {
				Matcher matcher = TITLE.matcher(Files.readString(Path.of(URI.create(url))));
				if (matcher.find()) {
					return matcher.group(1).strip();
				}
			}
		} catch (Exception e) {
			// An unreadable file is an untitled page.
		}
		return url;
	}

	public boolean isTextureReady() {
		return this.textureReady;
	}

	public Identifier getTextureIdentifier() {
		return Identifier.fromNamespaceAndPath("mcef", "browser/" + this.identifier);
	}

	public void resize(int width, int height) {
		if (width != this.width || height != this.height) {
			this.width = width;
			this.height = height;
			this.print("size " + width + "x" + height);
		}
	}

	public void useBrowserControls(boolean browserControls) {
	}

	public void setFocus(boolean focus) {
		this.print("focus " + focus);
	}

	public void sendMousePress(int x, int y, int button) {
		this.print("mouse press " + x + "," + y + " button " + button);
	}

	public void sendMouseRelease(int x, int y, int button) {
		this.print("mouse release " + x + "," + y + " button " + button);
	}

	public void sendMouseMove(int x, int y) {
		this.print("mouse move " + x + "," + y);
	}

	public void sendMouseWheel(int x, int y, double amount, int modifiers) {
		this.print("mouse wheel " + x + "," + y + " amount " + amount + " modifiers " + modifiers);
	}

	public void sendKeyPress(int keyCode, long scanCode, int modifiers) {
		this.print("key press " + keyCode + " scancode " + scanCode + " modifiers " + modifiers);
	}

	public void sendKeyRelease(int keyCode, long scanCode, int modifiers) {
		this.print("key release " + keyCode + " scancode " + scanCode + " modifiers " + modifiers);
	}

	public void sendKeyTyped(char c, int modifiers) {
		this.print("key typed '" + c + "' modifiers " + modifiers);
	}

	public void close() {
		this.print("closed");
		this.closed = true;
	}

	private void print(String event) {
		if (!this.closed) {
			System.out.println("browser " + this.identifier + ": " + event);
		}
	}
}
