package GalveLio;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.Arrays;

/**
 * Makes signed test files: a signer with CN "Cisco Systems, Inc.", made by keytool,
 * and a java.home whose cacerts trusts it; the rest of it links to the real one.
 */
public class SignedFiles {
	public static final String COMMON_NAME = "Cisco Systems, Inc.";
	public static final long KILLDATE = 1330491600L;
	private static final String REAL_JAVA_HOME = System.getProperty("java.home");

	public final X509Certificate cert;
	private final PrivateKey key;
	private final File trustedHome;

	public SignedFiles(File dir) throws Exception {
		// The comma in the organisation name is escaped so that keytool keeps "Cisco Systems,
		// Inc." as one CN value and does not split it at the comma.
		this(dir, "CN=Cisco Systems\\, Inc., O=Test");
	}

	public SignedFiles(File dir, String dname) throws Exception {
		File store = new File(dir, "signer.p12");
		Process keytool = new ProcessBuilder(REAL_JAVA_HOME + "/bin/keytool", "-genkeypair",
				"-keystore", store.getPath(), "-storetype", "PKCS12", "-storepass", "secret",
				"-alias", "signer", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
				"-dname", dname).inheritIO().start();
		// keytool runs as its own process, so a nonzero exit fails here instead of surfacing later
		// as an unreadable keystore.
		assertEquals(0, keytool.waitFor());
		KeyStore ks = KeyStore.getInstance("PKCS12");
		FileInputStream in = new FileInputStream(store);
		ks.load(in, "secret".toCharArray());
		in.close();
		key = (PrivateKey) ks.getKey("signer", "secret".toCharArray());
		cert = (X509Certificate) ks.getCertificate("signer");

		trustedHome = new File(dir, "jre");
		File security = new File(trustedHome, "lib/security");
		security.mkdirs();
		// lib and lib/security are made as real directories and the rest is linked in, so only
		// cacerts differs from the real java.home.
		link(new File(REAL_JAVA_HOME), trustedHome, "lib");
		link(new File(REAL_JAVA_HOME, "lib"), new File(trustedHome, "lib"), "security");
		link(new File(REAL_JAVA_HOME, "lib/security"), security, "cacerts");
		KeyStore trust = KeyStore.getInstance("JKS");
		// An empty store holds only the signer, so under trust() no other CA is trusted.
		trust.load(null, null);
		trust.setCertificateEntry("signer", cert);
		FileOutputStream out = new FileOutputStream(new File(security, "cacerts"));
		trust.store(out, "changeit".toCharArray());
		out.close();
	}

	// Links each entry of from into to, but the one named except
	private static void link(File from, File to, String except) throws IOException {
		// list() is null when from is not a directory, which throws here. createSymbolicLink also
		// throws where links are unsupported.
		for (String name : from.list()) {
			if (!name.equals(except)) {
				Files.createSymbolicLink(new File(to, name).toPath(), new File(from, name).toPath());
			}
		}
	}

	/** ValidateCertificate reads cacerts under java.home: make it the one that trusts the signer */
	public void trust() {
		// java.home is JVM-wide: every test sees this cacerts until untrust() or another trust().
		System.setProperty("java.home", trustedHome.getPath());
	}

	public static void untrust() {
		System.setProperty("java.home", REAL_JAVA_HOME);
	}

	/** A signable bash script: BASH_BASE_SIZE holds its own length */
	public static byte[] bashScript(String body, long timestamp) {
		String head = "#!/bin/sh\nBASH_BASE_SIZE=0x%08x\nCISCO_AC_TIMESTAMP=0x%016x\n";
		// %08x always gives 8 digits, so a 0 placeholder yields the same head length. The head is
		// 74 chars, so "exit 0\n" gives 81 = 0x00000051. Chars equal bytes only for ASCII bodies.
		int length = String.format(head, 0, timestamp).length() + body.length();
		return (String.format(head, length, timestamp) + body).getBytes();
	}

	/** An x86-64 ELF file whose section header table ends it, with a __timestamp section */
	public static byte[] elfFile(long timestamp) {
		return elfFile(timestamp, true);
	}

	/** The same as an x86-64 (is64) or an i386 ELF file */
	public static byte[] elfFile(long timestamp, boolean is64) {
		byte[] names = "\0__timestamp\0.shstrtab\0".getBytes();
		int ehsize = is64 ? 64 : 52;
		int shsize = is64 ? 64 : 40;
		// Header, then names, then the 8-byte timestamp. Names is 23 bytes, so shoff is 95 (ELF64)
		// or 83 (ELF32), and the file is 287 or 203 bytes.
		int shoff = ehsize + names.length + 8;
		ByteBuffer b = ByteBuffer.allocate(shoff + 3 * shsize).order(ByteOrder.LITTLE_ENDIAN);
		// Class 2 is ELF64 and 1 is ELF32. Data 1 is little-endian, matching the buffer order.
		b.put(new byte[] { 0x7f, 'E', 'L', 'F', (byte) (is64 ? 2 : 1), 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0 });
		// e_type 2 is executable, e_machine 62 is x86-64 and 3 is i386, e_version is 1.
		b.putShort((short) 2).putShort((short) (is64 ? 62 : 3)).putInt(1);
		// e_entry and e_phoff stay 0: there are no program headers.
		word(b, is64, 0);
		word(b, is64, 0);
		word(b, is64, shoff);
		b.putInt(0).putShort((short) ehsize).putShort((short) 0).putShort((short) 0);
		// Three sections, and e_shstrndx 2 points at .shstrtab.
		b.putShort((short) shsize).putShort((short) 3).putShort((short) 2);
		// The timestamp sits at ehsize + names.length, which is the offset given to section 1.
		b.put(names).putLong(timestamp);
		b.position(shoff + shsize); // section 0 stays null
		// Name offsets into names: 1 is "__timestamp", 13 is ".shstrtab".
		section(b, is64, 1, ehsize + names.length, 8);
		section(b, is64, 13, ehsize, names.length);
		return b.array();
	}

	private static void section(ByteBuffer b, boolean is64, int name, long offset, long size) {
		b.putInt(name).putInt(1);
		word(b, is64, 0);
		word(b, is64, 0);
		word(b, is64, offset);
		word(b, is64, size);
		// sh_link and sh_info. Then sh_addralign 1 and sh_entsize 0.
		b.putInt(0).putInt(0);
		word(b, is64, 1);
		word(b, is64, 0);
	}

	// An address, offset or size: 8 bytes in ELF64, 4 in ELF32
	private static void word(ByteBuffer b, boolean is64, long value) {
		if (is64) {
			b.putLong(value);
		} else {
			// The cast truncates. The offsets and sizes here fit in 32 bits.
			b.putInt((int) value);
		}
	}

	/** The binary with a code sign TLV appended: cookie, certificate, SHA1withRSA signature */
	public byte[] sign(byte[] binary, String fileName) throws Exception {
		Signature sig = Signature.getInstance("SHA1withRSA");
		sig.initSign(key);
		// The signature covers only the unsigned binary, never the TLV appended after it.
		sig.update(binary);
		CodeSignTlv tlv = new CodeSignTlv(null);
		tlv.AddCookie();
		tlv.SetCert(cert.getEncoded());
		tlv.SetSignature(fileName, sig.sign());
		byte[] tlvBytes = tlv.GetCodeSignTlv();
		byte[] signed = Arrays.copyOf(binary, binary.length + tlvBytes.length);
		System.arraycopy(tlvBytes, 0, signed, binary.length, tlvBytes.length);
		return signed;
	}
}
