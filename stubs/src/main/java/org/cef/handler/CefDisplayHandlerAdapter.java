// Stand-in for JCEF's display handler adapter, as MCEF ships it: callbacks that do nothing until overridden.
package org.cef.handler;

import org.cef.CefSettings;
import org.cef.browser.CefBrowser;
import org.cef.browser.CefFrame;

public abstract class CefDisplayHandlerAdapter {
	public void onAddressChange(CefBrowser browser, CefFrame frame, String url) {
	}

	public void onTitleChange(CefBrowser browser, String title) {
	}

	public boolean onConsoleMessage(CefBrowser browser, CefSettings.LogSeverity level, String message, String source, int line) {
		return false;
	}
}
