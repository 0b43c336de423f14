/*
 * Downloads, checks and launches a platform-specific stub executable from within a web page
 * applet, and reports progress through two static fields that page script can poll. start runs
 * start2 on its own thread. start2 reads the page parameters, derives a base URL and gets an
 * Examiner, loading a bundled native library first on Windows and Intel macOS. It then decides
 * whether a cached stub can be reused, downloads and verifies it if not, and fetches three
 * gzip-compressed transport libraries on Linux and newer Intel macOS. Finally it runs the stub and
 * maps the exit code. A static manifest string, fetched once, is searched for MD5 hex digests to
 * decide which files on disk are current, and the Os* flags, fixed at class load, choose every
 * platform-specific path and URL.
 */
package GalvoBex;

import java.applet.Applet;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.MessageDigest;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;
import java.util.zip.GZIPInputStream;

import netscape.javascript.JSObject;

public class GalvoBex extends Applet {
	// Status information that can be polled by JavaScript
	private static int STATUS_STUB_FAILURE = -1;
	private static int STATUS_INITIAL_VALUE = 0;
	private static int STATUS_STARTED = 1;
	private static int STATUS_STUB_IN_PROGRESS = 2;
	private static int STATUS_STUB_SUCCESS = 3;

	/**
	 * An exit code equal to this value maps to STUB_ERROR_UNKNOWN rather than being passed through
	 * as the error code.
	 */
	private static int STUB_EXIT_CODE_MAX = 0xFFFF;
	private static int STUB_ERROR_UNKNOWN = 0;
	private static int STUB_ERROR_DLL_LOAD_FAILED = -40;
	private static int STUB_ERROR_VERIFICATION_FAILED = -41;
	private static int STUB_NATIVE_LAUNCH_FAILED = -42;
	private static int STUB_ERROR_BEGIN_THREAD_FAILED = -43;
	private static int STUB_ERROR_CREATE_PROCESS_FAILED = -44;
	private static int STUB_CHANGE_PERMISSION_FAILED = -45;
	private static int STUB_UNKNOWN_PLATFORM = -46;

	public static volatile int status = STATUS_INITIAL_VALUE;	
	public static volatile int errorcode = STUB_ERROR_UNKNOWN;

	/**
	 * These fields start empty and, except langsel, are overwritten from page parameters at the
	 * start of start2.
	 */
	public String url = "";
	public String ticket = "";
	public String stub = "";
	public String group = "";
	public String certhash = "";
	public String langsel = "";
	public String version = "";
	/**
	 * Static, so one downloaded copy is shared by every instance and call; it stays null until a
	 * download succeeds, which lets a failed fetch be retried on the next call.
	 */
	private static String manifest = null;

	static public void log(String message) {
		System.out.println(new Date().toString() + " " + message);
	}
	
	protected void debugLog(String message)
	{
	}

	/**
	 * debugLog has an empty body here, so the old and new values are formatted but never written
	 * anywhere.
	 */
	protected void setStatus(int newStatus) {
		debugLog("status update : " + status + " -> " + newStatus);
		status = newStatus;
	}

	protected void setErrorCode(int newErrorCode) {
		debugLog("errorcode update : " + errorcode + " -> " + newErrorCode);
		errorcode = newErrorCode;
	}

	/**
	 * Returns false for a null path, for a file that does not exist, and for any exception; true
	 * only when File.delete succeeds.
	 */
	private boolean deleteFile(String filePath) 
	{
		boolean retVal = false;
		if(filePath == null)
		{
			log("Improper inputs");
			retVal = false;
			return retVal;
		}
		
		try
		{
			File file = new File(filePath);

			if (file.exists())
			{
				retVal = file.delete();
			}

		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			retVal = false;
		}

		return retVal;
	}

	/**
	 * Returns the absolute path written to, or null after an IOException, in which case the partly
	 * written file is removed. The source stream is closed only on the success path.
	 */
	protected String createFileFromStream(InputStream source, File destination) {
		String fileName = destination.getAbsolutePath();

		try {
			// An earlier copy is removed before writing; if deletion is refused, the code logs it
			// and still tries to overwrite.
			destination.delete();
		} catch (SecurityException e) {
			log("Exception while trying to delete previous copy of file. continuing...");
		}

		try {
			FileOutputStream dest = new FileOutputStream(fileName);

			byte[] buf = new byte[8192];
			int bytesRead;
				
			// Copies in 8192-byte chunks until read reports end of stream with -1.
			while ((bytesRead = source.read(buf, 0, 8192)) >= 0) {
				dest.write(buf, 0, bytesRead);
			}
			source.close();
			dest.close();
		} catch (IOException e) {
			log("Exception while creating file" + fileName
					+ ". continuing...");
			destination.delete();
			fileName = null;
		}
		return fileName;
	}

	/**
	 * Returns null when the bundled library resource is missing, cannot be written out, or fails
	 * to load; start2 treats null as a library load failure.
	 */
	public Examiner getExaminer() {
		Examiner exam = null;

		// Only Windows and Intel macOS need a native library loaded before the Examiner is built;
		// every other platform constructs one directly.
		if(OsIsWindows || OsIsIntelMac)
		{
			String libName = "CSDJavaInstaller.dll";

			if(OsIsIntelMac)
			{
				libName = "CSDJavaInstaller.dylib";
			}
			InputStream dllFile = getClass().getResourceAsStream(
					"/GalvoBex/" + libName);

			if (dllFile == null) {
				log("CSDJavaInstaller library not found");
				return null;
			}

			// Native launcher requires that we load dll
			String tmpdir = System.getProperty("java.io.tmpdir");
			if (!tmpdir.endsWith(fileSep)) {
				tmpdir = tmpdir.concat(fileSep);
			}

			// The library is written into the temp directory under its own name, for example a
			// temp dir of /tmp/ gives /tmp/ plus the dylib name on macOS.
			File f = new File((tmpdir == null ? "" : tmpdir) + libName);
			String libPath = createFileFromStream(dllFile, f);
			if (libPath == null) {
				return null;
			}

			try {
				// System.load needs an absolute path, which createFileFromStream provides, and it
				// must succeed before new Examiner() is reached.
				System.load(libPath);
				exam = new Examiner();
			} catch (UnsatisfiedLinkError e) {
				log("Error when trying to load " + libName
						+ ". continuing...");
			}
		}
		else
		{
			exam = new Examiner();
		}

		return exam;
	}

	/**
	 * Replaces every occurrence of oldstr, resuming each search at the start of the inserted text.
	 * For example replaceex("a%20b%20c", "%20", " ") gives "a b c".
	 */
	public String replaceex(String src, String oldstr, String newstr)
	{
		String res = src;
		int p0 = 0;

		p0 = res.indexOf(oldstr, p0);

		while(p0 != -1)
		{
			res = res.substring(0,p0)+newstr+res.substring(p0+oldstr.length());
			p0 = res.indexOf(oldstr, p0);
		}

		return res;
	}

	/**
	 * Returns true if anything already exists at the path, since exists() does not tell a file
	 * from a directory, or if mkdirs creates the full chain; false on null, failure or exception.
	 */
	private boolean create_dir(String dirPath)
	{
		boolean retVal = false;
		
		if(dirPath == null)
		{
			retVal = false;
			return retVal;
		}

		try
		{
			File dir = new File(dirPath);
			if (dir.exists())
			{
				log( dirPath + " already exists");
				retVal = true;
				return retVal;
			}

			if(!dir.mkdirs())
			{
				log("Failed to create " + dirPath);
				retVal = false;
				return retVal;
			}
			else
			{
				retVal = true;
				return retVal;
			}
			
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			retVal = false;
		}
		return retVal;
	}
	
	/**
	 * Returns null on Windows or when the directory cannot be created; otherwise the absolute path
	 * under the user's home directory.
	 */
	private String create_hs_libs_dir()
	{
		String pathToCreate = null;
		
		if(OsIsWindows)
		{
			return pathToCreate;
		}
		
		pathToCreate = get_hs_libs_path();
		
		if(create_dir(pathToCreate))
		{
			return pathToCreate;
		}
		else
		{
			pathToCreate = null;
			return pathToCreate;
		}
		
	}
	
	/**
	 * Appends the whole body to inMemoryBuffer only after the read completes, so a failed download
	 * leaves the buffer untouched. Each 4096-byte chunk is decoded with the platform default
	 * charset.
	 */
	private boolean downloadInMemory(String url, StringBuffer inMemoryBuffer)
	{
		boolean retVal = false;
		int len = 0;
		byte[] buf = new byte[4096];
		String fileData = "";

		if(url == null || inMemoryBuffer == null)
		{	
			log("Improper inputs");
			retVal = false;
			return retVal;
		}

		try
		{
			InputStream fileIstream = new URL(url).openStream();
			while ((len = fileIstream.read(buf, 0, 4096)) != -1)
			{
				fileData = fileData + (new String(buf,0,len));
			}
			fileIstream.close();
			
			log("Downloaded " + url);
			
			retVal = true;
			inMemoryBuffer.append(fileData);
		}

		catch (Exception ex)
		{
			log("Error while downloading " + url);
			retVal = false;
		}

		return retVal;

	}
	
	/**
	 * Writes the resource at url to downloadPath, creating the parent directory if needed, and
	 * returns true only when every byte has been copied and both streams are closed.
	 */
	private boolean downloadFile(String url, String downloadPath)
	{
		boolean retVal = false;
		int len = 0;
		byte buf[] = new byte[4096];
		String absDownloadPath = "";

		if(url == null || downloadPath == null)
		{	
			log("Improper inputs");
			retVal = false;
			return retVal;
		}

		if(0 == downloadPath.length())
		{
			log("downloadFile: InvalidInput -Download path is empty");
			retVal = false;
			return retVal;
		}
		
		log("Download url : " + url);
		log("Download path : " + downloadPath);
		
		// The parent directory is the text before the last separator, for example
		// /home/u/x/bin/cstub gives /home/u/x/bin.
		String parentDir = downloadPath.substring(0, downloadPath.lastIndexOf(fileSep));
		
		if(null == parentDir)
		{
			retVal = false; return retVal;
		}
		
		if(!doesPathExist(parentDir))
		{
			if(!create_dir(parentDir))
			{
				log( "'" + parentDir + "' does not exist and could not be created");
				retVal = false; return retVal;
			}
		}

		try
		{
			File dListFile = new File(downloadPath);
			absDownloadPath = dListFile.getAbsolutePath();

			// The old file is deleted and the output opened before the URL is contacted, so a
			// failed download leaves an empty or partial file at the target path.
			dListFile.delete();
			FileOutputStream dList = new FileOutputStream(absDownloadPath);
			// Normalize local file: URLs to a backslash path with decoded spaces
			if (url.substring(0,5).compareTo("file:") == 0)
			{
				String dListName = url.substring(5);
				while (dListName.substring(0,1).compareTo("/") == 0)
				{
					dListName = dListName.substring(1);
				}
				url=replaceex("file:"+dListName.replace('/', '\\'), "%20", " ");
			}

			InputStream dListIstream = new URL(url).openStream();
			while ((len = dListIstream.read(buf, 0, 4096)) != -1)
			{
				dList.write(buf,0,len);
			}
			dList.close();
			dListIstream.close();
			
			log("Downloaded " + url + " to " + absDownloadPath);
			
			retVal = true;
		}

		catch (Exception ex)
		{
			log("Error while downloading file" + absDownloadPath+ ". continuing...");
			ex.printStackTrace();
			retVal = false;
		}

		return retVal;

	}
	
	/**
	 * Gunzips fileIn into targetDir/targetFileName and returns true when the whole stream has been
	 * decoded within the size limit.
	 */
	private boolean unzip_stream(FileInputStream fileIn, String targetDir, String targetFileName)
	{
		boolean retVal = false;
		int len = 0;
		GZIPInputStream gzipIn;
		
		int totalLen = 0;

		try
		{
			gzipIn = new GZIPInputStream(fileIn);

			// create output file
			FileOutputStream dList = new FileOutputStream(targetDir+fileSep+ targetFileName);

			byte buf[] = new byte[1024];
			while ((len = gzipIn.read(buf, 0, 1024)) != -1)
			{
				totalLen += len;
				// The running total is checked before each write, so once 52,428,800 bytes (50
				// MiB) are reached the chunk that crosses the limit is not written and false is
				// returned.
				if (totalLen >= MAX_ZIP_SIZE) {
					log("unzip size bigger than max allowed");
					fileIn.close();
					gzipIn.close();
					dList.close();
					retVal = false;
					return retVal;
				}
				dList.write(buf,0,len);
			}
			log("Length read : " + totalLen);
			retVal = true;
			gzipIn.close();
			fileIn.close();
			dList.close();
		}

		catch (Exception ex)
		{
			log("Exception "+ex.getMessage());
			ex.printStackTrace();
			retVal = false;
		}
		
		return retVal;
	}
	
	/**
	 * Opens the compressed file and hands it to unzip_stream, which closes the input stream on
	 * both its success and size-limit paths.
	 */
	private boolean unzip(String zipFilePath, String targetDir, String targetFileName)
	{
		boolean retVal = false;
		FileInputStream fileIn;
		
		if(zipFilePath == null || targetDir == null || targetFileName == null)
		{
			log("Improper inputs");
			retVal = false;
			return retVal;
		}
		
		log("zipFilePath : " + zipFilePath);
		log("unzipPath : " + targetDir);
		log("unzipFileName : " + targetFileName);

		try
		{
			fileIn = new FileInputStream(zipFilePath);
			retVal = unzip_stream(fileIn, targetDir, targetFileName);
		}
		catch (Exception ex)
		{
			log("Exception "+ex.getMessage());
			ex.printStackTrace();
			retVal = false;
		}
		
		return retVal;
	}
	
	/**
	 * Makes sure unzipPath/unzipFileName exists and is accepted by exam.verifyFile. It skips all
	 * network work when the file on disk already matches the manifest, and otherwise fetches
	 * crootUrl/name.gz next to it and decompresses it.
	 */
	private boolean download_and_unzip(String crootUrl, String unzipPath, String unzipFileName, Examiner exam)
	{
		boolean retVal = false;
		String zipFilePath;
		String zipUrl;
		
		if(crootUrl == null || unzipPath == null || unzipFileName == null)
		{
			log("Improper inputs");
			retVal = false;
			return retVal;
		}
		
		// This returns false whenever the manifest has not been loaded, so without a manifest
		// every library is downloaded again.
		if(verifyFileAgainstManifest(unzipPath, unzipFileName))
		{
			log("Not downloading " + unzipFileName);
			retVal = true; return retVal;
		}
		
		// Example: crootUrl base/linux_x64 and name libx.so fetch base/linux_x64/libx.so.gz into
		// unzipPath/libx.so.gz.
		zipUrl = crootUrl + "/" + unzipFileName + ".gz";
		zipFilePath = unzipPath + fileSep + unzipFileName + ".gz";
		if (!downloadFile(zipUrl, zipFilePath))
		{
			log("failed to download" + zipUrl);
			retVal = false; return retVal;
		}
		
		retVal = unzip(zipFilePath, unzipPath, unzipFileName);
		
		if (!retVal)
		{
			log("failed to unzip" + zipFilePath);
		}
		else if (!exam.verifyFile(unzipPath + fileSep + unzipFileName))
		{
			// as the stub, a library is kept only when its signature checks out
			log("untrusted download " + unzipFileName);
			// A file that decompressed but fails verification is removed, so it cannot pass a
			// later manifest or presence check by existing on disk.
			deleteFile(unzipPath + fileSep + unzipFileName);
			retVal = false;
		}
		
		// The .gz file is deleted whether decompression and verification succeeded or not; a
		// failed delete is only logged.
		log("Deleting file " + zipFilePath);
		if(!deleteFile(zipFilePath))
		{
			log("Could not delete " + zipFilePath);
		}
		
		return retVal;
	}
	
	/**
	 * Returns true at once if a manifest is already cached. Otherwise it picks the platform
	 * subdirectory, for example base/linux_x64/manifest, and caches the text only on a successful
	 * download.
	 */
	private boolean downloadManifest(String chrootUrl)
	{
		boolean retVal = false;
		String manifestUrl;

		StringBuffer mBuffer = new StringBuffer();
		
		if(manifest != null)
		{
			retVal = true;
			return retVal;
		}
		
		if(chrootUrl == null)
		{
			log("Improper inputs");
			retVal = false;
			return retVal;
		}
		
		
		// The branches are tested in this order, so the first matching flag decides the directory.
		if(OsIsWindows)
		{
			manifestUrl = chrootUrl + "/windows_i386/manifest";
		}
		else if(OsIsLinuxI386)
		{
			manifestUrl = chrootUrl + "/linux_i386/manifest";
		}
		else if(OsIsLinuxX64)
		{
			manifestUrl = chrootUrl + "/linux_x64/manifest";
		}
		else if(OsIsIntelMac)
		{
			manifestUrl = chrootUrl + "/darwin_i386/manifest";
		}
		else if(OsIsPpcMac)
		{
			manifestUrl = chrootUrl + "/darwin_ppc/manifest";
		}
		else
		{
			log("Unsupported platform");
			retVal = false;
			return retVal;
		}
		

		log( "Manifest download url : " + manifestUrl);
		retVal = downloadInMemory(manifestUrl, mBuffer);

		if (retVal) {
			manifest = mBuffer.toString();
		}
		return retVal;

	}
	
	/**
	 * True only if something exists at the path; a null path or any exception gives false.
	 */
	private boolean doesPathExist(String filePath)
	{
		boolean retVal = false;

		if(filePath == null)
		{
			log("Improper inputs");
			retVal = false;
			return retVal;
		}
		
		try
		{
			File dir = new File(filePath);

			if (!dir.exists())
			{
				log( "'" + filePath + "' does not exist");
				retVal = false;
			}
			else
			{
				retVal = true;
			}
		}
		
		catch (Exception ex)
		{
			ex.printStackTrace();
			retVal = false;
		}
		
		return retVal;
	}

	private boolean doesFileExist(String dir, String fileName)
	{
		boolean retVal = false;

		if(dir == null || fileName == null)
		{
			log( "Improper inputs");
			retVal = false;
			return retVal;
		}

		return doesPathExist(dir + fileSep + fileName);
		
	}
	
	/**
	 * Each byte becomes two lowercase hex digits, masked to 0..255 first so negative bytes work:
	 * 0x0A gives "0a" and (byte)-1 gives "ff".
	 */
	private static String bytes_to_hex( byte[] buffer ) {
		StringBuffer hex = new StringBuffer(buffer.length*2);
	     
		for (int i=0;i<buffer.length;i++) {
			if ( (buffer[i]&0x00FF) < 0x0010 )
				hex.append("0"); // pad with leading 0 if <16 (ie, length of two not satisfied by Long.toString() method)
			hex.append( Long.toString(buffer[i]&0x00FF,16) );
		}
		return hex.toString();
	}
	
	/**
	 * Hashes dir/fileName with MD5 and returns true if that hex digest appears anywhere in the
	 * manifest text, whatever file name or line it sits beside. A null argument, no manifest, a
	 * missing file or any exception gives false.
	 */
	private boolean verifyFileAgainstManifest(String dir, String fileName)
	{
		boolean retVal = false;
		File f;
		FileInputStream fis = null;
		byte[] buf = new byte[4096];
		int len;
		MessageDigest md;
		String md5Computed = "";
		byte[] fileData;
		ByteArrayOutputStream barray;

		if(dir == null || fileName == null)
		{
			retVal = false;
			return retVal;
		}

		if(manifest == null)
		{
			retVal = false;
			return retVal;
		}
		
		barray = new ByteArrayOutputStream();
		
		try
		{
			f = new File(dir +fileSep + fileName);
			if(f.exists())
			{
				fis = new FileInputStream(f);
			}
			else
			{
				log("" + fileName + " does not exist");
				retVal = false;
				return retVal;
			}
			
			if(fis == null)
			{
				log("Could not open stream");
				retVal = false;
				return retVal;
			}
			
			// Reads at most 1024 bytes per call into the 4096-byte buffer and collects the whole
			// file in memory before hashing.
			while((len = fis.read(buf,0,1024)) >= 0)
			{
				barray.write(buf,0, len);
			}
			fis.close();
			
			md = MessageDigest.getInstance("MD5");
			if(md == null)
			{
				log("Cannot create Message Digest");
				retVal = false;
				return retVal;
			}
			
			fileData = barray.toByteArray();
			md5Computed = bytes_to_hex(md.digest(fileData));
			
			// Matching is a plain substring search on the lowercase hex produced by bytes_to_hex,
			// so the manifest must hold digests in lowercase.
			if(manifest.indexOf(md5Computed) < 0)
			{
				log("No match in manifest for " + fileName);
				retVal = false;
			}
			else
			{
				log("Found match in manifest for "+ fileName);
				retVal = true;
			}
			
			barray.close();
			
		}
		catch(Exception ex)
		{
			retVal = false;
			ex.printStackTrace();
			try {
				if (fis != null)
					fis.close();
			} catch (IOException e) {
			}
		}
		
		return retVal;
	}


	/////////////////////////////////////////////////////////
	// HostScan dependent native libs section
	public static boolean OsIsWindows = (System.getProperty("os.name").toLowerCase()
			.indexOf("windows") != -1);
	
	/**
	 * These flags come from the os.name and os.arch system properties once, when the class loads;
	 * several can be false at once, and then start2 reports an unknown platform.
	 */
	public static boolean OsIsLinux = System.getProperty("os.name").toLowerCase()
			.indexOf("linux") != -1;
	
	public static boolean OsIsLinuxI386 = OsIsLinux && System.getProperty("os.arch")
			.toLowerCase().indexOf("i386") != -1;
	
	public static boolean OsIsLinuxX64 =OsIsLinux && System.getProperty("os.arch")
			.toLowerCase().indexOf("amd64") != -1;
	
	public static boolean OsIsPpcMac = System.getProperty("os.name").toLowerCase()
			.indexOf("mac") != -1 && System.getProperty("os.arch").toLowerCase()
			.indexOf("ppc") != -1;
	
	/**
	 * Intel macOS is accepted for either an x86_64 or an i386 architecture string.
	 */
	public static boolean OsIsIntelMac = System.getProperty("os.name").toLowerCase()
			.indexOf("mac") != -1 && (System.getProperty("os.arch").toLowerCase()
			.indexOf("x86_64") != -1  || System.getProperty("os.arch").
			toLowerCase().indexOf("i386") != -1);

	public static String MacOsVersion = System.getProperty("os.version").toLowerCase();
	/**
	 * Only on Intel macOS is os.version split; for example "10.9.5" gives ["10","9","5"] and a
	 * sub-version of "9".
	 */
	public static String[] splitSubVersions = OsIsIntelMac?MacOsVersion.split("\\."):null;
	public static String MacOsSubVersion = OsIsIntelMac?splitSubVersions[1]:"";
	
	/*10.9 is Mavericks; macOS 11 and later are above it*/
	public static boolean OsIsMacMavericksAndAbove = OsIsIntelMac?(Integer.parseInt(splitSubVersions[0])>10 || Integer.parseInt(MacOsSubVersion)>8):false;
	
	public static String acLibPath = "/opt/cisco/anyconnect/lib";
	public static String hsLibPath = "/.cisco/hostscan/lib";
	public static String hsBinPath = "/.cisco/hostscan/bin";
	
	public static String libcurl_filename_linux = "libaccurl.so.4.3.0";
	public static String libssl_filename_linux = "libacciscossl.so";
	public static String libcrypto_filename_linux = "libacciscocrypto.so";
	
	public static String libcurl_filename_mac = "libaccurl.4.dylib";
	public static String libssl_filename_mac = "libacciscossl.dylib";
	public static String libcrypto_filename_mac = "libacciscocrypto.dylib";
	
	/**
	 * 50 * 1024 * 1024 = 52,428,800 bytes, the cap on decompressed output in unzip_stream.
	 */
	public static int MAX_ZIP_SIZE = 50*1024*1024;
    private File tempFolder;
    /**
     * Used to join every local path built in this class.
     */
    private String fileSep = System.getProperty("file.separator");

    
    
    /**
     * On Windows returns the temp directory with a trailing separator. Elsewhere it returns the
     * absolute path of user.home plus hsBinPath, or null if building it threw.
     */
    private String get_hs_bin_path()
    {
    	String retVal = null;
    	String homeDir;
    	String hs_bin_dir = null;
    	
    	try
    	{
	    	if(!OsIsWindows)
	    	{
	    		homeDir = System.getProperty("user.home");
	    		hs_bin_dir = homeDir + hsBinPath;
	    		hs_bin_dir = new File(hs_bin_dir).getAbsolutePath();
	    	}
	    	else
	    	{
	    		retVal = System.getProperty("java.io.tmpdir");
	    		if(!retVal.endsWith(fileSep))
	    			retVal = retVal.concat(fileSep);
	    	}
    	}
    	catch(Exception ex)
    	{
    		retVal = null;
    		hs_bin_dir = null;
    		ex.printStackTrace();
    	}
    	
    	if(!OsIsWindows)
    	{
    		retVal = hs_bin_dir;
    	}
    	
    	return retVal;
    }
    
    /**
     * Returns null on Windows, otherwise the absolute form of the fixed acLibPath.
     */
    private String get_ac_libs_path()
    {
    	String retVal = null;
    	String ac_libs_dir = null;
    	
    	if(OsIsWindows)
    	{
    		return retVal;
    	}
    	
    	try
    	{
    		ac_libs_dir = acLibPath;
    		ac_libs_dir = new File(ac_libs_dir).getAbsolutePath();
    	}
    	catch(Exception ex)
    	{
    		retVal = null;
    		ac_libs_dir = null;
    		ex.printStackTrace();
    	}

    	retVal = ac_libs_dir;
    	
    	return retVal;
    }
	
	// When downloading hs libs, we place them in {USER_HOME_DIR}/.cisco/hostscan/lib
    private String get_hs_libs_path()
    {
    	String retVal = null;
		String hs_libs_dir = null;
		String homeDir;
		
		if(OsIsWindows)
    	{
			return retVal;
    	}
	
		try
		{
			homeDir = System.getProperty("user.home");
			hs_libs_dir = homeDir + hsLibPath;
			hs_libs_dir = new File(hs_libs_dir).getAbsolutePath();
		}
		catch(Exception ex)
		{
			retVal = null;
			hs_libs_dir = null;
			ex.printStackTrace();
		}
		
		retVal = hs_libs_dir;
		
		return retVal;
    }
    
    /**
     * True only on Linux or newer Intel macOS, and only when all three platform-specific library
     * files exist in libs_path; a null path gives false.
     */
    private boolean are_transport_libs_present(String libs_path)
    {
    	boolean retVal = false;
    	String libcurl_filename = "";
    	String libssl_filename = "";
    	String libcrypto_filename = "";
    	
    	if(!OsIsLinuxX64 && !OsIsLinuxI386 && !OsIsMacMavericksAndAbove) {
    		return retVal;
    	}
    	
    	if(libs_path == null)
    	{
    		retVal = false;
    		return retVal;
    	}
    	
    	if(libs_path != null)
    	{
    		if(OsIsLinuxX64 || OsIsLinuxI386)
    		{
    			libcurl_filename = libcurl_filename_linux;
    			libssl_filename = libssl_filename_linux;
    			libcrypto_filename = libcrypto_filename_linux;	
    		}
    		else if(OsIsMacMavericksAndAbove)
    		{
    			libcurl_filename = libcurl_filename_mac;
    			libssl_filename = libssl_filename_mac;
    			libcrypto_filename = libcrypto_filename_mac;	
    		}
    		
    		if(doesFileExist(libs_path, libcurl_filename) 
    				&& doesFileExist(libs_path,libssl_filename) 
    				&& doesFileExist(libs_path, libcrypto_filename))
    		{
    			retVal = true;
    			return retVal;
    		}
    	}
    	
    	return retVal;
    }
    
    /**
     * The fixed library directory is checked first, then the per-user one; null means neither
     * holds all three files. The local variables shadow the static path fields of the same names.
     */
    private String get_available_transport_libs_path()
    {
    	String retVal = null; // path of libs available on the system
    	String acLibPath = null;
    	String hsLibPath = null;   	
    	
    	if(!OsIsLinuxX64 && !OsIsLinuxI386 && !OsIsMacMavericksAndAbove)
    	{
    		retVal = null;
    		return retVal;
    	}
    	
    	acLibPath = get_ac_libs_path();
    	if(are_transport_libs_present(acLibPath))
    	{
    		retVal =  acLibPath;
    		return retVal;
    	}
    	
    	hsLibPath = get_hs_libs_path();
    	if(are_transport_libs_present(hsLibPath))
    	{
    		retVal = hsLibPath;
    		return retVal;
    	}
		
		return retVal;	
    	
    }
    
    /**
     * Returns true without downloading when the platform needs no transport libraries or the fixed
     * library directory already holds all three. Otherwise it downloads into the per-user
     * directory, stopping at the first library that fails.
     */
    private boolean download_transport_libs(String crootUrl, Examiner exam)
    {
    	boolean retVal = false;
    	String chrootUrl = crootUrl;
    	String libcurl_filename = "";
    	String libssl_filename = "";
    	String libcrypto_filename = "";
    
    	String available_transport_libs_path = null;
    	
    	if(!OsIsLinuxX64 && !OsIsLinuxI386 && !OsIsMacMavericksAndAbove)
    	{
    		retVal = true;
    		log("Not Linux or Mac OS X 10.9. Not downloading transport libs");
    		return retVal;
    	}

    	available_transport_libs_path = get_available_transport_libs_path();
    	// Compares against the static acLibPath field, which get_ac_libs_path turns into an
    	// absolute path; on Unix that absolute path is the same string.
    	if(null != available_transport_libs_path && available_transport_libs_path.equals(acLibPath)) {
    		retVal = true;
    		return retVal;  // Point to AnyConnect lib path.
    	}
    	
    	if(null == available_transport_libs_path)
    	{
    		log("creating HS lib directory");
    		available_transport_libs_path = create_hs_libs_dir();
    		if(available_transport_libs_path == null)
    		{
    			retVal = false;
    			log("Could not create HS lib path");
    			return retVal;
    		}
    	}
    	
    	// A missing manifest only makes every library download again, because download_and_unzip
    	// then cannot skip files already present.
    	downloadManifest(chrootUrl); //Not checking return as we want the transport libs to be configured.
    	
    	if(OsIsLinuxI386)
    	{
    		// The platform subdirectory is appended here, so download_and_unzip receives
    		// base/linux_i386 and similar, and the .gz name is added after it.
    		chrootUrl = chrootUrl + "/linux_i386";
    	}
    	else if(OsIsLinuxX64)
    	{
    		chrootUrl = chrootUrl + "/linux_x64";
    	}
    	else if(OsIsMacMavericksAndAbove)
    	{
    		chrootUrl = chrootUrl + "/darwin_i386";
    	}

		libcurl_filename = "";
		libssl_filename = "";
		libcrypto_filename = "";
    	
    	if(OsIsLinuxX64 || OsIsLinuxI386)
		{
			libcurl_filename = libcurl_filename_linux;
			libssl_filename = libssl_filename_linux;
			libcrypto_filename = libcrypto_filename_linux;	
		}
		else if(OsIsMacMavericksAndAbove)
		{
			libcurl_filename = libcurl_filename_mac;
			libssl_filename = libssl_filename_mac;
			libcrypto_filename = libcrypto_filename_mac;	
		}
    	
    	// The three libraries are fetched in this order, and a failure stops the remaining
    	// downloads.
    	if(!download_and_unzip(chrootUrl, available_transport_libs_path, libcurl_filename, exam))
    	{
    		log("Download and unzip failed for curl");
    		retVal = false;
    		return retVal;
    	}
    	if(!download_and_unzip(chrootUrl, available_transport_libs_path, libssl_filename, exam))
    	{
    		log("Download and unzip failed for ssl");
    		retVal = false;
    		return retVal;
    	}
    	if(!download_and_unzip(chrootUrl, available_transport_libs_path, libcrypto_filename, exam))
    	{
    		log("Download and unzip failed for crypto");
    		retVal = false;
    		return retVal;
    	}
    	
    	retVal = true;
    	
    	return retVal;
    }
    // HostScan dependent native libs section ends
	/////////////////////////////////////////////////////////
    
    private String get_cstub_name()
    {
    	String stub_name;
    	
    	if(OsIsWindows)
		{
			stub_name = "cstub.exe";
		}
		else
		{
			stub_name = "cstub";
		}
    	
    	return stub_name;	
    }

	/**
	 * Sets a short-lived cookie on the hosting page's document through the JavaScript bridge;
	 * every exception is logged and swallowed, so start2 continues either way.
	 */
	public void SetCookie() {
		try {
			// Get JSObject for page's document object
			JSObject jso = (JSObject) JSObject.getWindow(this).getMember(
					"document");
			String cookieValue = "61560";
			String cookieName = "hsJavaApplet";
			try {
				// Expires column
				DateFormat fmt = new SimpleDateFormat("EEE, dd-MMM-yyyy HH:mm:ss z");
				Date expiryDate = new Date();
				// Default cookie expiry time is 5 minutes. 
				long timeInMillisecs = 300000; 
				expiryDate = new Date(expiryDate.getTime()+timeInMillisecs);
				String ExpiryTime = fmt.format(expiryDate);
				// Do not verify whether cookie gets set successfully
				jso.setMember("cookie", cookieName + "=" + cookieValue
						+ "; path=/; expires=" + ExpiryTime);
			} catch (Exception e) {
				log("Exception occured: " + e.getMessage());
				e.printStackTrace();
			}
		} catch (Exception e) {
			log("Exception occured: " + e.getMessage());
			e.printStackTrace();
		}
	}

	private Thread t;

	/**
	 * The work runs on a separate thread so the applet's start returns at once, while page script
	 * polls status and errorcode.
	 */
	public void start() {
		t = new Thread(new Runnable() {
			public void run() {
				start2();
			}
		});
		t.start();
	}

	/**
	 * Runs the whole sequence and always ends in one of three ways: STATUS_STUB_SUCCESS,
	 * STATUS_STUB_FAILURE with an error code, or an early return after setting failure.
	 */
	public void start2() {
		setStatus(STATUS_STARTED);
		int stub_exit_code = STATUS_STUB_FAILURE;

		SetCookie();

		url = getParameter("url");
		ticket = getParameter("ticket");
		stub = getParameter("stub");
		group = getParameter("group");
		certhash = getParameter("certhash");
		version = getParameter("version");

		try {
			boolean download_flag = true;
			
			// Example: a url parameter of a/b/c/d gives scanDirUrl a/b/c and chrootUrl
			// a/b/hostscan, the base for every manifest, stub and library download.
			String scanDirUrl = url.substring(0, url.lastIndexOf("/"));
			String chrootUrl = scanDirUrl.substring(0, scanDirUrl.lastIndexOf("/")) + "/hostscan";
			String hsBinDir = get_hs_bin_path();
			String stubfilename = get_cstub_name(); 
			// On Windows this value is replaced by the Examiner's cached install path before use.
			String csdPath = hsBinDir + fileSep + stubfilename;
			
			Examiner exam = getExaminer();

			if (exam == null) {
				setStatus(STATUS_STUB_FAILURE);
				setErrorCode(STUB_ERROR_DLL_LOAD_FAILED);
				return;
			}

			// 1. Check for existence of cstub
			try {
				// Elsewhere the stub is reused only when the manifest downloads and the stub
				// file's MD5 appears in it; on Windows the Examiner compares the cached stub
				// against the version parameter, and an empty version always forces a download.
				if(!OsIsWindows)
				{
					if (downloadManifest(chrootUrl)
							&& verifyFileAgainstManifest(hsBinDir, stubfilename))   
					{
						download_flag = false;
					} 
				}
				else
				{
					csdPath = exam.getCachedInstPath();
					log("Retrieved CSD stub path: " + csdPath);
					if (!version.equals("") && exam.instUpToDate(csdPath, version)) {
						log("Cached CSD stub version: " + version
								+ " matches version on headend");
						log("Skipping CSD stub download");
						download_flag = false;
					} else {
						log("CSD stub will be downloaded");
					}
				}
			} catch (Exception ex) {
				// Any exception here leaves download_flag true, so the stub is simply downloaded.
				log("Non-fatal exception when trying to check for a cached version. continuing...");
			}
			// 2.	Download stub
			if (download_flag) {
				boolean downloadResult = false;

				if(OsIsWindows)
				{
					downloadResult = downloadFile(chrootUrl + "/windows_i386/cstub.exe", csdPath);

					if (exam == null) {
						log("Error instantiating examiner");
						setStatus(STATUS_STUB_FAILURE);
						setErrorCode(STUB_ERROR_DLL_LOAD_FAILED);
						return;
					}
					if (!exam.verifyFile(csdPath)) {
						log("untrusted download");
						setStatus(STATUS_STUB_FAILURE);
						setErrorCode(STUB_ERROR_VERIFICATION_FAILED);
						return;
					} else {
						// Cache a copy of the stub
						try {
							String instPath = exam.getCachedInstPath();

							if (!instPath.equals(csdPath)) {
								File cacheFile = new File(instPath); 
								String parentDir = cacheFile.getParent();
								if (parentDir != null) {
									File instPathDirFile = new File(parentDir); 
									instPathDirFile.mkdirs();
								}
								FileInputStream input = new FileInputStream(
										csdPath); 
								createFileFromStream(input,
										cacheFile);
							}
						} catch (Exception ex) {
							log("Non-fatal exception when trying to store a cached copy. continuing...");
						}

					}

				}
				else if(OsIsLinuxI386)
				{
					downloadResult = downloadFile(chrootUrl + "/linux_i386/cstub", csdPath);
				}
				else if(OsIsLinuxX64)
				{
					downloadResult = downloadFile(chrootUrl + "/linux_x64/cstub", csdPath);
				}
				else if(OsIsPpcMac)
				{
					downloadResult = downloadFile(chrootUrl + "/darwin_ppc/cstub", csdPath);
				}
				else if(OsIsIntelMac)
				{
					downloadResult = downloadFile(chrootUrl + "/darwin_i386/cstub", csdPath);
				}
				else
				{
					log("Unknown platform. Cannot download stub launcher.");
					setStatus(STATUS_STUB_FAILURE);
					setErrorCode(STUB_UNKNOWN_PLATFORM);
					return;
				}
	
				// This failure sets no error code, so errorcode keeps its previous value.
				if (!downloadResult) 
				{
					log("Failed to download cstub");
					setStatus(STATUS_STUB_FAILURE);
					return;
				}
			}
			// Verification runs again for every platform, including a reused cached stub, before
			// anything is executed.
			if (!exam.verifyFile(csdPath)) {
				log("untrusted download");
				setStatus(STATUS_STUB_FAILURE);
				setErrorCode(STUB_ERROR_VERIFICATION_FAILED);
				return;
			}
			
			/////////////////////////////////////////////////////////
			// HostScan will now download Curl Ssl and Crypto Libs.
			// These will be downloaded only on Linux and Mac OS X 10.9 and above.
			if(OsIsLinuxI386 || OsIsLinuxX64 || OsIsMacMavericksAndAbove)
			{
				if(!download_transport_libs(chrootUrl, exam))
				{
					log("Failed to download transport libs");
				}
			}
			/////////////////////////////////////////////////////////
			
			Runtime appl = Runtime.getRuntime();
			Process cstub = null;

			Vector<String> arguments = new Vector<String>();
			//Change executable permissions of cstub incase the download
			//eliminated these
			if(!OsIsWindows)
			{
				try{
					// waitFor returns chmod's exit status, and any non-zero value stops the launch
					// with a permission error.
					int osret = appl.exec(new String[] { "/bin/chmod", "u+x", csdPath }).waitFor();
					if(osret != 0)
					{
						log("chmod returned: "+osret);
						setStatus(STATUS_STUB_FAILURE);
						setErrorCode(STUB_CHANGE_PERMISSION_FAILED);
						return;
					}				
				}
				catch(Exception e){
					log("Exception while giving executable permissions to stub");
					setStatus(STATUS_STUB_FAILURE);
					setErrorCode(STUB_CHANGE_PERMISSION_FAILED);
					log("Exception occured: " + e.getMessage());
					e.printStackTrace();	
					return;
				}
			}

			arguments.addElement(csdPath);

			// ticket and stub are passed only as a pair, so one without the other sends neither.
			if (ticket.length() > 0 && stub.length() > 0) {
				arguments.addElement("-ticket");
				arguments.addElement(ticket);
				arguments.addElement("-stub");
				arguments.addElement(stub);
			}

			if (certhash.length() > 0) {
				arguments.addElement("-certhash");
				arguments.addElement(certhash);
			}
			if (group.length() > 0) {
				arguments.addElement("-group");
				arguments.addElement(group);
			}
			arguments.addElement("-url");
			arguments.addElement(url);

			if (langsel.length() > 0) {
				// The value is joined to the flag with no space, so a langsel of xx gives the
				// single argument -langselxx.
				arguments.addElement("-langsel" + langsel);
			}

			final String args[] = new String[arguments.size()];
			arguments.copyInto(args);
			
			try {
				// waitFor blocks this worker thread until the stub exits, with status kept at
				// in-progress meanwhile.
				cstub = appl.exec(args, null);
				log("Spawned CSD stub.");
				setStatus(STATUS_STUB_IN_PROGRESS);
				stub_exit_code = cstub.waitFor();
			} catch (Exception e) {
				// Only on Windows does the native exec path take over; on other platforms the
				// exception is rethrown to the outer handler, which reports an unknown error.
				if (exam != null && OsIsWindows) {
					log("Trying native launching");
					StringBuffer tmp = new StringBuffer("");
					// The arguments after the executable are joined with a leading space each, for
					// example ["stub.exe","-url","u"] gives " -url u".
					for (int i = 1; i < args.length; i++) // Add command line
															// args
					{
						tmp.append(" ");
						tmp.append(args[i]);
					}

					if (exam.exec(args[0], tmp.toString())) {
						try {
							setStatus(STATUS_STUB_IN_PROGRESS);

							// Wait 30s before reporting success
							Thread.sleep(30000);
							log("Launch successful");
							setStatus(STATUS_STUB_SUCCESS);
							return;
						} catch (InterruptedException ex) {
						}
					}

					log("Native Launch failed");
					// Native launch failed
					setStatus(STATUS_STUB_FAILURE);
					setErrorCode(STUB_NATIVE_LAUNCH_FAILED);
					return;

				} else {
					// Runtime process launch failed and native launching is
					// not available
					throw e;
				}
			}

			if (stub_exit_code == 0) {
				setStatus(STATUS_STUB_SUCCESS);
			} else {
				setStatus(STATUS_STUB_FAILURE);
				if (stub_exit_code == STUB_EXIT_CODE_MAX) {
					setErrorCode(STUB_ERROR_UNKNOWN);
				} else {
					if(OsIsWindows)
					{
						setErrorCode(stub_exit_code); //Don't truncate Windows exit code
					}
					else
					{
						// The exit code is cut to a signed byte, for example 212 (0xD4) becomes
						// -44 and 1 stays 1, so values from 128 to 255 arrive as negative error
						// codes.
						setErrorCode((byte)stub_exit_code);
					}
				}
			}
		} catch (Exception e) {

			log("Exception occured: " + e.getMessage());
			e.printStackTrace();
			setStatus(STATUS_STUB_FAILURE);
			setErrorCode(STUB_ERROR_UNKNOWN);
		}
	}
}
