package GalveLio;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Parses the ELF file header from a byte array. Only little-endian 32-bit i386 and 64-bit x86-64
 * files count as ELF here.
 */
public class Elf_Ehdr
{
	/* ELF32 and ELF64 header structure: */
	private static final int EI_MAG0 = 0;		/* File identification byte 0 index */
	private static final int EI_MAG1 = 1;		/* File identification byte 1 index */
	private static final int EI_MAG2 = 2;		/* File identification byte 2 index */
	private static final int EI_MAG3 = 3;		/* File identification byte 3 index */
	/**
	 * Package-private because Elf_Shdr uses it, together with ELFCLASS64, to pick the section
	 * header layout.
	 */
	static final int EI_CLASS = 4;		/* File class */
	private static final int EI_DATA = 5;		/* Data encoding */
	private static final int EI_VERSION = 6;	/* File version */
	private static final int EI_OSABI = 7;		/* OS/ABI identification */
	private static final int EI_ABIVERSION = 8;	/* ABI version */
	private static final int EI_PAD = 9;		/* Start of padding bytes */
	private static final int EI_NIDENT = 16;	/* Size of e_ident[] */
	
	/* Magic number in the first four bytes */
	private static final byte ELFMAG0 = 0x7F;
	private static final byte ELFMAG1 = 0x45;
	private static final byte ELFMAG2 = 0x4C;
	private static final byte ELFMAG3 = 0x46;
	
	/* value in EI_CLASS */
	private static final int ELFCLASSNONE = 0;	/* Invalid class */
	private static final int ELFCLASS32   = 1;	/* 32 bit */
	static final int ELFCLASS64   = 2;	/* 64 bit */
	private static final int ELFCLASSNUM  = 3;
	
	/* value in EI_DATA */
	private static final int ELFDATANONE = 0;	/* Invalid data encoding */
	private static final int ELFDATA2LSB = 1;	/* 2's complement, little endian */
	private static final int ELFDATA2MSB = 2;	/* 2's complement, big endian */
	private static final int ELFDATANUM  = 3;
	
	/* value in e_machine */
	private static final int EM_NONE	= 0;			/* No machine */
	private static final int EM_M32		= 1;			/* AT&T WE 32100 */
	private static final int EM_SPARC	= 2;			/* SPARC */
	private static final int EM_386		= 3;			/* Intel 80386 */
	private static final int EM_68K		= 4;			/* Motorola 68000 */
	private static final int EM_88K		= 5;			/* Motorola 88000 */
	private static final int EM_486		= 6;			/* Intel 80486 */
	private static final int EM_860		= 7;			/* Intel 80860 */
	private static final int EM_MIPS	= 8;			/* MIPS R3000 Big-Endian only */
	private static final int EM_X86_64	= 62;			/* AMD 64-bit architecture */
    
    /**
     * Kept as a signed short to match e_shstrndx, so -1 has the same 16-bit pattern as 0xFFFF.
     */
    public static final short SHN_XINDEX  = -1;	/* Extended section index */

    private Elf_Ehdr_struct elfStruct ;
    
	public Elf_Ehdr( byte[] data )
	{
		// the layout is the file's own class, whatever the JVM's
		boolean X64 = (data.length > EI_CLASS) && (ELFCLASS64 == data[EI_CLASS]) ;
        
        // 0x40 = 64 bytes is the ELF64 header size and 0x34 = 52 bytes is the ELF32 one. A buffer
        // of 4 bytes or fewer is taken as 32-bit and then fails the size check.
        int size;
        if (X64)
        {
        	size = 0x40 ;
        }
        else
        {
        	size = 0x34 ;
        }
        if (size > data.length)
			return;
        
        ByteBuffer bufferedData = ByteBuffer.wrap( data );
        // Multi-byte fields are always read little-endian. A big-endian file is still rejected
        // rather than accepted, because IsElfFile checks the single EI_DATA byte.
        bufferedData.order( ByteOrder.LITTLE_ENDIAN );
		if (X64)
		{
			elfStruct = new Elf64_Ehdr_struct(bufferedData);
		}
		else
		{
			elfStruct = new Elf32_Ehdr_struct(bufferedData);					
		}
	}
	
	/**
	 * Fields shared by both layouts. 32-bit values are widened into the same long fields, so
	 * callers need not know the class.
	 */
	private abstract class Elf_Ehdr_struct
	{
	    public byte [] e_ident = new byte [EI_NIDENT];	/* Magic number and other info */
	    public short e_type;			                /* Object file type */
	    public short e_machine;			                /* Architecture */
	    public int e_version;			                /* Object file version */
	    public long e_entry;			                /* Entry point virtual address */
	    public long e_phoff;			                /* Program header table file offset */
	    public long e_shoff;			                /* Section header table file offset */
	    public int e_flags;			                	/* Processor-specific flags */
	    public short e_ehsize;			                /* ELF header size in bytes */
	    public short e_phentsize;		                /* Program header table entry size */
	    public short e_phnum;			                /* Program header table entry count */
	    public short e_shentsize;		                /* Section header table entry size */
	    public short e_shnum;			                /* Section header table entry count */
	    public short e_shstrndx;		                /* Section header string table index */

	    Elf_Ehdr_struct( ByteBuffer bufferedData )
	    {
			int i;
			// Reads e_ident first, leaving the buffer at offset 16 where the subclass constructors
			// continue. For this reason the super call must stay first.
			for ( i=0;i< EI_NIDENT;i++ )
			{
				e_ident[i] = bufferedData.get();
			}
	    }
	    
	    public long length()
	    {
	    	// This is the end of the section header table: e_shoff 4096 plus 30 headers of 64
	    	// bytes gives 6016. The shorts are multiplied as ints. SignFile treats any bytes past
	    	// this point as an appended signature.
	    	return e_shoff+e_shnum*e_shentsize;
	    }
	    
	    public abstract boolean IsElfFile();
	}
    
	private class Elf32_Ehdr_struct extends Elf_Ehdr_struct
	{
		
	    Elf32_Ehdr_struct( ByteBuffer bufferedData )
	    {
	    	super(bufferedData);
			e_type = bufferedData.getShort();
			e_machine = bufferedData.getShort();
			e_version = bufferedData.getInt();
			// getInt sign-extends into the long fields, so 32-bit offsets of 0x80000000 and above
			// come out negative. SignFile rejects negative offsets.
			e_entry = bufferedData.getInt();
			e_phoff = bufferedData.getInt();
			e_shoff = bufferedData.getInt();
			e_flags = bufferedData.getInt();
			e_ehsize = bufferedData.getShort();
			e_phentsize = bufferedData.getShort();
			e_phnum = bufferedData.getShort();
			e_shentsize = bufferedData.getShort();
			e_shnum = bufferedData.getShort();
			e_shstrndx = bufferedData.getShort();
	    }
		
		@Override
		public boolean IsElfFile()
		{
			return ( (ELFMAG0 == e_ident[EI_MAG0]) 
				&& (ELFMAG1 == e_ident[EI_MAG1])
				&& (ELFMAG2 == e_ident[EI_MAG2])
				&& (ELFMAG3 == e_ident[EI_MAG3])
				&& (ELFCLASS32 == e_ident[EI_CLASS])
				&& (ELFDATA2LSB == e_ident[EI_DATA])
				&& (EM_386 == e_machine));
		}
	}
	
	private class Elf64_Ehdr_struct extends Elf_Ehdr_struct
	{
	    Elf64_Ehdr_struct( ByteBuffer bufferedData )
	    {
	    	super( bufferedData );
			e_type = bufferedData.getShort();
			e_machine = bufferedData.getShort();
			e_version = bufferedData.getInt();
			e_entry = bufferedData.getLong();
			e_phoff = bufferedData.getLong();
			e_shoff = bufferedData.getLong();
			e_flags = bufferedData.getInt();
			e_ehsize = bufferedData.getShort();
			e_phentsize = bufferedData.getShort();
			e_phnum = bufferedData.getShort();
			e_shentsize = bufferedData.getShort();
			e_shnum = bufferedData.getShort();
			e_shstrndx = bufferedData.getShort();
	    }

		@Override
		public boolean IsElfFile()
		{
			return ( (ELFMAG0 == e_ident[EI_MAG0]) 
				&& (ELFMAG1 == e_ident[EI_MAG1])
				&& (ELFMAG2 == e_ident[EI_MAG2])
				&& (ELFMAG3 == e_ident[EI_MAG3])
				&& (ELFCLASS64 == e_ident[EI_CLASS])
				&& (ELFDATA2LSB == e_ident[EI_DATA])
				&& (EM_X86_64 == e_machine));
		}
	}

	public boolean IsElfFile()
	{
		// data too short for a header leaves elfStruct unset
		if (elfStruct == null)
			return false;
		return elfStruct.IsElfFile();
	}
	
	/**
	 * Only meaningful once a header was parsed, because elfStruct stays null otherwise.
	 */
	public long GetElfBinaryLength()
	{
		return elfStruct.length();
	}
	
	public long get_e_shoff()
	{
		return elfStruct.e_shoff;
	}

	/**
	 * e_shnum is signed, so a count above 32767 comes back negative.
	 */
	public short get_e_shnum()
	{
		return elfStruct.e_shnum;
	}
	
	public short get_e_shstrndx()
	{
		return elfStruct.e_shstrndx;
	}
    
}
