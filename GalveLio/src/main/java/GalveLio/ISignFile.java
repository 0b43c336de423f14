/*
 * Opens a file, exposes its binary and CodeSignTlv, and writes the result.
 */
package GalveLio;

public interface ISignFile {

	void Open(String strFile) throws Exception;

	byte[] GetBinary() throws Exception;

	CodeSignTlv GetTlv() throws Exception;

	boolean SetTlv(CodeSignTlv tlv) throws Exception;

	void Write(String strFile) throws Exception;

}
