package GalveLio;

/**
 * Java side of the native jniverify library (the maker's, not rebuilt here),
 * which VerifyFileSignatureJava.IsValidJNI loads on Windows and Mac.
 */
public class VerifyFileSignatureJNI {

	/**
	 * Returns the native library's verdict. The jniverify library must already be loaded, or the
	 * call throws UnsatisfiedLinkError.
	 */
	public native boolean IsValid(String path, String commonName, long killDate);
}
