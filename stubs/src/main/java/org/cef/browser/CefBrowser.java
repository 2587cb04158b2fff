// Stand-in for JCEF's browser type, as MCEF ships it.
package org.cef.browser;

public interface CefBrowser {
	int getIdentifier();
}
