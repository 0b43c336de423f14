/*
 * Stand-in for the browser page, as the browser's Java plug-in (plugin.jar)
 * showed it to an applet. There is no browser here: getWindow gives one plain
 * window object per applet, whose "document" member keeps what the applet
 * sets on it (the cookie), for the host to read back.
 */
package netscape.javascript;

import java.applet.Applet;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

public class JSObject {
	private static final Map<Applet, JSObject> windows = new WeakHashMap<Applet, JSObject>();

	private final Map<String, Object> members = new HashMap<String, Object>();

	public static synchronized JSObject getWindow(Applet applet) {
		JSObject window = windows.get(applet);
		if (window == null) {
			window = new JSObject();
			window.setMember("document", new JSObject());
			windows.put(applet, window);
		}
		return window;
	}

	public synchronized Object getMember(String name) {
		return members.get(name);
	}

	public synchronized void setMember(String name, Object value) {
		members.put(name, value);
	}
}
