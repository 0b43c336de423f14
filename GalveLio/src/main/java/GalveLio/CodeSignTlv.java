/*
 * Builds and reads code-signing data held in one TLV container: a fixed cookie string that marks
 * the data as valid, a leaf certificate, intermediate certificates and signatures, each stored
 * under a numeric type code. A writer calls SetCert, AddImCert, SetSignature and AddCookie, then
 * takes the bytes from GetCodeSignTlv. A reader passes bytes to SetCodeSignTlv, checks IsValid,
 * then fetches certificates and signatures. Each signature is stored under the generic type 5 and
 * also under a legacy per-file type, which GetTlvFileTypeFromFile picks from the bare file name.
 */
package GalveLio;

import java.io.File;

/**
 * This class provide utilities to manipulate code sign TLVs.
 * Code sign uses TLV as a container for certificates and signature.
 */
public class CodeSignTlv
{

    //
    // Code sign TLV type
    //
    private static final short TYPE_INVALID = 0;
    /**
     * Codes 1 to 5 tag the general entries; TYPE_INVALID (0) is what GetTlvFileTypeFromFile
     * returns when no file name matches.
     */
    private static final short TYPE_COOKIE = 1;
    private static final short TYPE_CERTIFICATE = 2;
    private static final short TYPE_IM_CERTIFICATE = 3;
    private static final short TYPE_DATE = 4;
    private static final short TYPE_SIGNATURE = 5;

    /**
     * Codes from 100 up are the legacy per-file signature types; the mapping from names is
     * many-to-one, so several names share code 112.
     */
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

    //
    // TLV constat
    //
    private static final String COOKIE = "S!cV!j!dqeayIVDMPT!A!kfkjvddSBJJJ!V!eznRGBF";

    //
    // File type that we are supported by code sign
    //
    private static final String STR_VPNDOWNLOADER_SH = "vpndownloader.sh";
    /**
     * Matched exactly and case-sensitively against the last path component only.
     */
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

    /**
     * Holds every entry this object reads or writes; all getters and setters go through this one
     * instance.
     */
    private TLV m_Tlv = new TLV();

    public CodeSignTlv( LogInterface logger )
    {
        // The TLV keeps this logger, and the m_Tlv.log calls below write through it.
        m_Tlv.setLogger( logger );
    }

    /*
     * Return the whole TLV data
     */
    public byte[] GetCodeSignTlv()
    {
        return m_Tlv.GetTlv();
    }

    /*
     * Set the content of TLV
     */
    public void SetCodeSignTlv( byte[] tlv )
    {
        // Loads bytes for reading; IsValid should be checked before the getters are relied on.
        m_Tlv.SetTlv( tlv );
    }

    public void SetCodeSignTlv( byte[] tlv, long size )
    {
        m_Tlv.SetTlv( tlv, size );
    }

    /**
     * Return whether the TLV is valid 
     */
    public boolean IsValid()
    {
        // Valid only when a cookie entry exists and its bytes, decoded with the platform default
        // charset, equal COOKIE exactly; AddCookie encodes with the same default charset, so data
        // written and read on one platform compares equal.
        byte[] b = m_Tlv.GetInfoByType(TYPE_COOKIE); 
        if( null == b )
        {
            return false;
        }
        // compareTo gives 0 only for identical strings, so any extra, missing or differently cased
        // character fails.
        if( 0 != (new String(b)).compareTo(COOKIE))
        {
            return false;
        }
        return true;
    }

    /*
     * Return certificate for SSLVPN
     */
    public byte[] GetCert()
    {
        // Null when no type 2 entry exists; SetCert is the only method here that writes that type.
        return m_Tlv.GetInfoByType(TYPE_CERTIFICATE);
    }
    /*
     * Set certificate for SSLVPN
     */

    public void SetCert(byte[] cert) throws IllegalArgumentException
    {
        if( null == cert )
        {
            throw new IllegalArgumentException( "CodeSignTlv.SetCert - certBytes must not be null");
        }

        // Null is rejected before anything is built, so this method never adds a certificate entry
        // without a value.
        TLV.NonBasicTLV tlv = new TLV.NonBasicTLV();
        tlv.mType = TYPE_CERTIFICATE;
        tlv.mValueBytes = cert;
        m_Tlv.AddAttribute(tlv);
    }

    /*
     * Get a intermediate certificate
     */
    public byte[] GetImCert()
    {
        return m_Tlv.GetInfoByType(TYPE_IM_CERTIFICATE);
    }

    /** 
     * Add a intermediate certificate
     */
    public void AddImCert(byte[] cert) throws IllegalArgumentException
    {
        if( null == cert )
        {
            throw new IllegalArgumentException( "CodeSignTlv.AddImCert - certBytes must not be null");
        }
        // Each call adds another type 3 entry; GetImCert looks up by type, so which of several
        // entries it returns is decided by TLV's lookup.
        TLV.NonBasicTLV tlv = new TLV.NonBasicTLV();
        tlv.mType = TYPE_IM_CERTIFICATE;
        tlv.mValueBytes = cert;
        m_Tlv.AddAttribute(tlv);
    }

    /**
     * Get the generic signature, falling back to the legacy signature for the file type
     */
    public byte[] GetSignature(String filePath)
    {

        m_Tlv.log("Getting signature in file " + filePath);

        // The generic type 5 entry is tried first; the file name is consulted only when it is
        // absent.
        byte[] b = GetSignature();
        if (b==null){
            //no generic signature found
            short tlvType = GetTlvFileTypeFromFile(filePath);
            m_Tlv.log("File type is " + tlvType);
            // An unmatched name yields 0, which is passed to the lookup as is.
            b = m_Tlv.GetInfoByType(tlvType); 
            if (b==null){
                m_Tlv.log("Legacy signature not found!");
            }
        }

        return b;
    }

    /**
     * Get a generic signature
     */
    public byte[] GetSignature(){
        byte[] b;
        // Null when absent, after logging; GetSignature(String) relies on that null to start its
        // fallback.
        b = m_Tlv.GetInfoByType(TYPE_SIGNATURE); 
        if (b==null){
            m_Tlv.log("Signature not found");
        }
        return b;
    }
    
    public byte[] GetSignatureForFileType(short tlvType){
        byte[] b;
        // Unlike GetSignature(String), this skips the generic entry and returns null for type 0
        // without any lookup.
        if (tlvType != TYPE_INVALID){
            b = m_Tlv.GetInfoByType(tlvType);
        }
        else {
            b = null;
        }
        return b;
    }

    /*
     * Set signature for filePath
     */
    public void SetSignature(String file, byte[] sig) throws IllegalArgumentException, CodeSignException
    {

        if( null == file )
        {
            throw new IllegalArgumentException("filePath must not be null");
        }

        if( null == sig  )
        {
            throw new IllegalArgumentException("Signature buffer must not be null");
        }

        // Both null checks run before any entry is added, so a rejected call leaves the container
        // unchanged.
        TLV.NonBasicTLV tlv = new TLV.NonBasicTLV();

        // First set the generic signature
        tlv.mType = TYPE_SIGNATURE;
        // Every accepted call adds the generic entry; the file-type entry below is added only when
        // the name maps, e.g. "vpnui" adds type 104 too, while "readme.txt" adds only type 5.
        tlv.mValueBytes = sig;
        m_Tlv.AddAttribute(tlv);

        // now set the legacy signature as well
        short tlvType = GetTlvFileTypeFromFile(file);

        if( TYPE_INVALID != tlvType )
        {
            // The same NonBasicTLV object is passed again with only its type changed, so it
            // carries the same signature bytes.
            tlv.mType = tlvType;
            m_Tlv.AddAttribute(tlv);
        }

    }

    /*
     * Add code sign cookie for the TLV
     */
    public void AddCookie()
    {
        TLV.NonBasicTLV tlv = new TLV.NonBasicTLV();
        tlv.mType = TYPE_COOKIE;
        // Without this entry IsValid returns false on data read back; the bytes use the platform
        // default charset.
        tlv.mValueBytes = COOKIE.getBytes();
        m_Tlv.AddAttribute(tlv);
    }


    /** 
     * Return the file type constant from the given full file path
     */

    public short GetTlvFileTypeFromFile( String file ) throws IllegalArgumentException
    {
        if( null == file )
        {
            throw new IllegalArgumentException("File parameter can not be null");
        }

        int tlvType = TYPE_INVALID;

        String file_name = file;

        // Everything up to and including the last File.separatorChar is dropped, so with '/' as
        // separator "dir/sub/vpn" becomes "vpn"; a name without a separator is used whole.
        if(file_name.lastIndexOf(File.separatorChar) >= 0) 
        {
            file_name = file_name.substring(file_name.lastIndexOf(File.separatorChar)+1);
        }

        m_Tlv.log("Finding legacy signature for file " + file_name);

        // Exact, case-sensitive equality: "VPNUI" or "vpnui.exe" falls through to TYPE_INVALID.
        if( 0 == file_name.compareTo(STR_VPNDOWNLOADER_SH) )
        {
            tlvType = TYPE_SIGNATURE_VPNDOWNLOADER_SH;
        }
        else if( 0 == file_name.compareTo(STR_VPNDOWNLOADER_BIN))
        {
            tlvType = TYPE_SIGNATURE_VPNDOWNLOADER_BIN;
        }
        else if( 0 == file_name.compareTo(STR_NATIVE_ARCHIVE))
        {
            tlvType = TYPE_SIGNATURE_NATIVE_ARCHIVE;
        }
        else if( 0 == file_name.compareTo(STR_SIGNATURE_VPN))
        {
            // Use native archive signature for vpn, too.
            tlvType = TYPE_SIGNATURE_NATIVE_ARCHIVE;
        }
        else if( 0 == file_name.compareTo(STR_SIGNATURE_VPNUI1))
        {
            // Two different names both map to 104.
            tlvType = TYPE_SIGNATURE_VPNUI;
        }
        else if( 0 == file_name.compareTo(STR_SIGNATURE_VPNUI2))
        {
            tlvType = TYPE_SIGNATURE_VPNUI;
        }
        else if( 0 == file_name.compareTo(STR_SIGNATURE_UNINSTALL))
        {
            tlvType = TYPE_SIGNATURE_UNINSTALL;
        }
        else if( 0 == file_name.compareTo(STR_SIGNATURE_IPSEC_LIB))
        {
            tlvType = TYPE_SIGNATURE_IPSEC_LIB;
        }
        else if( 0 == file_name.compareTo(STR_SIGNATURE_VPNSETUP))
        {
            tlvType = TYPE_SIGNATURE_VPNSETUP;
        }
        else if( 0 == file_name.compareTo(STR_SIGNATURE_DARTSETUP))
        {
            tlvType = TYPE_SIGNATURE_DARTSETUP;
        }
        else if( 0 == file_name.compareTo(STR_SIGNATURE_POSTURESETUP))
        {
            // Use native assembly signature for posture setup script
            tlvType = TYPE_SIGNATURE_NATIVE_ARCHIVE;
        }
        else if( 0 == file_name.compareTo(STR_SIGNATURE_INSTALLDMG))
        {
            tlvType = TYPE_SIGNATURE_INSTALLDMG;
        }
        else if( 0 == file_name.compareTo(STR_SIGNATURE_NATIVE_ARCHIVE))
        {
            tlvType = TYPE_SIGNATURE_NATIVE_ARCHIVE;
        }
        else 
        {
            m_Tlv.log("GetTlvFileTypeFromFile could not find legacy file type");
            // Returning 0 lets callers test against TYPE_INVALID; SetSignature then adds only the
            // generic entry.
            tlvType = TYPE_INVALID;
        }

        // tlvType only ever holds one of the short constants above, so the cast loses nothing.
        return (short)tlvType;
    }

}
