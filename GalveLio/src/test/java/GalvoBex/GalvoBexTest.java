package GalvoBex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.zip.GZIPOutputStream;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;

import GalveLio.SignedFiles;

/** Runs GalvoBex as the browser did, against a headend on 127.0.0.1 */
public class GalvoBexTest {
	@ClassRule
	public static TemporaryFolder signerDir = new TemporaryFolder();
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static final String STUB_DIR = "/CACHE/hostscan/linux_x64/";
	private static final String[] LIBS = { "libaccurl.so.4.3.0", "libacciscossl.so", "libacciscocrypto.so" };
	/**
	 * The stub writes its arguments to cstub.args beside itself, so a test can read back the
	 * command line it was launched with.
	 */
	private static final String CSTUB_BODY = "echo \"$@\" > \"$(dirname \"$0\")/cstub.args\"\nexit 0\n";
	/**
	 * Read once at class load and put back in tearDown, since setUp replaces it.
	 */
	private static final String HOME = System.getProperty("user.home");
	private static SignedFiles signer;

	/**
	 * File name to response body; a name with no entry gets a 404.
	 */
	private final Map<String, byte[]> served = new HashMap<String, byte[]>();
	private final Map<String, byte[]> signedLibs = new HashMap<String, byte[]>();
	/**
	 * Names in the order asked for, used to tell a cached stub from a downloaded one.
	 */
	private final List<String> requested = new ArrayList<String>();
	private HttpServer headend;
	private File home;
	private String url;
	private byte[] signedStub;

	@BeforeClass
	public static void makeSigner() throws Exception {
		signer = new SignedFiles(signerDir.getRoot());
		signer.trust();
	}

	@AfterClass
	public static void untrust() {
		SignedFiles.untrust();
	}

	@Before
	public void setUp() throws Exception {
		// HostScan ships linux_i386 and linux_x64 stubs only: take the x64 branch on Arm too
		GalvoBex.OsIsLinuxX64 = true;
		// These statics outlive a run; without the reset, a status left at 3 or -1 would end the
		// next test's wait at once.
		GalvoBex.status = 0;
		GalvoBex.errorcode = 0;
		// The manifest field is reached only through reflection; nulling it stops one test's
		// manifest from serving the next.
		Field manifest = GalvoBex.class.getDeclaredField("manifest");
		manifest.setAccessible(true);
		manifest.set(null, null);
		home = tmp.newFolder("home");
		System.setProperty("user.home", home.getPath());

		long now = System.currentTimeMillis() / 1000;
		signedStub = signer.sign(SignedFiles.bashScript(CSTUB_BODY, now), "cstub");
		// One "hash  name" line per file, two spaces apart, in the form md5sum prints.
		String manifestText = md5(signedStub) + "  cstub\n";
		for (String lib : LIBS) {
			// Each library is signed under its own name and served gzipped as name.gz.
			signedLibs.put(lib, signer.sign(SignedFiles.elfFile(now), lib));
			served.put(lib + ".gz", gzip(signedLibs.get(lib)));
			manifestText += md5(signedLibs.get(lib)) + "  " + lib + "\n";
		}
		served.put("manifest", manifestText.getBytes());

		// Port 0 takes any free port, which is read back into url.
		headend = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		headend.createContext(STUB_DIR, exchange -> {
			String name = exchange.getRequestURI().getPath().substring(STUB_DIR.length());
			requested.add(name);
			byte[] body = served.get(name);
			// A length of -1 sends no body, as HttpExchange defines it.
			exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
			if (body != null) {
				exchange.getResponseBody().write(body);
			}
			exchange.close();
		});
		headend.start();
		url = "http://127.0.0.1:" + headend.getAddress().getPort() + "/CACHE/sdesktop/scan";
	}

	@After
	public void tearDown() {
		headend.stop(0);
		System.setProperty("user.home", HOME);
	}

	private static byte[] gzip(byte[] data) throws Exception {
		ByteArrayOutputStream gz = new ByteArrayOutputStream();
		GZIPOutputStream out = new GZIPOutputStream(gz);
		out.write(data);
		out.close();
		return gz.toByteArray();
	}

	private static String md5(byte[] data) throws Exception {
		String hex = "";
		for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
			// Two lowercase hex digits per byte, so the sums match the manifest lines character
			// for character.
			hex += String.format("%02x", b);
		}
		return hex;
	}

	// The page: parameters through the AppletStub, init, start, poll status
	private void runApplet() throws Exception {
		final Map<String, String> params = new HashMap<String, String>();
		params.put("url", url);
		params.put("ticket", "T");
		params.put("stub", "S");
		params.put("group", "G");
		params.put("certhash", "C");
		params.put("version", "4.6");
		GalvoBex applet = new GalvoBex();
		applet.setStub(new AppletStub() {
			public boolean isActive() { return true; }
			public URL getDocumentBase() { return null; }
			public URL getCodeBase() { return null; }
			public String getParameter(String name) { return params.get(name); }
			public AppletContext getAppletContext() { return null; }
			public void appletResize(int width, int height) { }
		});
		applet.init();
		applet.start();
		// Polls for up to 60 seconds until status is 3 (the tests' success) or -1 (failure); on
		// timeout the asserts see whatever status stands.
		long end = System.currentTimeMillis() + 60000;
		while (GalvoBex.status != 3 && GalvoBex.status != -1 && System.currentTimeMillis() < end) {
			Thread.sleep(50);
		}
	}

	private File hostscan(String path) {
		return new File(home, ".cisco/hostscan/" + path);
	}

	@Test
	public void downloadsVerifiesAndLaunchesStubWithTransportLibraries() throws Exception {
		served.put("cstub", signedStub);
		runApplet();
		assertEquals(3, GalvoBex.status);
		assertEquals(0, GalvoBex.errorcode);
		// The stub receives the parameters in this fixed order, not the order they were put in.
		assertEquals("-ticket T -stub S -certhash C -group G -url " + url + "\n",
				new String(Files.readAllBytes(hostscan("bin/cstub.args").toPath())));
		for (String lib : LIBS) {
			assertArrayEquals(signedLibs.get(lib), Files.readAllBytes(hostscan("lib/" + lib).toPath()));
			assertFalse(hostscan("lib/" + lib + ".gz").exists());
		}
	}

	@Test
	public void cachedStubListedInManifestIsNotDownloadedAgain() throws Exception {
		// The cached stub matches its manifest sum, so only the manifest has to be fetched.
		hostscan("bin").mkdirs();
		Files.write(hostscan("bin/cstub").toPath(), signedStub);
		runApplet();
		assertEquals(3, GalvoBex.status);
		assertTrue(requested.contains("manifest"));
		assertFalse(requested.contains("cstub"));
	}

	@Test
	public void unsignedStubIsRefused() throws Exception {
		// The script is served without a signature, so it must be refused with error code -41 and
		// never run.
		served.put("cstub", SignedFiles.bashScript(CSTUB_BODY, System.currentTimeMillis() / 1000));
		runApplet();
		assertEquals(-1, GalvoBex.status);
		assertEquals(-41, GalvoBex.errorcode);
		assertFalse(hostscan("bin/cstub.args").exists());
	}

	@Test
	public void headendWithoutStubFails() throws Exception {
		// No cstub entry, so the stub request gets a 404.
		runApplet();
		assertEquals(-1, GalvoBex.status);
	}

	@Test
	public void unsignedTransportLibraryIsNotInstalled() throws Exception {
		served.put("cstub", signedStub);
		// The gzip holds the bare name bytes with no signature; the run still ends in status 3,
		// but that library is not installed.
		served.put(LIBS[0] + ".gz", gzip(LIBS[0].getBytes()));
		runApplet();
		assertEquals(3, GalvoBex.status);
		assertFalse(hostscan("lib/" + LIBS[0]).exists());
	}

	@Test
	public void macOsElevenTakesTheMavericksAndAboveBranch() throws Exception {
		// System properties are JVM-wide, so the copy is put back in finally.
		Properties saved = (Properties) System.getProperties().clone();
		System.setProperty("os.name", "Mac OS X");
		System.setProperty("os.arch", "x86_64");
		System.setProperty("os.version", "11.2");
		try {
			// a class loader of its own, so that GalvoBex's platform fields are worked out anew
			URLClassLoader loader = new URLClassLoader(new URL[] { GalvoBex.class.getProtectionDomain().getCodeSource().getLocation() }, null);
			Class<?> mac = Class.forName(GalvoBex.class.getName(), true, loader);
			// os.version 11.2 must still set this flag.
			assertTrue(mac.getField("OsIsMacMavericksAndAbove").getBoolean(null));
		} finally {
			System.setProperties(saved);
		}
	}
}
