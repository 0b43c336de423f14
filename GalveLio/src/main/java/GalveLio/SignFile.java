/*
 * Loads a signable file, either a shell script that starts with a #!/bin/bash or #!/bin/sh line or
 * an ELF binary, splits it into a binary prefix and the code-sign TLV bytes that follow it, and
 * writes the two back out joined. Open reads the whole file into m_bFileBuf, GetBinary copies the
 * prefix into m_bBinaryBuf, and GetTlv wraps the remaining bytes; these three fields are the state
 * the other methods share, so Open must run first. For scripts, the prefix length and a timestamp
 * are fixed-width hex text found in the first 1000 bytes; for ELF files, the timestamp is read
 * from a named section by the inner ElfFile_Timestamp. SetTimestamp and the unsigned-script step
 * in Open edit only m_bBinaryBuf, which Write emits ahead of the TLV.
 */
package GalveLio;

import java.io.FileNotFoundException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

public class SignFile implements ISignFile {

    private static final String m_strBashHeader_bash = "#!/bin/bash";

    private static final String m_strBashHeader_sh = "#!/bin/sh";

    private static final String m_strBashSizeVariable = "BASH_BASE_SIZE=";

    /**
     * Only its length, 10 characters, is used: it fixes the width of the hex size field that
     * GetBashBinaryLength reads and SetBashBinaryLength writes.
     */
    private static final String m_strBashSizeVariableDefault = "0x00000000";

    private static final String m_strTimestampVariable = "CISCO_AC_TIMESTAMP=";

    /**
     * Only its length, 18 characters, is used: "0x" plus 16 hex digits is the width of the script
     * timestamp field.
     */
    private static final String m_strTimestampVariableDefault = "0x0000000000000000";
    /**
     * Every byte of the opened file; GetBashBinaryLength and the offset lookups read from it, and
     * no method here writes to it.
     */
    private byte[] m_bFileBuf = null;
    /**
     * A separate copy of the file's first bytes, so offsets found in m_bFileBuf also index into
     * it; the size and timestamp edits land here and not in m_bFileBuf.
     */
    private byte[] m_bBinaryBuf = null;
    private CodeSignTlv m_csTlv = null;
    private LogInterface m_logger = null;

    /**
     * Default constructor
     */
    public SignFile() {
    }

    /**
     * The logger may be null, in which case toLog and toDebugLog do nothing.
     */
    public SignFile(LogInterface inLogger) {
        m_logger = inLogger;
    }

    public void toLog(String message) {
        if (m_logger != null) {
            m_logger.log(message);
        }
    }

    public void toDebugLog(String message) {
        if (m_logger != null) {
            m_logger.debuglog(message);
        }
    }

    public void Open(String strPath) throws FileNotFoundException, CodeSignException {
        // Clearing first matters: GetBinary returns m_bBinaryBuf if it is already set and GetTlv
        // returns m_csTlv if set, so without this a second Open would reuse the previous file's
        // data.
        ClearPrivateData();
        try {
            toLog("Reading file " + strPath);
            m_bFileBuf = BinaryFile.Read(strPath);
            m_bBinaryBuf = GetBinary();
            // Equal lengths mean nothing trails the binary, that is, the size field read as zero
            // and GetBashBinaryLength fell back to the whole file.
            if (IsBashFile() && (m_bBinaryBuf.length == m_bFileBuf.length)) {
                // unsigned: BASH_BASE_SIZE takes the binary's length, so that what is signed and written carries it
                SetBashBinaryLength(m_bBinaryBuf.length);
            }
            // For an unsigned file GetTlv throws CodeSignException, so Open ends with that
            // exception while m_bFileBuf and m_bBinaryBuf stay loaded.
            m_csTlv = GetTlv();
        }
        catch (FileNotFoundException e) {
            throw e;
        }
        catch (CodeSignException e) {
            throw e;
        }
    }

    /**
     * Script detection comes before the ELF check; a file that is neither throws, as does a script
     * whose first 1000 bytes lack BASH_BASE_SIZE=.
     */
    public byte[] GetBinary() throws CodeSignException {
        byte[] bBinaryBuf = null;
        if (null != m_bBinaryBuf) {
            bBinaryBuf = m_bBinaryBuf;
        }
        else if (IsBashFile()) {
            bBinaryBuf = GetBashBinary();
            toLog("Got binary from bash file.  Length = " + bBinaryBuf.length);
        }
        else if (new Elf_Ehdr(m_bFileBuf).IsElfFile()) {
            bBinaryBuf = GetElfBinary();
            toLog("Got binary from ELF file.  Length = " + bBinaryBuf.length);
        }
        else {
            throw new CodeSignException("Only support signable bash or binary files");
        }
        return bBinaryBuf;
    }

    /**
     * The TLV is whatever follows the binary prefix: a 5000-byte file with a 4660-byte binary
     * yields a 340-byte TLV copied from offset 4660.
     */
    public CodeSignTlv GetTlv() throws NullPointerException, CodeSignException {
        if ((null != m_bFileBuf) && (null != m_bBinaryBuf)) {
            toLog("Reading CSTLV...");

            // A TLV set by SetTlv or an earlier call wins over re-parsing the file tail.
            CodeSignTlv csTlv = m_csTlv;
            if (null != csTlv) {
                return csTlv;
            }
            if (m_bBinaryBuf.length == m_bFileBuf.length) {
                throw new CodeSignException("File has not been signed, there is no signature structure attached to the file");
            }

            csTlv = new CodeSignTlv(m_logger);
            byte[] bTlvBuf = new byte[m_bFileBuf.length - m_bBinaryBuf.length];
            System.arraycopy(m_bFileBuf, m_bBinaryBuf.length, bTlvBuf, 0, bTlvBuf.length);
            csTlv.SetCodeSignTlv(bTlvBuf);
            toLog("CSTLV length = " + bTlvBuf.length);
            return csTlv;
        }
        // Reached when Open has not loaded both buffers, including after an Open that threw before
        // GetBinary finished.
        throw new NullPointerException("GetTlv - Signable file was not openned");
    }

    /**
     * Creates the holder on first use, otherwise overwrites the bytes of the existing one, which
     * may be the instance returned earlier by GetTlv.
     */
    public boolean SetTlv(byte[] bTlvBuf) throws IllegalArgumentException {
        if (null == bTlvBuf) {
            throw new IllegalArgumentException("byte[] parameter must not be null");
        }
        if (null == m_csTlv) {
            m_csTlv = new CodeSignTlv(m_logger);
        }
        m_csTlv.SetCodeSignTlv(bTlvBuf);
        return true;
    }

    /**
     * Replaces the holder by reference; later changes the caller makes to csTlv are seen by Write.
     */
    public boolean SetTlv(CodeSignTlv csTlv) throws IllegalArgumentException {
        if (null == csTlv) {
            throw new IllegalArgumentException("CodeSignTlv parameter must not be null");
        }
        m_csTlv = csTlv;
        return true;
    }

    /**
     * Needs m_bBinaryBuf from Open and a TLV holder from Open or SetTlv; output is the binary
     * bytes, including any size or timestamp edits, followed directly by the TLV, and nothing is
     * written when the TLV bytes are null.
     */
    public void Write(String strPath) throws Exception {
        byte[] bTlv = m_csTlv.GetCodeSignTlv();
        if (null != bTlv) {
            int iWriteBufSize = bTlv.length + m_bBinaryBuf.length;
            byte[] bWriteBuf = new byte[iWriteBufSize];
            System.arraycopy(m_bBinaryBuf, 0, bWriteBuf, 0, m_bBinaryBuf.length);
            System.arraycopy(bTlv, 0, bWriteBuf, m_bBinaryBuf.length, bTlv.length);
            BinaryFile.Write(strPath, bWriteBuf);
        }
    }

    private void ClearPrivateData() {
        m_bFileBuf = null;
        m_bBinaryBuf = null;
        m_csTlv = null;
    }

    /**
     *
     * @return  true if the file begins with a bash header
     */
    private boolean IsBashFile() throws NullPointerException {
        if (null == m_bFileBuf) {
            throw new NullPointerException("IsBashFile - Sign File must be open before checking type");
        }
        // Only the first 20 bytes are decoded, enough for either shebang; an empty file gives an
        // empty string and so counts as not a script.
        String strStart = new String(m_bFileBuf, 0, Math.min(20, m_bFileBuf.length));
        if (strStart.startsWith(m_strBashHeader_bash) || strStart.startsWith(m_strBashHeader_sh)) {
            return true;
        }
        return false;
    }

    private boolean isElfFile() throws NullPointerException {
        if (null == m_bFileBuf) {
            throw new NullPointerException("isElfFile - Sign File must be open before checking type");
        }
        Elf_Ehdr elfHdr = new Elf_Ehdr(m_bFileBuf);
        return elfHdr.IsElfFile();
    }

    private byte[] GetBashBinary() throws CodeSignException {
        byte[] bBuffer = null;
        try {
            int iBinaryLen = GetBashBinaryLength();
            bBuffer = new byte[iBinaryLen];
            System.arraycopy(m_bFileBuf, 0, bBuffer, 0, iBinaryLen);
        }
        catch (CodeSignException e) {
            throw e;
        }
        return bBuffer;
    }

    private byte[] GetElfBinary() throws CodeSignException {
        long lBinaryLen = getElfBinaryLength();
        if (lBinaryLen <= 0) {
            throw new CodeSignException("The length of the ELF file is zero");
        }
        int iBinaryLen = (int) lBinaryLen;
        if (iBinaryLen < 0) {
            throw new CodeSignException("The length of the ELF file is out of range");
        }

        byte[] bBuffer = new byte[iBinaryLen];
        System.arraycopy(m_bFileBuf, 0, bBuffer, 0, iBinaryLen);
        return bBuffer;
    }

    private int GetBashBinarySizeOffset() throws CodeSignException {
        if (null == m_bFileBuf) {
            throw new CodeSignException("SignFile has not been initialized.  Must call SignFile.open");
        }

        // ISO-8859-1 maps each byte to exactly one char, so the index found in the string equals
        // the byte offset in the file; the search only covers the first 1000 bytes.
        String strStart = new String(m_bFileBuf, 0, Math.min(1000, m_bFileBuf.length), StandardCharsets.ISO_8859_1);
        int iOffsetBashSize = strStart.indexOf(m_strBashSizeVariable);
        if (-1 == iOffsetBashSize) {
            throw new CodeSignException("Not a signable Bashe file");
        }

        toDebugLog("SignFile::GetBashBinarySizeOffset iOffsetBashSize = " + iOffsetBashSize);
        toDebugLog("SignFile::GetBashBinarySizeOffset m_strBashSizeVariable.length() = " + m_strBashSizeVariable.length());
        // The returned offset points just past the '=', at the "0x" that starts the value.
        iOffsetBashSize += m_strBashSizeVariable.length();
        toDebugLog("SignFile::GetBashBinarySizeOffset iOffsetBashSize = " + iOffsetBashSize);

        return iOffsetBashSize;
    }

    private int GetTimestamp_BASHOffset() throws CodeSignException {
        if (null == m_bFileBuf) {
            throw new CodeSignException("SignFile has not been initialized.  Must call SignFile.open");
        }

        String strStart = new String(m_bFileBuf, 0, Math.min(1000, m_bFileBuf.length), StandardCharsets.ISO_8859_1);
        int iOffsetTimestamp = strStart.indexOf(m_strTimestampVariable);
        if (-1 == iOffsetTimestamp) {
            throw new CodeSignException("Not a signable Bash file");
        }

        toDebugLog("SignFile::GetTimestamp_BASHOffset iOffsetTimestamp = " + iOffsetTimestamp);
        toDebugLog("SignFile::GetTimestamp_BASHOffset m_strTimestampVariable.length() = " + m_strTimestampVariable.length());
        iOffsetTimestamp += m_strTimestampVariable.length();
        toDebugLog("SignFile::GetTimestamp_BASHOffset iOffsetTimestamp = " + iOffsetTimestamp);

        return iOffsetTimestamp;
    }

    private int GetBashBinaryLength() throws CodeSignException {
        int iOffsetBashSize = 0;
        try {
            iOffsetBashSize = GetBashBinarySizeOffset();
        }
        catch (CodeSignException e) {
            throw e;
        }

        String strStart = new String(m_bFileBuf, 0, Math.min(1000, m_bFileBuf.length), StandardCharsets.ISO_8859_1);
        // Takes the 10 characters after the '=', e.g. "0x00001234", which Integer.decode reads as
        // hex because of the "0x" prefix, giving 4660; a value above 0x7FFFFFFF makes
        // Integer.decode throw NumberFormatException.
        String strBaseSize = strStart.substring(iOffsetBashSize, iOffsetBashSize + m_strBashSizeVariableDefault.length());
        toDebugLog("SignFile::GetBashBinaryLength strBaseSize = " + strBaseSize);
        Integer intBaseSize = Integer.decode(strBaseSize);
        int iBaseSize = intBaseSize.intValue();
        toDebugLog("SignFile::GetBashBinaryLength iBaseSize = " + iBaseSize);
        // Zero marks an unsigned script, so the whole file is treated as the binary.
        if (0 == iBaseSize) {
            return m_bFileBuf.length;
        }
        // A size larger than the file would make the prefix copy in GetBashBinary run past the end
        // of m_bFileBuf.
        if ((iBaseSize < 0) || (iBaseSize > m_bFileBuf.length)) {
            throw new CodeSignException("The length of the bash file is out of range");
        }
        return iBaseSize;
    }

    private void SetBashBinaryLength(int iBinaryLen) throws CodeSignException {
        try {
            // Pads to 8 hex digits so the text is exactly as wide as the placeholder: 4660 becomes
            // "1234" and then "0x00001234", overwriting the old value without shifting any later
            // bytes.
            String strIntHex = Integer.toHexString(iBinaryLen);
            String strBase = new String("0x");
            for (int i = 0; i < (8 - strIntHex.length()); i++) {
                strBase += "0";
            }
            String strBinaryLenHex = strBase + strIntHex;
            byte[] bBinaryLenHex = strBinaryLenHex.getBytes();

            // The offset comes from m_bFileBuf but the write goes into m_bBinaryBuf, which works
            // because the binary is a prefix copy that holds the field.
            int iOffsetBashSize = GetBashBinarySizeOffset();
            System.arraycopy(bBinaryLenHex, 0, m_bBinaryBuf, iOffsetBashSize, bBinaryLenHex.length);
        }
        catch (CodeSignException e) {
            throw e;
        }
    }

    /**
     * The length comes from the ELF header, through Elf_Ehdr.GetElfBinaryLength.
     */
    private long getElfBinaryLength() throws CodeSignException {
        Elf_Ehdr elfHdr = new Elf_Ehdr(m_bFileBuf);
        if (!elfHdr.IsElfFile()) {
            throw new CodeSignException("Unable to retrieve length of non-Elf file");
        }
        return elfHdr.GetElfBinaryLength();
    }

    /**
     * A script's timestamp is written into m_bBinaryBuf, so it reaches disk only through a later
     * Write; a file that is neither a script nor ELF is left unchanged.
     */
    public void SetTimestamp(long timestamp) throws CodeSignException, Exception {
        if (IsBashFile()) {
            SetTimestamp_BASH(timestamp);
        }
        else {
            Elf_Ehdr elfHdr = new Elf_Ehdr(m_bFileBuf);
            if (elfHdr.IsElfFile()) {
                SetTimestamp_ELF(timestamp);
            }
        }
    }

    public long GetTimestamp() throws CodeSignException {
        // The script path reads from m_bBinaryBuf, so it returns a value set by SetTimestamp,
        // while the ELF path reads the unmodified m_bFileBuf.
        if (IsBashFile()) {
            return GetTimestamp_BASH();
        }
        else {
            Elf_Ehdr elfHdr = new Elf_Ehdr(m_bFileBuf);
            if (elfHdr.IsElfFile()) {
                return GetTimestamp_ELF();
            }
        }
        // In the unlikely event that the filetype is unhandled, return the value 0
        return 0;
    }

    private long GetTimestamp_ELF() throws CodeSignException {
        long timestamp = 0;
        ElfFile_Timestamp eft = new ElfFile_Timestamp(m_bFileBuf);
        timestamp = eft.get();
        return timestamp;
    }

    private long GetTimestamp_BASH() throws CodeSignException {
        long timestamp;
        int iOffsetTimestamp = GetTimestamp_BASHOffset();

        if (iOffsetTimestamp == 0) {
            return 0;
        }

        // Skip the "0x" prefix and read the hex digits
        String strStart = new String(m_bBinaryBuf, 0, Math.min(1000, m_bBinaryBuf.length), StandardCharsets.ISO_8859_1);
        // Skips "0x" and takes the 16 hex digits after it: for "0x0000000000005f00" the substring
        // is "0000000000005f00" and parseLong gives 24320; unparsable text returns 0 instead of
        // throwing.
        String strTimestamp = strStart.substring(iOffsetTimestamp + 2, iOffsetTimestamp + 2 + m_strTimestampVariableDefault.length() - 2);
        toDebugLog("SignFile::GetTimestamp_BASH strTimestamp = " + strTimestamp);
        timestamp = 0;
        try {
            timestamp = Long.parseLong(strTimestamp, 16);
        }
        catch (Exception ex) {
            return 0;
        }
        toDebugLog("SignFile::GetTimestamp_BASH timestamp = " + timestamp);
        return timestamp;
    }

    private void SetTimestamp_ELF(long uTimestamp) throws CodeSignException {
        throw new CodeSignException("Not implemented");
    }

    private void SetTimestamp_BASH(long timestamp) throws CodeSignException {
        try {
            String strIntHex = Long.toHexString(timestamp);
            String strBase = new String("0x");
            // 16, the digit count after "0x"; a timestamp of 24320 becomes "5f00" padded to
            // "0x0000000000005f00", and a negative value already has 16 digits and gets no
            // padding.
            final int TIMESTAMP_SH_VALUE_LENGTH = m_strTimestampVariableDefault.length() - 2;
            for (int i = 0; i < (TIMESTAMP_SH_VALUE_LENGTH - strIntHex.length()); i++) {
                strBase += "0";
            }
            String strBinaryLenHex = strBase + strIntHex;
            byte[] bBinaryLenHex = strBinaryLenHex.getBytes();

            int iOffsetTimestamp = GetTimestamp_BASHOffset();
            System.arraycopy(bBinaryLenHex, 0, m_bBinaryBuf, iOffsetTimestamp, bBinaryLenHex.length);
        }
        catch (CodeSignException e) {
            throw e;
        }
    }

    /**
     * Finds a section by name in the ELF bytes passed to its constructor and reads or writes 8
     * little-endian bytes at the start of that section's data in the file.
     */
    final class ElfFile_Timestamp {

        /**
         * The terminating 0 is required, because EqualByteStrings only reports a match when the
         * scan stops at the last index of this array.
         */
        private final byte[] TIMESTAMP_SECTION = { 95, 95, 116, 105, 109, 101, 115, 116, 97, 109, 112, 0 };
        private byte[] _data;

        public byte[] getData() {
            return _data;
        }

        public void setData(byte[] in) {
            _data = in;
        }

        public ElfFile_Timestamp(byte[] inData) {
            init();
            setData(inData);
        }

        public long get() throws CodeSignException {
            long timestamp = 0;

            int timestampOffset = moveTo(TIMESTAMP_SECTION);
            if (-1 == timestampOffset) {
                throw new CodeSignException("ELF file has no timestamp section");
            }
            // wrap sets the position to timestampOffset, so getLong reads the 8 bytes starting
            // there; fewer than 8 bytes from the offset to the end of the array makes wrap throw
            // IndexOutOfBoundsException.
            ByteBuffer bb = ByteBuffer.wrap(getData(), timestampOffset, 8);
            bb.order(ByteOrder.LITTLE_ENDIAN);
            timestamp = bb.getLong();

            return timestamp;
        }

        public void set(long in) throws CodeSignException {
            int timestampOffset = moveTo(TIMESTAMP_SECTION);
            if (-1 == timestampOffset) {
                throw new CodeSignException("ELF file has no timestamp section");
            }
            // The buffer shares the array with _data, so putLong changes the caller's byte array
            // directly.
            ByteBuffer bb = ByteBuffer.wrap(getData(), timestampOffset, 8);
            bb.order(ByteOrder.LITTLE_ENDIAN);
            bb.putLong(in);
        }

        private void init() {
            setData(null);
        }

        // Returns the file offset of the named section's data, or -1 if no such section exists
        private int moveTo(byte[] inSectionName) throws CodeSignException {
            int sectionDataOffset = -1;

            Elf_Ehdr oHdr = new Elf_Ehdr(getData());
            long lFirstSectionHeader = oHdr.get_e_shoff();
            // Rejects offsets that are negative as a long or that turn negative when cast to int.
            if ((0 > lFirstSectionHeader) || (0 > (int) lFirstSectionHeader)) {
                throw new CodeSignException("iFirstSectionHeader out of range");
            }

            int iFirstSectionHeader = (int) lFirstSectionHeader;
            int iNumSections = oHdr.get_e_shnum();
            int iSectionNameTable = 0;
            int iSectionNameIndex = 0;
            int iSectNum = 0;
            boolean found = false;
            int iSectionHeaderOffset = 0;
            long lSectionNameTable = 0L;
            // When e_shstrndx holds SHN_XINDEX, the ELF format keeps the real string table index
            // in the sh_link field of section header 0, which this branch reads.
            if (Elf_Ehdr.SHN_XINDEX == oHdr.get_e_shstrndx()) {
                // Read the first elemnt in the section table.
                Elf_Shdr oFSH = new Elf_Shdr(getData(), iFirstSectionHeader);
                // The sh_link member of this element holds the section header index
                // of the string table section.
                Elf_Shdr oSectionNameSctHdr = new Elf_Shdr(getData(), iFirstSectionHeader + (oFSH.get_sh_link() * Elf_Shdr.size(getData())));
                lSectionNameTable = oSectionNameSctHdr.get_sh_offset();
            }
            else {
                // Header n sits at e_shoff + n * header size; with e_shoff 4096, index 3 and a
                // 64-byte header from Elf_Shdr.size, that is 4288.
                Elf_Shdr oSectionNameSctHdr = new Elf_Shdr(getData(), iFirstSectionHeader + (oHdr.get_e_shstrndx() * Elf_Shdr.size(getData())));
                lSectionNameTable = oSectionNameSctHdr.get_sh_offset();
            }
            if ((0 > lSectionNameTable) || (0 > (int) lSectionNameTable)) {
                throw new CodeSignException("iSectionNameTable out of range");
            }
            else {
                iSectionNameTable = (int) lSectionNameTable;
            }
            iSectionHeaderOffset = iFirstSectionHeader;
            // Headers are scanned in order and the first name match ends the loop; with e_shnum 0
            // nothing is scanned and -1 is returned.
            while ((!found) && (iSectNum < iNumSections)) {
                Elf_Shdr tSctHdr = new Elf_Shdr(getData(), iSectionHeaderOffset);
                // sh_name is a byte offset into the section name string table, so the name starts
                // at the table's file offset plus sh_name.
                iSectionNameIndex = iSectionNameTable + tSctHdr.get_sh_name();
                if (EqualByteStrings(inSectionName, getData(), iSectionNameIndex)) {
                    found = true;
                    long lDataOffset = tSctHdr.get_sh_offset();
                    if ((0 <= lDataOffset) && (0 <= (int) lDataOffset)) {
                        sectionDataOffset = (int) lDataOffset;
                    }
                    else {
                        throw new CodeSignException("sectionDataOffset out of range");
                    }
                }
                iSectNum++;
                iSectionHeaderOffset += Elf_Shdr.size(getData());
            }

            return sectionDataOffset;
        }

        // Compares the null-terminated string inSA with the null-terminated string in inSB at inSBOffset
        private boolean EqualByteStrings(byte[] inSA, byte[] inSB, int inSBOffset) {
            boolean match = true;
            int saIndex = 0;
            int sbIndex = 0;
            // Advances while the bytes agree and neither side has reached its 0 terminator.
            while (match && inSA[saIndex] != 0 && inSB[inSBOffset + sbIndex] != 0 && saIndex < inSA.length && (inSBOffset + sbIndex) < inSB.length) {
                match = (inSA[saIndex] == inSB[inSBOffset + sbIndex]);
                if (match) {
                    saIndex++;
                    sbIndex++;
                }
            }

            // A match needs both names to end at the same index: name bytes {a,b,0} match table
            // text "ab\0" with the scan stopping at index 2, but not "abc\0", where the table byte
            // at index 2 is 'c' rather than 0.
            return (match && (saIndex == inSA.length - 1) && (saIndex == sbIndex) && (inSBOffset + sbIndex) < inSB.length && inSB[inSBOffset + sbIndex] == 0);
        }
    }
}
