// Stand-in for JCEF's frame type, as MCEF ships it: the stand-in browser has one main frame.
package org.cef.browser;

public interface CefFrame {
}
