/*
 * Checks the logging services: writing a log line, listing log files, reading a log over HTTP as
 * plain text, refusing a file name outside the log folder, and raising a logger's level so lower
 * messages are dropped.
 */
package iw.test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.softwareag.util.IDataMap;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

class LoggingTest extends ServerTest {

	@Test
	void logListReadAndSetLevel() throws Exception {
		// Written at warn to the default log file, which must then be listed as iwtest.log.
		invoke("iw.test.logging:log", new Object[][] { { "message", "a line to find" }, { "level", "warn" } });
		String[] files = new IDataMap(invoke("iw.test.logging:getLogFiles", new Object[][] {})).getAsStringArray("log-files");
		assertTrue(Arrays.asList(files).contains("iwtest.log"));

		// Read over HTTP to check the reply is plain text rather than a pipeline.
		HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + port + "/invoke/iw.test.logging/getLogContent?log-file=iwtest.log").openConnection();
		assertEquals("text/plain", c.getContentType());
		assertTrue(new String(c.getInputStream().readAllBytes(), "UTF-8").contains("a line to find"));

		// A name that climbs to the parent folder is refused.
		assertEquals("false", new IDataMap(invoke("iw.test.logging:getLogContent", new Object[][] { { "log-file", "../x" } })).get("$success"));

		// Logged at the default level before setLevel, then again after the logger is raised to
		// error; only the first message must reach logs/iwtest.log.
		invoke("iw.test.logging:log", new Object[][] { { "logger", "iw.test.demo" }, { "message", "kept at info" } });
		invoke("iw.test.logging:setLevel", new Object[][] { { "logger", "iw.test.demo" }, { "level", "error" } });
		invoke("iw.test.logging:log", new Object[][] { { "logger", "iw.test.demo" }, { "message", "dropped at info" } });
		String text = new String(Files.readAllBytes(Paths.get("logs/iwtest.log")), "UTF-8");
		assertTrue(text.contains("kept at info"));
		assertFalse(text.contains("dropped at info"));
	}
}
