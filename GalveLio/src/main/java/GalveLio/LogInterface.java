package GalveLio;

/**
 * Defines the interface for the logging system
 * 
 */
public interface LogInterface {
	/**
	 * Writes a message to the logger
	 * 
	 * @param strMsg --
	 *            The message to log
	 */
	public void log(String strMsg);

	/**
	 * Writes a debug message to the logger
	 * 
	 */
	public void debuglog(String strMsg);
}
