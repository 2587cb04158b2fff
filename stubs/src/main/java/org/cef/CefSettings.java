// Stand-in for JCEF's settings, as MCEF ships it: only the console log severity type.
package org.cef;

public class CefSettings {
	// The stand-in browser has no console, so no severity is ever passed.
	public enum LogSeverity {
	}
}
