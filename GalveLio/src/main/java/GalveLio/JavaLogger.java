package GalveLio;

import java.util.Date;

/**
 * Implements basic logger interface using std output.
 *
 */
public class JavaLogger implements LogInterface {
	/**
	 * Writes a timestamped message to standard output
	 * 
	 * @param strMsg
	 *        -- The message to log
	 */
	public void log(String strMsg) {
		// Date.toString gives whole seconds in the default time zone, so entries logged close
		// together may share a timestamp.
		System.out.println((new Date().toString()) + " " + strMsg);
	}

	/**
	 * Writes a timestamped debug message to standard output
	 * 
	 */
	public void debuglog(String strMsg)
	{
		System.out.println((new Date().toString()) + " " + "Dbg: " + strMsg);
	}
}
