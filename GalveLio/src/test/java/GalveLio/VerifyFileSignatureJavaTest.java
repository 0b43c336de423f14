/*
 * Checks VerifyFileSignatureJava.IsValid on files signed by the SignedFiles helper, and SignFile's
 * open, re-sign and write path. One signer is made and trusted once for the class and untrusted
 * after it. Any test that untrusts it, or trusts another signer, trusts it again in a finally
 * block so that later tests still see it trusted. Files go to a class-wide temporary folder.
 */
package GalveLio;

import static GalveLio.SignedFiles.COMMON_NAME;
import static GalveLio.SignedFiles.KILLDATE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class VerifyFileSignatureJavaTest {
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	private static SignedFiles signer;
	/**
	 * In seconds, the unit in which the stamps here are set against KILLDATE; a stamp one second
	 * before it fails below.
	 */
	private final long now = System.currentTimeMillis() / 1000;
	private final byte[] script = SignedFiles.bashScript("exit 0\n", now);

	@BeforeClass
	public static void makeSigner() throws Exception {
		signer = new SignedFiles(tmp.newFolder());
		signer.trust();
	}

	@AfterClass
	public static void untrust() {
		SignedFiles.untrust();
	}

	private static File write(byte[] data) throws Exception {
		File f = tmp.newFile();
		Files.write(f.toPath(), data);
		return f;
	}

	// As Examiner.verifyFile calls it on Linux
	private static boolean verify(byte[] data, String commonName) throws Exception {
		return new VerifyFileSignatureJava().IsValid(write(data).getPath(), commonName, KILLDATE);
	}

	@Test
	public void signedBashScriptAndElfFilePass() throws Exception {
		assertTrue(verify(signer.sign(script, "cstub"), COMMON_NAME));
		assertTrue(verify(signer.sign(SignedFiles.elfFile(now), "cstub"), COMMON_NAME));
		// the file's class, not the JVM's, sets the layout
		assertTrue(verify(signer.sign(SignedFiles.elfFile(now, false), "cstub"), COMMON_NAME));
	}

	@Test
	public void wrongSignerOldTimestampChangedByteUnsignedAndUntrustedFail() throws Exception {
		assertFalse(verify(signer.sign(script, "cstub"), "Cisco Systems"));
		assertFalse(verify(signer.sign(SignedFiles.bashScript("exit 0\n", KILLDATE - 1), "cstub"), COMMON_NAME));
		byte[] changed = signer.sign(script, "cstub");
		// This byte lies inside the script bytes that were signed, so the signature no longer
		// matches.
		changed[script.length - 2]++;
		assertFalse(verify(changed, COMMON_NAME));
		assertFalse(verify(SignedFiles.elfFile(now), COMMON_NAME));
		assertFalse(verify(script, COMMON_NAME)); // shorter than the 1000 bytes a header is looked for in
		byte[] noTimestamp = SignedFiles.elfFile(now);
		noTimestamp[64 + 11]++; // "__timestamp" becomes "__timestamq"
		assertFalse(verify(signer.sign(noTimestamp, "cstub"), COMMON_NAME));
		// With the signer no longer trusted, a well-formed signature still fails; trusting it
		// again in finally keeps the later tests working.
		SignedFiles.untrust();
		try {
			assertFalse(verify(signer.sign(script, "cstub"), COMMON_NAME));
		} finally {
			signer.trust();
		}
	}

	@Test
	public void quotedValueAfterTheCommonNameIsNotTakenForIt() throws Exception {
		// A second signer whose subject has an escaped comma after the common name; only "Other"
		// may match as the common name.
		SignedFiles other = new SignedFiles(tmp.newFolder(), "CN=Other, O=Cisco Systems\\, Inc.");
		other.trust();
		byte[] signedAfter = SignedFiles.bashScript("exit 0\n", System.currentTimeMillis() / 1000); // stamped after the certificate's start
		try {
			assertFalse(verify(other.sign(signedAfter, "cstub"), COMMON_NAME));
			assertTrue(verify(other.sign(signedAfter, "cstub"), "Other"));
		} finally {
			signer.trust();
		}
	}

	@Test
	public void unsignedScriptSignedThroughSignFilePasses() throws Exception {
		// Zeroing BASH_BASE_SIZE makes the script read as unsigned, so Open throws, yet it still
		// leaves the binary to GetBinary.
		byte[] unsigned = new String(script).replaceFirst("BASH_BASE_SIZE=0x\\w+", "BASH_BASE_SIZE=0x00000000").getBytes();
		SignFile signFile = new SignFile();
		try {
			signFile.Open(write(unsigned).getPath());
		} catch (CodeSignException e) {
			// not signed yet
		}
		byte[] binary = signFile.GetBinary();
		byte[] signed = signer.sign(binary, "cstub");
		// sign appends the signature after the binary, so the tail past binary.length is the TLV
		// alone.
		signFile.SetTlv(Arrays.copyOfRange(signed, binary.length, signed.length));
		File written = new File(tmp.getRoot(), "signed");
		signFile.Write(written.getPath());
		assertTrue(new VerifyFileSignatureJava().IsValid(written.getPath(), COMMON_NAME, KILLDATE));
	}

	@Test
	public void resignedFileKeepsItsBinaryAndCarriesTheNewTlv() throws Exception {
		byte[] elf = SignedFiles.elfFile(now);
		SignFile signFile = new SignFile();
		signFile.Open(write(signer.sign(elf, "cstub")).getPath());
		// A TLV holding only a cookie and a three-byte certificate; reopening shows that Write
		// replaced the old signature and left the ELF bytes as they were.
		CodeSignTlv tlv = new CodeSignTlv(null);
		tlv.AddCookie();
		tlv.SetCert(new byte[] { 1, 2, 3 });
		signFile.SetTlv(tlv);
		File resigned = new File(tmp.getRoot(), "resigned");
		signFile.Write(resigned.getPath());

		SignFile reopened = new SignFile();
		reopened.Open(resigned.getPath());
		assertArrayEquals(elf, reopened.GetBinary());
		assertTrue(reopened.GetTlv().IsValid());
		assertArrayEquals(new byte[] { 1, 2, 3 }, reopened.GetTlv().GetCert());
	}
}
