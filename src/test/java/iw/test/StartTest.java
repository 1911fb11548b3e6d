/*
 * Checks what exists right after startup: the JSON content handler is registered, admin:info
 * answers over HTTP with product, license and host details, an unknown service answers 500, and
 * configuration defaults are in place.
 */
package iw.test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.softwareag.util.IDataMap;
import com.wm.app.b2b.server.ContentManager;
import com.wm.data.IData;

import iw.test.util.JsonContentHandler;

import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.junit.jupiter.api.Test;

class StartTest extends ServerTest {

	@Test
	void startupServicesRanAndInfoAnswersOverHttp() throws Exception {
		assertTrue(ContentManager.getHandler("application/json", false) instanceof JsonContentHandler);
		// post returns "status body", so substring(4) drops the three-digit status and the space.
		String reply = post("iw.test.admin:info", "{}");
		assertTrue(reply.startsWith("200 "), reply);
		JSONObject info = (JSONObject) JSONValue.parse(new StringReader(reply.substring(4)));
		JSONObject product = (JSONObject) info.get("product");
		JSONObject license = (JSONObject) info.get("license");
		JSONObject host = (JSONObject) info.get("host");
		assertEquals("IwTest", product.get("name"));
		assertEquals("1.0.0", product.get("version"));
		assertEquals("temporary", license.get("type"));
		// The JSON parser reads whole numbers as Long, hence 50L.
		assertEquals(50L, license.get("n"));
		long installed = (Long) product.get("installation-ts");
		// valid-until is the installation time plus 90 days, formatted as a yyyy-MM-dd date in the
		// default time zone.
		assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(new Date(installed + 90 * 86400000L)), license.get("valid-until"));
		// The port is reported as a string.
		assertEquals(String.valueOf(port), host.get("port"));
		assertEquals("http", host.get("protocol"));
	}

	@Test
	void unknownServiceAnswers500() throws Exception {
		// The error reply is read from the error stream but still starts with the status.
		assertTrue(post("iw.test.admin:nothing", "{}").startsWith("500 "));
	}

	@Test
	void configDefaults() {
		IData p = invoke("iw.test.config:get", new Object[][] {});
		// This suffix is what getDefaults adds to a package name to form the target package.
		assertEquals("_Test", new IDataMap(p).get("generate.test.package.suffix"));
	}
}
