/*
 * Exercises the IwTest update services against a local HTTPS server that serves the files under
 * the updates directory. makeSite builds that site once: latest.url naming a distribution zip,
 * release notes, the zip holding three package zips, and hex MD5 and SHA-512 files of it. All
 * tests share the server in a static field, and startUpdateServer starts one only while that field
 * is null. Because of that, checkForUpdate can stop it mid-test and the next test still gets a
 * running server.
 */
package iw.test;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.softwareag.util.IDataMap;
import com.sun.net.httpserver.HttpsServer;
import com.wm.app.b2b.server.Package;
import com.wm.app.b2b.server.PackageManager;
import com.wm.data.IDataFactory;
import com.wm.util.coder.IDataXMLCoder;

import example.updates.UpdateServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Update check, download and install, agent installation, against the update server stand-in on port 443. */
class UpdateTest extends ServerTest {
	private static final File SITE = new File("updates");
	/**
	 * Its path under SITE matches the path written to latest.url, so the URL the service reads
	 * leads to this file.
	 */
	private static final File DIST = new File(SITE, "iwtest/1.1.0/IwTest-1.1.0-distribution.zip");
	private static HttpsServer updates;

	@BeforeAll
	static void makeSite() throws Exception {
		DIST.getParentFile().mkdirs();
		// The trailing newline is not kept: checkForUpdate expects the stored latest.url setting
		// without it.
		FileUtils.write(new File(SITE, "iwtest/latest.url"), "/iwtest/1.1.0/IwTest-1.1.0-distribution.zip\n", UTF_8);
		FileUtils.write(new File(SITE, "iwtest/iwtest-release-notes.txt"), "IwTest 1.1.0", UTF_8);
		// Each entry is one package zip named <package>_1.1.0.zip, the name form
		// downloadAndInstall later expects under replicate.
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(DIST))) {
			for (String name : new String[] { "IwTest", "IwTestAgent", "IwTestSamples" }) {
				zip.putNextEntry(new ZipEntry(name + "_1.1.0.zip"));
				zip.write(packageZip(name));
			}
		}
		// This runs after the try has closed the zip, so each digest covers the finished file.
		// HexFormat gives lowercase hex: 32 characters for MD5 and 128 for SHA-512.
		for (String[] digest : new String[][] { { "MD5", ".md5" }, { "SHA-512", ".sha512" } })
			FileUtils.write(new File(DIST.getPath() + digest[1]), HexFormat.of().formatHex(
					MessageDigest.getInstance(digest[0]).digest(FileUtils.readFileToByteArray(DIST))), UTF_8);
	}

	@BeforeEach
	void startUpdateServer() throws Exception {
		// If javax.net.ssl.trustStore is unset, new File(null) throws NullPointerException before
		// any server starts.
		if (updates == null)
			updates = UpdateServer.start(SITE, 443, new File(System.getProperty("javax.net.ssl.trustStore")).getParentFile());
	}

	@AfterAll
	static void stopUpdateServer() {
		if (updates != null)
			updates.stop(0);
		// Resetting the field lets the next startUpdateServer start a fresh server; checkForUpdate
		// calls this directly to make the site unreachable.
		updates = null;
	}

	/** A package zip holding the files of the repository's packages/<name>, or else a manifest alone. */
	private static byte[] packageZip(String name) throws IOException {
		// If project.basedir is unset, File(String, String) takes the child alone, so
		// packages/<name> is looked up in the working directory instead.
		File dir = new File(System.getProperty("project.basedir"), "packages/" + name);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			if (!dir.isDirectory()) {
				zip.putNextEntry(new ZipEntry("manifest.v3"));
				new IDataXMLCoder().encode(zip, IDataFactory.create(new Object[][] { { "version", "1.1.0" } }));
			} else
				for (File f : FileUtils.listFiles(dir, null, true)) {
					// Entry names are relative to the package folder, so the zip has no top-level
					// folder of its own. FileUtils.listFiles returns files only, so no directory
					// entries are written.
					zip.putNextEntry(new ZipEntry(dir.toPath().relativize(f.toPath()).toString()));
					zip.write(FileUtils.readFileToByteArray(f));
				}
		}
		// The bytes are read only after the try has closed the zip, which writes its central
		// directory; bytes taken inside the try would be a truncated archive.
		return bytes.toByteArray();
	}

	@Test
	void checkForUpdate() throws Exception {
		IDataMap out = new IDataMap(invoke("iw.test.admin:checkForUpdate", new Object[][] {}));
		assertEquals("true", out.get("update-available"));
		assertEquals("1.1.0", out.get("available-version"));
		assertEquals("/iwtest/1.1.0/IwTest-1.1.0-distribution.zip", new IDataMap(invoke("iw.test.config:get", new Object[][] {})).get("latest.url"));
		assertTrue(new File("packages/IwTest/resources/iwtest-release-notes.txt").isFile());
		IDataMap info = new IDataMap(invoke("iw.test.admin:info", new Object[][] {}));
		assertEquals("1.1.0", new IDataMap(info.getAsIData("product")).get("latest-version"));

		// the daily check starts and stops with its setting
		for (String[] on : new String[][] { { "true", "m20" }, { "false", "m21" } }) {
			// Each round reads the whole configuration, changes one key and passes it all back to
			// set.
			IDataMap settings = new IDataMap(invoke("iw.test.config:get", new Object[][] {}));
			settings.put("ui.update.check.enabled", on[0]);
			invoke("iw.test.config:set", settings);
			// Enabling must log message m20 and disabling must log m21; the whole log file is
			// searched.
			assertTrue(FileUtils.readFileToString(new File("logs/iwtest.log"), UTF_8).contains(logging.getMessage(on[1])));
		}

		// versions compare number by number: 1.10.0 is newer than 1.9.0, so its release notes are fetched
		for (String version : new String[] { "1.9.0", "1.10.0" }) {
			// Compared as text, 1.10.0 would rank below 1.9.0, because '1' sorts before '9' at the
			// third character. The notes would then keep the 1.9.0 text that the assertion rules
			// out.
			FileUtils.write(new File(SITE, "iwtest/latest.url"), "/iwtest/" + version + "/IwTest-" + version + "-distribution.zip\n", UTF_8);
			FileUtils.write(new File(SITE, "iwtest/iwtest-release-notes.txt"), "IwTest " + version, UTF_8);
			invoke("iw.test.admin:checkForUpdate", new Object[][] {});
		}
		assertEquals("IwTest 1.10.0", FileUtils.readFileToString(new File("packages/IwTest/resources/iwtest-release-notes.txt"), UTF_8));
		// This puts the 1.1.0 site back, since the loop overwrote latest.url and the release notes
		// that later tests rely on.
		makeSite();

		// With the server gone, the check must report $success false and a message naming the full
		// latest.url address on the update host.
		stopUpdateServer();
		out = new IDataMap(invoke("iw.test.admin:checkForUpdate", new Object[][] {}));
		assertEquals("false", out.get("$success"));
		assertTrue(out.getAsString("$message").contains("https://updates.example/iwtest/latest.url"));
	}

	@Test
	void downloadAndInstall() throws Exception {
		invoke("iw.test.admin:checkForUpdate", new Object[][] {});
		File md5 = new File(DIST.getPath() + ".md5");
		String good = FileUtils.readFileToString(md5, UTF_8);
		// A wrong MD5 must abort the install before anything is unpacked or placed in
		// replicate/inbound.
		FileUtils.write(md5, "00000000000000000000000000000000", UTF_8);
		IDataMap out = new IDataMap(invoke("iw.test.admin:downloadAndInstall", new Object[][] {}));
		assertEquals("false", out.get("$success"));
		assertTrue(out.getAsString("$message").contains("MD5"));
		assertFalse(new File("packages/IwTestSamples").exists());
		assertFalse(new File("replicate/inbound/IwTestAgent_1.1.0.zip").exists());

		FileUtils.write(md5, good, UTF_8);
		Package before = PackageManager.getPackage("IwTest");
		assertEquals("true", new IDataMap(invoke("iw.test.admin:downloadAndInstall", new Object[][] {})).get("$success"));
		assertNotNull(PackageManager.getPackage("IwTestSamples"));
		assertNotNull(PackageManager.getPackage("IwTestAgent"));
		// IwTest itself is installed two seconds later; its file is archived once it is loaded again
		File archived = new File("replicate/archive/IwTest_1.1.0.zip");
		// Polls at most 100 times, 100 ms apart, so about ten seconds, for the delayed IwTest
		// install.
		for (int i = 0; i < 100 && !archived.isFile(); i++)
			Thread.sleep(100);
		assertTrue(archived.isFile());
		assertNotSame(before, PackageManager.getPackage("IwTest"));
	}

	@Test
	void installAgent() throws Exception {
		// Appends an alias agenthost that points at this test server's own port. The leading
		// newline keeps it off any last line already in the file.
		FileUtils.write(new File("config/remote.cnf"), "\nagenthost.host=localhost\nagenthost.port=" + port + "\n", UTF_8, true);
		String file = "IwTestAgent_" + PackageManager.getPackage("IwTest").getVersion() + ".zip";
		Object[][] in = { { "$alias", "agenthost" } };
		// No such zip is in packages/IwTest/resources yet, so the install fails and names the file
		// it looked for.
		IDataMap out = new IDataMap(invoke("iw.test.admin:installAgent", in));
		assertEquals("false", out.get("$success"));
		assertTrue(out.getAsString("$message").contains(file));

		FileUtils.writeByteArrayToFile(new File("packages/IwTest/resources", file), packageZip("IwTestAgent"));
		assertEquals("true", new IDataMap(invoke("iw.test.admin:installAgent", in)).get("$success"));
		assertTrue(new File("replicate/archive", file).isFile());
		assertNotNull(PackageManager.getPackage("IwTestAgent"));
	}
}
