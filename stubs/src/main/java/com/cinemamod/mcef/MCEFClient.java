// Stand-in for MCEF's client: the display handlers, and the pump that delivers the browsers' page events to them.
package com.cinemamod.mcef;

import java.util.ArrayList;
import java.util.List;

import org.cef.handler.CefDisplayHandlerAdapter;

/**
 * Unlike MCEF, where Chromium itself reports address and title changes, this stub fires both
 * callbacks for each queued load only when pumped.
 */
public class MCEFClient {
	final List<MCEFBrowser> browsers = new ArrayList<>();
	private final List<CefDisplayHandlerAdapter> displayHandlers = new ArrayList<>();

	public void addDisplayHandler(CefDisplayHandlerAdapter handler) {
		this.displayHandlers.add(handler);
	}

	public void removeDisplayHandler(CefDisplayHandlerAdapter handler) {
		this.displayHandlers.remove(handler);
	}

	void pump() {
		this.browsers.removeIf(browser -> browser.closed);
		for (MCEFBrowser browser : List.copyOf(this.browsers)) {
			browser.textureReady = true;
			for (String url; (url = browser.pendingLoads.poll()) != null; ) {
				String title = MCEFBrowser.titleOf(url);
				for (CefDisplayHandlerAdapter handler : List.copyOf(this.displayHandlers)) {
					handler.onAddressChange(browser, browser.frame, url);
					handler.onTitleChange(browser, title);
				}
			}
		}
	}
}
