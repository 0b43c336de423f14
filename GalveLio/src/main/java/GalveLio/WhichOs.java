package GalveLio;

/**
 * Tells which OS this runs on, from os.name as GalvoBex decides it.
 */
public class WhichOs {

	/**
	 * Lower-cased so "Windows", "Mac OS X" and "Linux" all match the checks below.
	 */
	private static String osName() {
		return System.getProperty("os.name").toLowerCase();
	}

	public static boolean isOsWindows() {
		return osName().indexOf("windows") != -1;
	}

	public static boolean isOsLinux() {
		return osName().indexOf("linux") != -1;
	}

	public static boolean isOsMac() {
		return osName().indexOf("mac") != -1;
	}
}
