package GalveLio;

import java.io.File;

public class CodeSignTlv {

	// These define the various legacy Type-Length values for the types of files
	// in AnyConnect
	private static final short TYPE_INVALID = 0;
	private static final short TYPE_COOKIE = 1;
	private static final short TYPE_CERTIFICATE = 2;
	private static final short TYPE_IM_CERTIFICATE = 3;
	private static final short TYPE_DATE = 4;
	private static final short TYPE_SIGNATURE = 5;

	// Signatures start at 100 since the values above are used for legacy, non
	// file specific structure.
	private static final short TYPE_SIGNATURE_VPNDOWNLOADER_BIN = 100;
	private static final short TYPE_SIGNATURE_VPNDOWNLOADER_SH = 101;
	private static final short TYPE_VPNAGENT = 102;
	private static final short TYPE_SIGNATURE_VPN = 103;
	private static final short TYPE_SIGNATURE_VPNUI = 104;
	private static final short TYPE_SIGNATURE_VPNDOWNLOADER_BIN_NOGUI = 105;
	private static final short TYPE_SIGNATURE_UNINSTALL = 106;
	private static final short TYPE_SIGNATURE_IPSEC_LIB = 107;
	private static final short TYPE_SIGNATURE_VPNSETUP = 108;
	private static final short TYPE_SIGNATURE_DARTSETUP = 109;
	private static final short TYPE_SIGNATURE_POSTURESETUP = 110;
	private static final short TYPE_SIGNATURE_INSTALLDMG = 111;
	private static final short TYPE_SIGNATURE_NATIVE_ARCHIVE = 112;

	// COOKIE is the string found in AnyConnect binaries that identifies the
	// binary as a code-signed AnyConnect binary.
	private static final String COOKIE = "S!cV!j!dqeayIVDMPT!A!kfkjvddSBJJJ!V!eznRGBF";

	// The following strings are used to determine the type of file based on the
	// file name.
	private static final String STR_VPNDOWNLOADER_SH = "vpndownloader.sh";
	private static final String STR_VPNDOWNLOADER_BIN = "vpndownloader";
	private static final String STR_NATIVE_ARCHIVE = "anyconnect_native_component.zip";
	private static final String STR_SIGNATURE_VPN = "vpn";
	private static final String STR_SIGNATURE_VPNUI1 = "vpnui";
	private static final String STR_SIGNATURE_VPNUI2 = "Cisco AnyConnect VPN Client";
	private static final String STR_SIGNATURE_UNINSTALL = "Uninstall AnyConnect";
	private static final String STR_SIGNATURE_IPSEC_LIB = "libvpnipsec.so";
	private static final String STR_SIGNATURE_VPNSETUP = "vpnsetup.sh";
	private static final String STR_SIGNATURE_DARTSETUP = "dartsetup.sh";
	private static final String STR_SIGNATURE_POSTURESETUP = "posturesetup.sh";
	private static final String STR_SIGNATURE_INSTALLDMG = "install-dmg.sh";
	private static final String STR_SIGNATURE_NATIVE_ARCHIVE = "anyconnect_native_component.zip";

	private TLV m_Tlv;

	public CodeSignTlv(LogInterface logger) {
		m_Tlv = new TLV();
		m_Tlv.setLogger(logger);
	}

	public byte[] GetCodeSignTlv() {
		return m_Tlv.GetTlv();
	}

	public void SetCodeSignTlv(byte[] bBuffer) {
		m_Tlv.SetTlv(bBuffer);
	}

	public void SetCodeSignTlv(byte[] bBuffer, long lOffset) {
		m_Tlv.SetTlv(bBuffer, lOffset);
	}

	/**
	 * Verifies if the tlv is a valid anyconnect legacy signature
	 * 
	 * @return <code>true</code> if the signature is valid.
	 */
	public boolean IsValid() {
		byte[] cookieBytes = m_Tlv.GetInfoByType(TYPE_COOKIE);
		if (null == cookieBytes) {
			return false;
		}

		String cookieString = new String(cookieBytes);
		if (0 != cookieString.compareTo(COOKIE)) {
			return false;
		}

		return true;
	}

	public byte[] GetCert() {
		return m_Tlv.GetInfoByType(TYPE_CERTIFICATE);
	}

	public void SetCert(byte[] certBytes) throws IllegalArgumentException {
		if (null == certBytes) {
			throw new IllegalArgumentException(
					"CodeSignTlv.SetCert - certBytes must not be null");
		}
		TLV.NonBasicTLV nonbasicTlv = new TLV.NonBasicTLV();
		nonbasicTlv.mType = TYPE_CERTIFICATE;
		nonbasicTlv.mValueBytes = certBytes;
		m_Tlv.AddAttribute(nonbasicTlv);
	}

	public byte[] GetImCert() {
		return m_Tlv.GetInfoByType(TYPE_IM_CERTIFICATE);
	}

	public void AddImCert(byte[] certBytes) throws IllegalArgumentException {
		if (null == certBytes) {
			throw new IllegalArgumentException(
					"CodeSignTlv.AddImCert - certBytes must not be null");
		}
		TLV.NonBasicTLV nonbasicTlv = new TLV.NonBasicTLV();
		nonbasicTlv.mType = TYPE_IM_CERTIFICATE;
		nonbasicTlv.mValueBytes = certBytes;
		m_Tlv.AddAttribute(nonbasicTlv);
	}

	public byte[] GetSignature(String strFile) {
		m_Tlv.log("Getting signature in file " + strFile);
		// Check for signatureTlv, then fall back to the legacy per-file type.
		byte[] bSignature = GetSignature();
		if (bSignature == null) {
			short sType = GetTlvFileTypeFromFile(strFile);
			m_Tlv.log("File type is " + sType);
			bSignature = m_Tlv.GetInfoByType(sType);
			if (bSignature == null) {
				m_Tlv.log("Legacy signature not found!");
			}
		}
		return bSignature;
	}

	public byte[] GetSignature() {
		byte[] signature = null;
		signature = m_Tlv.GetInfoByType(TYPE_SIGNATURE);
		if (signature == null) {
			m_Tlv.log("Signature not found");
		}
		return signature;
	}

	public byte[] GetSignatureForFileType(short type) {
		byte[] signatureFiles = null;
		if (type == TYPE_INVALID) {
			return null;
		}
		signatureFiles = m_Tlv.GetInfoByType(type);
		return signatureFiles;
	}

	public void SetSignature(String filePath, byte[] signatureBytes)
			throws IllegalArgumentException, CodeSignException {
		if (null == filePath) {
			throw new IllegalArgumentException("filePath must not be null");
		}

		if (null == signatureBytes) {
			throw new IllegalArgumentException(
					"Signature buffer must not be null");
		}

		// Always add legacy signature TLV regardless of file type.
		TLV.NonBasicTLV nonbasicTlv = new TLV.NonBasicTLV();
		nonbasicTlv.mType = TYPE_SIGNATURE;
		nonbasicTlv.mValueBytes = signatureBytes;
		m_Tlv.AddAttribute(nonbasicTlv);

		// If this signing operation is for a known file type also add a
		// signature for this file type.
		short tlvType = GetTlvFileTypeFromFile(filePath);
		if (TYPE_INVALID != tlvType) {
			nonbasicTlv.mType = tlvType;
			m_Tlv.AddAttribute(nonbasicTlv);
		}
	}

	public void AddCookie() {
		TLV.NonBasicTLV nonbasicTlv = new TLV.NonBasicTLV();
		nonbasicTlv.mType = TYPE_COOKIE;
		nonbasicTlv.mValueBytes = COOKIE.getBytes();
		m_Tlv.AddAttribute(nonbasicTlv);
	}

	public short GetTlvFileTypeFromFile(String path)
			throws IllegalArgumentException {
		// Check parameter
		if (null == path) {
			throw new IllegalArgumentException(
					"File parameter can not be null");
		}

		// Get the file name
		String fileName = path;
		short tlvType = TYPE_INVALID;

		if (fileName.lastIndexOf(File.separatorChar) >= 0) {
			fileName = fileName.substring(fileName
					.lastIndexOf(File.separatorChar) + 1);
		}

		m_Tlv.log("Finding legacy signature for file " + fileName);

		// Compare to all known file names and return the type
		if (0 == fileName.compareTo(STR_VPNDOWNLOADER_SH)) {
			tlvType = TYPE_SIGNATURE_VPNDOWNLOADER_SH;
		} else if (0 == fileName.compareTo(STR_VPNDOWNLOADER_BIN)) {
			tlvType = TYPE_SIGNATURE_VPNDOWNLOADER_BIN;
		} else if (0 == fileName.compareTo(STR_NATIVE_ARCHIVE)) {
			tlvType = TYPE_SIGNATURE_NATIVE_ARCHIVE;
		} else if (0 == fileName.compareTo(STR_SIGNATURE_VPN)) {
			// vpn is signed under the native archive type
			tlvType = TYPE_SIGNATURE_NATIVE_ARCHIVE;
		} else if (0 == fileName.compareTo(STR_SIGNATURE_VPNUI1)) {
			tlvType = TYPE_SIGNATURE_VPNUI;
		} else if (0 == fileName.compareTo(STR_SIGNATURE_VPNUI2)) {
			tlvType = TYPE_SIGNATURE_VPNUI;
		} else if (0 == fileName.compareTo(STR_SIGNATURE_UNINSTALL)) {
			tlvType = TYPE_SIGNATURE_UNINSTALL;
		} else if (0 == fileName.compareTo(STR_SIGNATURE_IPSEC_LIB)) {
			tlvType = TYPE_SIGNATURE_IPSEC_LIB;
		} else if (0 == fileName.compareTo(STR_SIGNATURE_VPNSETUP)) {
			tlvType = TYPE_SIGNATURE_VPNSETUP;
		} else if (0 == fileName.compareTo(STR_SIGNATURE_DARTSETUP)) {
			tlvType = TYPE_SIGNATURE_DARTSETUP;
		} else if (0 == fileName.compareTo(STR_SIGNATURE_POSTURESETUP)) {
			// posturesetup is signed under the native archive type
			tlvType = TYPE_SIGNATURE_NATIVE_ARCHIVE;
		} else if (0 == fileName.compareTo(STR_SIGNATURE_INSTALLDMG)) {
			tlvType = TYPE_SIGNATURE_INSTALLDMG;
		} else if (0 == fileName.compareTo(STR_SIGNATURE_NATIVE_ARCHIVE)) {
			tlvType = TYPE_SIGNATURE_NATIVE_ARCHIVE;
		} else {
			m_Tlv.log("GetTlvFileTypeFromFile could not find legacy file type");
			tlvType = TYPE_INVALID;
		}

		return tlvType;
	}

}
