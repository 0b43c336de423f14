package GalveLio;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Static helpers for whole-file reads, chunked reads and whole-file writes. Read failures other
 * than a missing file are logged and reported as null or -1 rather than thrown.
 */
public class BinaryFile {

	/**
	 * Shared by every caller in the process; null turns logging off.
	 */
	private static LogInterface mLogger = null;

	/**
	 * Set the logger object that will output logs from this class.
	 * 
	 * @param inLogger
	 *            -- The logger
	 */
	public static void setLogger(LogInterface inLogger) {
		mLogger = inLogger;
	}

	/**
	 * Log msg to the Logger (if it exists)
	 * 
	 * @param msg
	 *            -- The message to log
	 */
	private static void log(String msg) {
		if (null != mLogger) {
			mLogger.log(msg);
		}
	}

	/**
	 * Log msg to the Logger (if it exists)
	 * 
	 * @param msg
	 *            -- The message to log
	 */
	private static void debuglog(String msg) {
		if (null != mLogger) {
			mLogger.debuglog(msg);
		}
	}

	/**
	 * Reads the full contents of a binary file
	 * 
	 * @param path
	 *            -- Fully qualified path to the binary file
	 * @return -- Byte array blob that contains the binary content or null if an
	 *         error occurs
	 * @throws FileNotFoundException
	 *             if input file was not found
	 */
	public static byte[] Read(String path) throws FileNotFoundException {
		byte[] fileBytes = null;

		if (null == path) {
			return null;
		}

		FileInputStream inFile = null;
		// A missing file is rethrown to the caller, while any other IOException is logged and
		// makes the result null. The FileNotFoundException catch has to stay first because it is a
		// subclass of IOException.
		try {
			File file = new File(path);
			inFile = new FileInputStream(file);
			// Sized from the file length at this moment: a 4660-byte file gives a 4660-byte array,
			// and an empty file gives an empty array.
			fileBytes = new byte[(int) file.length()];
			inFile.read(fileBytes);
		} catch (FileNotFoundException ex) {
			// Allow the FileNotFound exception to be propagated to the caller
			throw ex;
		} catch (IOException e) {
			log("IOException " + e.getMessage());
			fileBytes = null;
		} finally {
			try {
				if (null != inFile) {
					inFile.close();
				}
			} catch (IOException ioe) {
				log("IOException " + ioe.getMessage());
			}
		}
		return fileBytes;
	}

	/**
	 * Reads the full contents of a binary file
	 * 
	 * @param path
	 *            -- Fully qualified path to the binary file
	 * @param contents
	 *            -- Byte array to store the content
	 * @return -- the result of the Read operation or -1 if an error occurs
	 * 
	 * @throws FileNotFoundException
	 *             if input file was not found
	 */
	public static int Read(String path, byte[] contents)
			throws FileNotFoundException {
		int read = -1;

		if ((null == path) || (null == contents)) {
			return -1;
		}

		FileInputStream inFile = null;
		try {
			File file = new File(path);
			inFile = new FileInputStream(file);
			// Reads at most contents.length bytes from the start of the file. An empty file with a
			// non-empty buffer returns -1, the same value as an error.
			read = inFile.read(contents);
		} catch (FileNotFoundException ex) {
			// Allow the FileNotFound exception to be propagated to the caller
			throw ex;
		} catch (IOException e) {
			log("IOException " + e);
		} finally {
			try {
				if (null != inFile) {
					inFile.close();
				}
			} catch (IOException ioe) {
				log("IOException " + ioe);
			}
		}
		return read;
	}

	/**
	 * Reads the next chunk of a file into the buffer provided. This routine
	 * continues the read content after the last read operation.
	 * 
	 * @param fis
	 *            -- The FileInputStream for the file to read
	 * @param contents
	 *            -- The destination byte[] buffer for the data
	 * @return -- the number of bytes read, or -1 if an error occurs
	 */
	public static int ReadNextChunk(FileInputStream fis, byte[] contents) {
		// The stream stays open and belongs to the caller, and each call continues where the last
		// one stopped. -1 means either end of file or an IOException, so callers cannot tell the
		// two apart.
		int read = -1;

		// Check if any parameter is null
		if (null == fis || null == contents) {
			return -1;
		}

		try {
			read = fis.read(contents);
		} catch (IOException e) {
			log("IOException " + e);
		}

		// Return the read bytes. If read is -1 end-of-file has been reached.
		return read;
	}

	/**
	 * Open a file for stream parsing
	 * 
	 * @param path
	 *            -- Path to the file that you want to open
	 * @return -- The FileInputStream object for this file or null of an error
	 *         occurs
	 * @throws FileNotFoundException
	 *             if the file name is not found
	 */
	public static FileInputStream openFile(String path)
			throws FileNotFoundException {
		FileInputStream inFile = null;

		if (null == path) {
			return null;
		}

		try {
			File file = new File(path);
			// A missing file raises FileNotFoundException, which is an IOException, so it is
			// caught below: it is logged and null is returned.
			inFile = new FileInputStream(file);
		} catch (IOException e) {
			log("IOException " + e.getMessage());
		}

		return inFile;
	}

	/**
	 * Reads the contents of a binary file starting at the given offset to the
	 * end of the file.
	 * 
	 * 
	 * @param path
	 *            Fully qualified path to the binary file
	 * @param offset
	 *            into the file
	 * @return byte array blob that contains the binary content or null if an
	 *         error occurs
	 */
	public static byte[] readFromOffsetToEndOfFile(String path, int offset) {
		byte[] fileBytes = null;

		if (null == path) {
			return null;
		}

		FileInputStream inFile = null;
		try {
			File file = new File(path);
			// An offset equal to the length yields an empty array, and one past it yields null.
			// For example, a 100-byte file read at offset 40 gives 60 bytes.
			if (file.length() < offset) {
				return null;
			}

			inFile = new FileInputStream(file);
			inFile.skip(offset);
			int size = (int) (file.length() - offset);
			fileBytes = new byte[size];
			inFile.read(fileBytes);
		} catch (IOException e) {
			log("IOException " + e.getMessage());
			fileBytes = null;
		} finally {
			try {
				if (null != inFile) {
					inFile.close();
				}
			} catch (IOException ioe) {
				log("IOException " + ioe.getMessage());
			}
		}
		return fileBytes;
	}

	/**
	 * Writes a binary file
	 * 
	 * @param strPath
	 *            -- Fully qualified path to write the binary file
	 * @param bBuf
	 *            -- Byte array blob that contains the binary content to write
	 * @throws Exception
	 *             -- if an error occurs while trying to write the file
	 */
	public static void Write(String strPath, byte[] bBuf) throws Exception {

		File fileFile = new File(strPath);
		// Opened before the try because there is nothing to close if opening fails. An existing
		// file is truncated and replaced.
		FileOutputStream outFile = new FileOutputStream(fileFile);
		try {
			outFile.write(bBuf);
		} finally {
			outFile.close();
		}
	}
}
