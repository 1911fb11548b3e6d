/*
 * Checks how the server treats a saved license file: a well-formed license that is not valid is
 * stored but leaves the trial limits in force, and a malformed one is refused without writing
 * anything.
 */
package iw.test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.softwareag.util.IDataMap;

import java.io.File;

import org.junit.jupiter.api.Test;

class LicenseTest extends ServerTest {

	/**
	 * Well-formed license JSON whose Signature the server reports as not valid.
	 */
	private static final String LICENSE = "{\"IwLicense\":{\"Product\":\"IwTest\",\"Version\":\"1.0\",\"Licensee\":\"ACME\","
			+ "\"Features\":[\"Recorder\"],\"ValidUntil\":\"2099-12-31\",\"Signature\":\"" + "00".repeat(256) + "\"}}";

	@Test
	void savedLicenseWithoutValidSignatureKeepsTrialLimits() {
		// The finally block deletes this file, so later tests and classes see no saved license.
		File file = new File("config/iw-test-license.json");
		try {
			IDataMap saved = new IDataMap(invoke("iw.test.admin:saveLicense", new Object[][] { { "license", LICENSE } }));
			assertEquals("true", saved.get("$success"));
			assertTrue(file.exists());
			IDataMap info = new IDataMap(invoke("iw.test.admin:info", new Object[][] {}));
			IDataMap license = new IDataMap(info.getAsIData("license"));
			assertEquals("ACME", license.get("licensee"));
			assertEquals(false, license.get("valid"));
			// The trial values still apply: n stays 50 and valid-until-ts is the installation time
			// plus 90 days (90 × 86,400,000 ms).
			assertEquals(50, license.get("n"));
			long installed = new IDataMap(info.getAsIData("product")).getAsLong("installation-ts");
			assertEquals(installed + 90 * 86400000L, license.get("valid-until-ts"));
		} finally {
			file.delete();
			// saveLicense without a "license" input fails.
			IDataMap none = new IDataMap(invoke("iw.test.admin:saveLicense", new Object[][] {}));
			assertEquals("false", none.get("$success"));
		}
		// With the file gone, the license type read directly is back to temporary.
		assertEquals("temporary", admin.getLicense().getLicenseType());
	}

	@Test
	void malformedLicenseIsRefused() {
		// Text that is not JSON is refused, and no license file is created.
		IDataMap saved = new IDataMap(invoke("iw.test.admin:saveLicense", new Object[][] { { "license", "{not json" } }));
		assertEquals("false", saved.get("$success"));
		assertFalse(new File("config/iw-test-license.json").exists());
	}
}
