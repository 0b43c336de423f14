/*
 * Checks a file's signature in a way chosen by platform: native examine when the Intel Mac or
 * Windows flag is set, the Java verifier on Linux, and failure otherwise; the result is logged and
 * returned. The native methods have no Java body, so their library must be loaded before any of
 * them is called.
 */
package GalvoBex;

import GalveLio.VerifyFileSignatureJava;

/** verify signature and get cached instllation paths */
class Examiner 
{
	private static long KILLDATE = 1330491600L;
	private static final String COMMONNAME = "Cisco Systems, Inc.";

	public native boolean examine(String pathname);
	public native String getCachedInstPath();
	public native boolean instUpToDate(String path,String version);
    public native boolean exec(String cmd,String arg);

	public boolean verifyFile( String filepath )
	{
		boolean verified = false;

		if(GalvoBex.OsIsIntelMac || GalvoBex.OsIsWindows)
		{
			verified = examine(filepath);
		}
		else if (GalvoBex.OsIsLinux)
		{
			try 
			{
				VerifyFileSignatureJava vfsj = new VerifyFileSignatureJava();

				// The expected signer name and the KILLDATE value are passed through unchanged;
				// any exception is logged and leaves verified false.
				verified = vfsj.IsValid(filepath,COMMONNAME,KILLDATE);
				
			} catch (Exception e) 
			{
				GalvoBex.log("Exception: " + e.getMessage());
				e.printStackTrace();
			}
		}
 		else
		{
			GalvoBex.log("fail: invalid platform.");
		}

		if(verified)
			GalvoBex.log("file signature verification PASS: " + filepath);
		else
			GalvoBex.log("file signature verification FAIL: " + filepath);

		return verified;
	}
}
