/*
 * Decodes one ELF section header from a byte array at a given offset. It picks the 32-bit or
 * 64-bit layout from the class byte in the identification bytes at the start of the array. The
 * constructor wraps the header bytes in a little-endian buffer and passes it to the matching
 * nested struct. That struct's constructor reads every field in declaration order, and the getters
 * then return the stored values.
 */
package GalveLio;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class Elf_Shdr {
	public abstract class Elf_Shdr_struct {
		int sh_name;
		int sh_type;
		long sh_flags;
		long sh_addr;
		long sh_offset;
		long sh_size;
		int sh_link;
		int sh_info;
		long sh_addralign;
		long sh_entsize;
	}

	private class Elf32_Shdr_struct extends Elf_Shdr_struct {
		Elf32_Shdr_struct(ByteBuffer byteBuf) {

			sh_name = byteBuf.getInt();
			sh_type = byteBuf.getInt();
			// Each 32-bit field is read as a signed int and sign-extended into the long fields.
			sh_flags = byteBuf.getInt();
			sh_addr = byteBuf.getInt();
			sh_offset = byteBuf.getInt();
			sh_size = byteBuf.getInt();
			sh_link = byteBuf.getInt();
			sh_info = byteBuf.getInt();
			sh_addralign = byteBuf.getInt();
			sh_entsize = byteBuf.getInt();
		}
	}

	private class Elf64_Shdr_struct extends Elf_Shdr_struct {
		Elf64_Shdr_struct(ByteBuffer byteBuf) {

			sh_name = byteBuf.getInt();
			sh_type = byteBuf.getInt();
			sh_flags = byteBuf.getLong();
			sh_addr = byteBuf.getLong();
			sh_offset = byteBuf.getLong();
			sh_size = byteBuf.getLong();
			sh_link = byteBuf.getInt();
			sh_info = byteBuf.getInt();
			sh_addralign = byteBuf.getLong();
			sh_entsize = byteBuf.getLong();
		}
	}

	private static boolean bIs64(byte[] inData) {
		return Elf_Ehdr.ELFCLASS64 == inData[Elf_Ehdr.EI_CLASS];
	}

	public static int size(byte[] inData) {
		if (bIs64(inData)) {
			// Four ints and six longs make 4*4 + 6*8 = 64 bytes.
			return 64;
		}
		return 40; // sizeof (Elf32_Shdr_struct)
	}

	int get_sh_name() {
		return _shdr.sh_name;
	}

	int get_sh_type() {
		return _shdr.sh_type;
	}

	long get_sh_flags() {
		return _shdr.sh_flags;
	}

	long get_sh_addr() {
		return _shdr.sh_addr;
	}

	long get_sh_offset() {
		return _shdr.sh_offset;
	}

	long get_sh_size() {
		return _shdr.sh_size;
	}

	int get_sh_link() {
		return _shdr.sh_link;
	}

	int get_sh_info() {
		return _shdr.sh_info;
	}

	long get_sh_addralign() {
		return _shdr.sh_addralign;
	}

	long get_sh_entsize() {
		return _shdr.sh_entsize;
	}

	private Elf_Shdr_struct _shdr;

	public Elf_Shdr(byte[] inData, int inOffset) {
		// The buffer starts at inOffset and is limited to one header, so wrap throws
		// IndexOutOfBoundsException if the array is too short.
		ByteBuffer bb = ByteBuffer.wrap(inData, inOffset, Elf_Shdr.size(inData));
		bb.order(ByteOrder.LITTLE_ENDIAN);
		if (bIs64(inData)) {
			_shdr = new Elf64_Shdr_struct(bb);
		} else {
			_shdr = new Elf32_Shdr_struct(bb);
		}
	}
}
