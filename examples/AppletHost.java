/*
 * Does the browser's part for the HostScan web-launch applet, and no more:
 * hands GalvoBex its page parameters (the name=value arguments), calls init()
 * and start(), polls GalvoBex.status as the page's script does until it is
 * 3 (success) or -1 (failure), then prints status, errorcode and the cookie
 * that the applet set on the page's document.
 */
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import GalvoBex.GalvoBex;
import netscape.javascript.JSObject;

@SuppressWarnings("removal")
public class AppletHost {
	public static void main(String[] args) throws Exception {
		final Map<String, String> params = new HashMap<String, String>();
		for (String arg : args) {
			// The argument splits at the first '=', so a value may itself contain '='; arguments
			// with no '=' are ignored.
			int eq = arg.indexOf('=');
			if (eq != -1) {
				params.put(arg.substring(0, eq), arg.substring(eq + 1));
			}
		}

		GalvoBex applet = new GalvoBex();
		applet.setStub(new AppletStub() {
			public boolean isActive() { return true; }
			// The stub supplies only parameters; document base, code base and context are null.
			public URL getDocumentBase() { return null; }
			public URL getCodeBase() { return null; }
			public String getParameter(String name) { return params.get(name); }
			public AppletContext getAppletContext() { return null; }
			public void appletResize(int width, int height) { }
		});
		applet.init();
		applet.start();
		// There is no timeout here: the loop spins forever unless status reaches 3 or -1.
		while (GalvoBex.status != 3 && GalvoBex.status != -1) {
			Thread.sleep(100);
		}

		JSObject document = (JSObject) JSObject.getWindow(applet).getMember("document");
		System.out.println("status " + GalvoBex.status + ", errorcode " + GalvoBex.errorcode);
		System.out.println("cookie " + document.getMember("cookie"));
		// System.exit ends the JVM even if threads the applet started are still running.
		System.exit(0);
	}
}
