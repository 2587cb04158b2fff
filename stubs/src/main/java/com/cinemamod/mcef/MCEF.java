// Stand-in for MCEF's entry point. With the JVM property mcef.unavailable set it fails to start, as when Chromium cannot load.
package com.cinemamod.mcef;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;

public final class MCEF {
	private static MCEFClient client;
	private static int lastIdentifier;

	public static boolean initialize() {
		if (System.getProperty("mcef.unavailable") != null) {
			return false;
		}
		if (client == null) {
			client = new MCEFClient();
			// The browser's message loop is pumped on the client's loop.
			ClientTickEvents.END_CLIENT_TICK.register(minecraft -> client.pump());
		}
		return true;
	}

	public static boolean isInitialized() {
		return client != null;
	}

	public static MCEFClient getClient() {
		return client;
	}

	public static MCEFBrowser createBrowser(String url, boolean transparent, int width, int height) {
		MCEFBrowser browser = new MCEFBrowser(++lastIdentifier, width, height);
		client.browsers.add(browser);
		browser.loadURL(url);
		return browser;
	}
}
