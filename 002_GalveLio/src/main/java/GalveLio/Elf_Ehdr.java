package GalveLio;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class Elf_Ehdr {
	private static final int EI_MAG0 = 0; /* File identification byte 0 index */
	private static final int EI_MAG1 = 1; /* File identification byte 1 index */
	private static final int EI_MAG2 = 2; /* File identification byte 2 index */
	private static final int EI_MAG3 = 3; /* File identification byte 3 index */
	private static final int EI_CLASS = 4; /*
											 * File class byte index
											 */
	private static final int EI_DATA = 5; /* Data encoding byte index */
	private static final int EI_VERSION = 6; /* File version byte index */
	private static final int EI_OSABI = 7;
	private static final int EI_ABIVERSION = 8;
	private static final int EI_PAD = 9;
	private static final int EI_NIDENT = 16;

	private static final byte ELFMAG0 = 0x7f; /* File magic number */
	private static final byte ELFMAG1 = 0x45;
	private static final byte ELFMAG2 = 0x4c;
	private static final byte ELFMAG3 = 0x46;
	private static final int ELFCLASSNONE = 0; /* Invalid class */
	private static final int ELFCLASS32 = 1; /* 32-bit objects */
	private static final int ELFCLASS64 = 2; /* 64-bit objects */
	private static final int ELFCLASSNUM = 3;
	private static final int ELFDATANONE = 0; /* Invalid data encoding */
	private static final int ELFDATA2LSB = 1; /* 2's complement, little endian */
	private static final int ELFDATA2MSB = 2; /* 2's complement, big endian */
	private static final int ELFDATANUM = 3;
	private static final int EM_NONE = 0; /* No machine */
	private static final int EM_M32 = 1; /* AT&T WE 32100 */
	private static final int EM_SPARC = 2; /* SPARC */
	private static final int EM_386 = 3; /* Intel 80386 */
	private static final int EM_68K = 4; /* Motorola 68000 */
	private static final int EM_88K = 5; /* Motorola 88000 */
	private static final int EM_486 = 6; /* Intel 80486 */
	private static final int EM_860 = 7; /* Intel 80860 */
	private static final int EM_MIPS = 8; /* MIPS R3000 big-endian */
	private static final int EM_X86_64 = 62; /* AMD x86-64 architecture */
	public static final short SHN_XINDEX = -1;

	private Elf_Ehdr_struct elfStruct;

	public Elf_Ehdr(byte[] bBuffer) {
		int sizeOfElfHdr;
		ByteBuffer byteBuf;

		boolean bIs64 = -1 != System.getProperty("os.arch").indexOf("64");
		sizeOfElfHdr = bIs64 ? 64 : 52;

		if (sizeOfElfHdr > bBuffer.length) {
			return; // buffer too small to hold an ELF header
		}

		byteBuf = ByteBuffer.wrap(bBuffer);
		byteBuf.order(ByteOrder.LITTLE_ENDIAN);

		if (bIs64) {
			elfStruct = new Elf64_Ehdr_struct(byteBuf);
		} else {
			elfStruct = new Elf32_Ehdr_struct(byteBuf);
		}
	}

	public boolean IsElfFile() {
		return elfStruct.IsElfFile();
	}

	public long GetElfBinaryLength() {
		return elfStruct.length();
	}

	public long get_e_shoff() {
		return elfStruct.e_shoff;
	}

	public short get_e_shnum() {
		return elfStruct.e_shnum;
	}

	public short get_e_shstrndx() {
		return elfStruct.s_shstrndx;
	}

	private abstract class Elf_Ehdr_struct {
		public byte[] e_ident = new byte[EI_NIDENT];
		public short e_type;
		public short e_machine;
		public int e_version;
		public long e_entry;
		public long e_phoff;
		public long e_shoff;
		public int e_flags;
		public short e_ehsize;
		public short e_phentsize;
		public short e_phnum;
		public short e_shentsize;
		public short e_shnum;
		public short s_shstrndx;

		public abstract boolean IsElfFile();

		public long length() {
			return e_shoff + e_shnum * e_shentsize;
		}

		Elf_Ehdr_struct(ByteBuffer byteBuf) {
			for (int i = 0; i < EI_NIDENT; i++) {
				e_ident[i] = byteBuf.get();
			}
		}
	}

	private class Elf32_Ehdr_struct extends Elf_Ehdr_struct {
		Elf32_Ehdr_struct(ByteBuffer byteBuf) {
			super(byteBuf);

			e_type = byteBuf.getShort();
			e_machine = byteBuf.getShort();
			e_version = byteBuf.getInt();
			e_entry = byteBuf.getInt();
			e_phoff = byteBuf.getInt();
			e_shoff = byteBuf.getInt();
			e_flags = byteBuf.getInt();
			e_ehsize = byteBuf.getShort();
			e_phentsize = byteBuf.getShort();
			e_phnum = byteBuf.getShort();
			e_shentsize = byteBuf.getShort();
			e_shnum = byteBuf.getShort();
			s_shstrndx = byteBuf.getShort();
		}

		public boolean IsElfFile() {
			return (ELFMAG0 == e_ident[EI_MAG0]) && (ELFMAG1 == e_ident[EI_MAG1])
					&& (ELFMAG2 == e_ident[EI_MAG2])
					&& (ELFMAG3 == e_ident[EI_MAG3])
					&& (ELFCLASS32 == e_ident[EI_CLASS])
					&& (ELFDATA2LSB == e_ident[EI_DATA])
					&& (EM_386 == e_machine);

		}
	}

	private class Elf64_Ehdr_struct extends Elf_Ehdr_struct {
		Elf64_Ehdr_struct(ByteBuffer byteBuf) {
			super(byteBuf);

			e_type = byteBuf.getShort();
			e_machine = byteBuf.getShort();
			e_version = byteBuf.getInt();
			e_entry = byteBuf.getLong();
			e_phoff = byteBuf.getLong();
			e_shoff = byteBuf.getLong();
			e_flags = byteBuf.getInt();
			e_ehsize = byteBuf.getShort();
			e_phentsize = byteBuf.getShort();
			e_phnum = byteBuf.getShort();
			e_shentsize = byteBuf.getShort();
			e_shnum = byteBuf.getShort();
			s_shstrndx = byteBuf.getShort();
		}

		public boolean IsElfFile() {
			return (ELFMAG0 == e_ident[EI_MAG0]) && (ELFMAG1 == e_ident[EI_MAG1])
					&& (ELFMAG2 == e_ident[EI_MAG2])
					&& (ELFMAG3 == e_ident[EI_MAG3])
					&& (ELFCLASS64 == e_ident[EI_CLASS])
					&& (ELFDATA2LSB == e_ident[EI_DATA])
					&& (EM_X86_64 == e_machine);

		}
	}
}
