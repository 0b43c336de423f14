package GalveLio;

import java.io.FileNotFoundException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class SignFile implements ISignFile
{
	//
	// Constructors
	//
	public SignFile()
	{
		m_bFileBuf = null;
		m_bBinaryBuf = null;
		m_csTlv = null;
		m_logger = null;
	}
	
	public SignFile(LogInterface lLog)
	{
		this();
		m_logger = lLog;
	}
	
	//
	// Debugging methods
	//
	public void toLog(String strMessage)
	{
		if (null != m_logger)
			m_logger.log(strMessage);
	}
	
	public void toDebugLog(String strMessage)
	{
		if (null != m_logger)
			m_logger.debuglog(strMessage);
	}	
	
	//
	// Public Methods
	//
	public void Open(String FileName) throws FileNotFoundException, CodeSignException
	{
		ClearPrivateData();
		try
		{
			toLog("Reading file " + FileName);
			m_bFileBuf = BinaryFile.Read(FileName);
			m_bBinaryBuf = GetBinary();
			m_csTlv = GetTlv();
		}
		catch (FileNotFoundException fnf)
		{
			throw fnf;
		}
		catch (CodeSignException cse)
		{
			throw cse;
		}
	}

	public byte[] GetBinary() throws CodeSignException
	{
		if (null != m_bBinaryBuf)
			return m_bBinaryBuf;
		if (IsBashFile())
		{
			byte[] b1 = GetBashBinary();
			toLog("Got binary from bash file.  Length = " + b1.length);
			return b1;
		}
		else if ((new Elf_Ehdr(m_bFileBuf)).IsElfFile())
		{
			byte[] b2 = GetElfBinary();
			toLog("Got binary from ELF file.  Length = " + b2.length);
			return b2;
		}
		throw new CodeSignException("Only support signable bash or binary files");
	}
	
	public CodeSignTlv GetTlv() throws NullPointerException, CodeSignException
	{
		if (null == m_bFileBuf || null == m_bBinaryBuf)
			throw new NullPointerException("GetTlv - Signable file was not openned");
		toLog("Reading CSTLV...");
		if (null != m_csTlv)
			return m_csTlv;
		if (m_bBinaryBuf.length == m_bFileBuf.length)
			throw new CodeSignException("File has not been signed, there is no signature structure attached to the file");
		CodeSignTlv cetlv = new CodeSignTlv(m_logger);
		byte[] buf = new byte[m_bFileBuf.length - m_bBinaryBuf.length];
		System.arraycopy(m_bFileBuf, m_bBinaryBuf.length, buf, 0, buf.length);
		cetlv.SetCodeSignTlv(buf);
		toLog("CSTLV length = " + buf.length);
		return cetlv;
	}
	
	public boolean SetTlv(byte bCodeSign[]) throws IllegalArgumentException
	{
		if (null == bCodeSign)
			throw new IllegalArgumentException("byte[] parameter must not be null");
		if (null == m_csTlv)
			m_csTlv = new CodeSignTlv(m_logger);
		m_csTlv.SetCodeSignTlv(bCodeSign);
		return true;
	}
	
	public boolean SetTlv(CodeSignTlv cstlv) throws IllegalArgumentException
	{
		if (null == cstlv)
			throw new IllegalArgumentException("CodeSignTlv parameter must not be null");
		m_csTlv = cstlv;
		return true;
	}
	
	public void Write(String strFile) throws Exception
	{
		byte b[] = m_csTlv.GetCodeSignTlv();
		if (null == b)
			return;
		byte b2[] = new byte[b.length+m_bBinaryBuf.length];
		System.arraycopy(m_bBinaryBuf, 0, b2, 0, m_bBinaryBuf.length);
		System.arraycopy(b, 0, b2, m_bBinaryBuf.length, b.length);
		BinaryFile.Write(strFile, b2);
	}
	
	//
	// Private methods
	//
	
	private void ClearPrivateData()
	{
		m_bFileBuf = null;
		m_bBinaryBuf = null;
		m_csTlv = null;
	}
	
	private boolean IsBashFile() throws NullPointerException
	{
		if (null == m_bFileBuf) 
			throw new NullPointerException("IsBashFile - Sign File must be open before checking type");
		String s = new String(m_bFileBuf, 0, 20);
		if (!s.startsWith(m_strBashHeader_bash) && !s.startsWith(m_strBashHeader_sh)) 
			return false;
		else
			return true;
	}
	
	private boolean isElfFile() throws NullPointerException {
		if (null == m_bFileBuf) 
			throw new NullPointerException("isElfFile - Sign File must be open before checking type");
		return (new Elf_Ehdr(m_bFileBuf)).IsElfFile();
	}
	
	private byte[] GetBashBinary() throws CodeSignException
	{
		try
		{
			int iBinaryLength = GetBashBinaryLength();
			byte b[] = new byte[iBinaryLength];
			System.arraycopy(m_bFileBuf, 0, b, 0, iBinaryLength);
			return b;
		}
		catch (CodeSignException cse)
		{
			throw cse;
		}
	}
	
	private byte[] GetElfBinary() throws CodeSignException
	{
		long lBinaryLength = getElfBinaryLength();
		if (lBinaryLength <= 0) 
			throw new CodeSignException("The length of the ELF file is zero");
		if ((int)lBinaryLength < 0) 
			throw new CodeSignException("The length of the ELF file is out of range");
		byte b[] = new byte[(int)lBinaryLength];
		System.arraycopy(m_bFileBuf, 0, b, 0, (int)lBinaryLength);
		return b;
	}
	
	private int GetBashBinarySizeOffset() throws CodeSignException
	{
		if (null == m_bFileBuf)
			throw new CodeSignException("SignFile has not been initialized.  Must call SignFile.open");
		String s = new String(m_bFileBuf, 0, 1000);
		int iOffsetBashSize = s.indexOf(m_strBashSizeVariable);
		if (-1 == iOffsetBashSize)
			throw new CodeSignException("Not a signable Bashe file");
		toDebugLog("SignFile::GetBashBinarySizeOffset iOffsetBashSize = " + iOffsetBashSize);
		toDebugLog("SignFile::GetBashBinarySizeOffset m_strBashSizeVariable.length() = " + m_strBashSizeVariable.length());
		iOffsetBashSize += m_strBashSizeVariable.length();
		toDebugLog("SignFile::GetBashBinarySizeOffset iOffsetBashSize = " + iOffsetBashSize);
		return iOffsetBashSize;	
	}
	
	private int GetTimestamp_BASHOffset() throws CodeSignException
	{
		if (null == m_bFileBuf)
			throw new CodeSignException("SignFile has not been initialized.  Must call SignFile.open");
		String s = new String(m_bFileBuf, 0, 1000);
		int iOffsetBashSize = s.indexOf(m_strTimestampVariable);
		if (-1 == iOffsetBashSize)
			throw new CodeSignException("Not a signable Bash file");
		toDebugLog("SignFile::GetTimestamp_BASHOffset iOffsetTimestamp = " + iOffsetBashSize);
		toDebugLog("SignFile::GetTimestamp_BASHOffset m_strTimestampVariable.length() = " + m_strTimestampVariable.length());
		iOffsetBashSize += m_strTimestampVariable.length();
		toDebugLog("SignFile::GetTimestamp_BASHOffset iOffsetTimestamp = " + iOffsetBashSize);
		return iOffsetBashSize;	
	}	
	
	private int GetBashBinaryLength() throws CodeSignException
	{
		int iOffsetBashSize = 0;
		try
		{
			iOffsetBashSize = GetBashBinarySizeOffset();
		}
		catch (CodeSignException cse)
		{
			throw cse;
		}
		String s = new String(m_bFileBuf, 0, 1000);
		String strBaseSize = s.substring(iOffsetBashSize, iOffsetBashSize + m_strBashSizeVariableDefault.length());
		toDebugLog("SignFile::GetBashBinaryLength strBaseSize = " + strBaseSize);
		int iBaseSize = (Integer.decode(strBaseSize)).intValue();
		toDebugLog("SignFile::GetBashBinaryLength iBaseSize = " + iBaseSize);
		if (0 == iBaseSize)
			return m_bFileBuf.length;
		else
			return iBaseSize;
	}
	
	private void SetBashBinaryLength(int iLength) throws CodeSignException
	{
		try
		{
			String strLen = Integer.toHexString(iLength);
			String strMsg = "0x";
			for (int i = 0; i < (m_strBashSizeVariableDefault.length() - 2) - strLen.length(); i++)
				strMsg += "0";
			strMsg += strLen;
			byte[] bTmp = strMsg.getBytes();
			int iOffsetBashSize = GetBashBinarySizeOffset();
			System.arraycopy(bTmp, 0, m_bBinaryBuf, iOffsetBashSize, bTmp.length);
		}
		catch (CodeSignException cse)
		{
			throw cse;
		}
	}
	
	private long getElfBinaryLength() throws CodeSignException {
		Elf_Ehdr ee = new Elf_Ehdr(m_bFileBuf);
		if (!ee.IsElfFile()) 
			throw new CodeSignException("Unable to retrieve length of non-Elf file");
		return ee.GetElfBinaryLength();
	}
	
	public void SetTimestamp(long lTimestamp) throws CodeSignException, Exception {
		if (IsBashFile())
			SetTimestamp_BASH(lTimestamp);
		else if ((new Elf_Ehdr(m_bFileBuf)).IsElfFile())
			SetTimestamp_ELF(lTimestamp);
	}
	
	public long GetTimestamp() throws CodeSignException {
		if (IsBashFile())
			return GetTimestamp_BASH();
		else if ((new Elf_Ehdr(m_bFileBuf)).IsElfFile())
			return GetTimestamp_ELF();
		else
			return 0;
	}
	
	private long GetTimestamp_ELF() throws CodeSignException {
		ElfFile_Timestamp ts = new ElfFile_Timestamp(m_bFileBuf);
		long l = ts.get();
		return l;
	}
	
	private long GetTimestamp_BASH() throws CodeSignException
	{
		int iOffsetTimestamp = GetTimestamp_BASHOffset();
		if (0 == iOffsetTimestamp)
			return 0;
		String s = new String(m_bFileBuf, 0, 1000);
		String strTimestamp = s.substring(iOffsetTimestamp + 2, iOffsetTimestamp + 2 + m_strTimestampVariableDefault.length() - 2);
		toDebugLog("SignFile::GetTimestamp_BASH strTimestamp = " + strTimestamp);
		long lTimestamp;
		try
		{
			lTimestamp = Long.parseLong(strTimestamp, 16);
		}
		catch (Exception e) {
			return 0;
		}
		toDebugLog("SignFile::GetTimestamp_BASH timestamp = " + lTimestamp);
		return lTimestamp;
		
	}

	private void SetTimestamp_ELF(long l) throws CodeSignException {
		throw new CodeSignException("Not implemented");
	}	
	
	private void SetTimestamp_BASH(long lTimestamp) throws CodeSignException
	{
		try
		{
			String strLen = Long.toHexString(lTimestamp);
			String strMsg = "0x";
			for (int i = 0; i < (m_strTimestampVariableDefault.length() - 2) - strLen.length(); i++)
				strMsg += "0";
			strMsg += strLen;
			byte[] bTmp = strMsg.getBytes();
			int iOffsetTimestamp = GetTimestamp_BASHOffset();
			System.arraycopy(bTmp, 0, m_bBinaryBuf, iOffsetTimestamp, bTmp.length);
		}
		catch (CodeSignException cse)
		{
			throw cse;
		}
	}
	
	//
	// Private data members
	//
	private byte[] m_bFileBuf;
	private byte[] m_bBinaryBuf;	// Code Sign file without code sign TLV
	private CodeSignTlv m_csTlv;		// Code Sign TLV
	
	private LogInterface m_logger;
	
	//
	// Static data members
	//
	private final static String m_strBashHeader_bash = "#!/bin/bash";
	private final static String m_strBashHeader_sh = "#!/bin/sh";
	private final static String m_strBashSizeVariable = "BASH_BASE_SIZE=";
	private final static String m_strBashSizeVariableDefault = "0x00000000";
	private final static String m_strTimestampVariable = "CISCO_AC_TIMESTAMP=";
	private final static String m_strTimestampVariableDefault = "0x0000000000000000";
	
	final class ElfFile_Timestamp {

		private byte[] _data;
		private final byte[] TIMESTAMP_SECTION = { '_', '_', 't', 'i', 'm', 'e',
				's', 't', 'a', 'm', 'p', 0 };

		public byte[] getData() {
			return _data;
		}

		public void setData(byte[] b) {
			_data = b;
		}

		public ElfFile_Timestamp(byte[] b) {
			init();
			setData(b);
		}

		public long get() throws CodeSignException { 
			int iOffset = moveTo(this.TIMESTAMP_SECTION);
			ByteBuffer bb = ByteBuffer.wrap(getData(), iOffset, 8);
			bb.order(ByteOrder.LITTLE_ENDIAN);
			return bb.getLong();
		}

		public void set(long lTimestamp) throws CodeSignException {
			int iOffset = moveTo(this.TIMESTAMP_SECTION);
			ByteBuffer bb = ByteBuffer.wrap(getData(), iOffset, 8);
			bb.order(ByteOrder.LITTLE_ENDIAN);
			bb.putLong(lTimestamp);
		}

		private void init() {
			setData((byte[])null);
		}

		private int moveTo(byte [] b) throws CodeSignException {
			
			int iSectionDataOffset = -1;
			Elf_Ehdr ee = new Elf_Ehdr(getData());
			long eShOff = ee.get_e_shoff();

			// First get the section header table offset.
			if (0 > eShOff || 0 > (int)eShOff) 
				throw new CodeSignException("iFirstSectionHeader out of range");
			int iFirstSectionHeader = (int)eShOff;
			
			// Setup section iteration variables.
			int iSection = 0;
			int iSectionHeader = iFirstSectionHeader;
			int iNumSections = ee.get_e_shnum();
			long lStringTableOffset = 0;
			int  iSectionNameTable = 0;
			int  iSectionNameLength = 0;
			boolean bNameFound = false;
			
			// Locate the section name string table, via sh_link of the first header when e_shstrndx is -1
			if (-1 == ee.get_e_shstrndx()) {
				Elf_Shdr es = new Elf_Shdr(getData(), iSectionHeader);
				Elf_Shdr stringTableHeader = new Elf_Shdr(getData(), iSectionHeader + (es.get_sh_link() * Elf_Shdr.size()));
				lStringTableOffset = stringTableHeader.get_sh_offset();
			}
			else {
				Elf_Shdr stringTableHeader = new Elf_Shdr(getData(), iSectionHeader + (ee.get_e_shstrndx() * Elf_Shdr.size()));
				lStringTableOffset = stringTableHeader.get_sh_offset();
			}
			if (0 > lStringTableOffset || 0 > (int)lStringTableOffset) 
				throw new CodeSignException("iSectionNameTable out of range");
			iSectionNameTable = (int)lStringTableOffset;
			
			// Iterate over the sections to find the interesting one.
			while (!bNameFound && iSection < iNumSections)
			{
				Elf_Shdr sh = new Elf_Shdr(getData(), iSectionHeader);
				int iSectionNameOffset = iSectionNameTable + sh.get_sh_name();
				bNameFound = EqualByteStrings(b, getData(), iSectionNameOffset);
				if (bNameFound)
				{
					// Once we find the section we want we record its data offset.
					long lOffset = sh.get_sh_offset();
					if (0 > lOffset || 0 > (int)lOffset)
						throw new CodeSignException("sectionDataOffset out of range");
					iSectionDataOffset = (int)lOffset;
				} 
				else 
				{
					++iSection;
					iSectionHeader += Elf_Shdr.size();
				}
			}
			
			return iSectionDataOffset;
		}

		private boolean EqualByteStrings(byte[] lhs, byte[] rhs, int rhs_offset)
		{
			int i;
			boolean bEqual = true;
			for (i = 0; 
					bEqual && (0 != lhs[i]) && (0 != rhs[rhs_offset + i]) && i < lhs.length && rhs_offset + i < rhs.length; 
					bEqual = (lhs[i] == rhs[rhs_offset + i]),
					i += bEqual ? 1:0);
			return bEqual && ((i == lhs.length - 1) && (rhs_offset + i < rhs.length));
		}		
		
		
	}
}
