/*
 * Builds real packages with recorded-style case folders, then generates test-suite services from
 * them and checks generation modes, editing, removing, listing, running and namespace lookups.
 * caseFolders creates and activates a package and writes one folder per id, suite turns chosen ids
 * into a definition and a service, and definition reads a generated service back without running
 * it. Each test uses its own package name, so tests do not share suites or folders on the shared
 * server.
 */
package iw.test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.softwareag.util.IDataMap;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.util.coder.IDataXMLCoder;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

class TestSuiteTest extends ServerTest {
	/**
	 * Joins s1 and s2 into "string"; the written expected output is id + "!", so unchanged cases
	 * pass.
	 */
	static final String SERVICE = "iw.test.util.string:multiConcat";

	/** A new package with a folder per id below its test suite path (meta.xml, test-input.xml, test-output.xml). */
	static String caseFolders(String pkg, String... ids) throws IOException {
		// Creating and activating the package makes its folder exist before test files are written
		// into it.
		invoke("wm.server.packages:packageCreate", new Object[][] { { "package", pkg } });
		invoke("wm.server.packages:packageActivate", new Object[][] { { "package", pkg } });
		// Relative to the server root, which is the working directory.
		String path = "packages/" + pkg + "/testfiles/suite";
		for (String id : ids) {
			File dir = new File(path, id);
			dir.mkdirs();
			write(new File(dir, "meta.xml"), new Object[][] { { "id", id }, { "name", "case " + id } });
			write(new File(dir, "test-input.xml"), new Object[][] { { "s1", id }, { "s2", "!" } });
			// Expected output repeats the input and adds "string", so each case passes as written.
			write(new File(dir, "test-output.xml"), new Object[][] { { "s1", id }, { "s2", "!" }, { "string", id + "!" } });
		}
		return path;
	}

	static void write(File file, Object[][] content) throws IOException {
		new IDataXMLCoder().writeToFile(file, IDataFactory.create(content));
	}

	/** Generates the test suite of the runs with these ids and registers it as the service name in pkg. */
	static IDataMap suite(String pkg, String name, String path, String mode, String... ids) {
		// Only ids are passed; the rest of each case comes from its folder under path.
		IData[] runs = Arrays.stream(ids).map(id -> IDataFactory.create(new Object[][] { { "id", id } })).toArray(IData[]::new);
		IDataMap data = new IDataMap(invoke("iw.test.generate.service:createTestSuiteData",
				new Object[][] { { "service-name", SERVICE }, { "test-suite-path", path }, { "runs", runs } }));
		// A null mode passes "mode" with no value.
		return new IDataMap(invoke("iw.test.generate.service:createTestSuiteService", new Object[][] { { "target-package", pkg },
				{ "test-suite-service-name", name }, { "test-suite-path", path }, { "test-suite", data.get("test-suite") }, { "mode", mode } }));
	}

	static IDataMap definition(String name) {
		// With definition-only the suite service returns its definition under "test-suite" instead
		// of running its cases.
		return new IDataMap(new IDataMap(invoke(name, new Object[][] { { "definition-only", "true" } })).getAsIData("test-suite"));
	}

	@Test
	void generation() throws IOException {
		// For package IwTest the defaults are target package IwTest_Test, mode merge and suite
		// service iw_test.test.util.string:multiConcat_ts.
		IDataMap defaults = new IDataMap(new IDataMap(invoke("iw.test.generate.service:getDefaults",
				new Object[][] { { "service-name", SERVICE }, { "package", "IwTest" } })).getAsIData("defaults"));
		assertEquals("iw_test.test.util.string:multiConcat_ts", defaults.get("test-suite-service-name"));
		assertEquals("IwTest_Test", defaults.get("target-package"));
		assertEquals("merge", defaults.get("mode"));
		// Without a package, getDefaults fails.
		assertEquals("false", new IDataMap(invoke("iw.test.generate.service:getDefaults", new Object[][] { { "service-name", SERVICE } })).get("$success"));

		String path = caseFolders("GenPkg", "r1", "r2", "r3");
		// Only r2 is selected, so one case results; its name comes from meta.xml and its expected
		// file is r2/test-output.xml, relative to the suite path.
		IDataMap data = new IDataMap(new IDataMap(invoke("iw.test.generate.service:createTestSuiteData", new Object[][] { { "service-name", SERVICE },
				{ "test-suite-path", path }, { "runs", new IData[] { IDataFactory.create(new Object[][] { { "id", "r2" } }) } },
				{ "test-suite-name", "orders.suite" } })).getAsIData("test-suite"));
		assertEquals("orders.suite", data.get("name"));
		IDataMap testCase = new IDataMap(data.getAsIDataArray("test-cases")[0]);
		assertEquals(1, data.getAsIDataArray("test-cases").length);
		assertEquals("case r2", testCase.get("name"));
		assertEquals(SERVICE, testCase.get("service"));
		assertEquals("r2/test-output.xml", new IDataMap(testCase.getAsIData("expected")).get("file-name"));

		// abort-if-exists creates the suite once and fails when it already exists; merge then adds
		// r3 to r1 and r2 without doubling r2, giving 3 cases.
		assertEquals("true", suite("GenPkg", "gen.pkg:ts", path, "abort-if-exists", "r1", "r2").get("$success"));
		assertEquals("false", suite("GenPkg", "gen.pkg:ts", path, "abort-if-exists", "r3").get("$success"));
		assertEquals("true", suite("GenPkg", "gen.pkg:ts", path, "merge", "r2", "r3").get("$success"));
		assertEquals(3, definition("gen.pkg:ts").getAsIDataArray("test-cases").length);
	}

	@Test
	void testSuiteServices() throws IOException {
		String path = caseFolders("SuitePkg", "a", "b");
		suite("SuitePkg", "suite.pkg:ts", path, null, "a", "b");
		// Listed suites are named by their local name "ts", without the folder part.
		IDataMap listed = new IDataMap(new IDataMap(invoke("iw.test.ui.testsuite:list", new Object[][] { { "packageFilter", "SuitePkg" } }))
				.getAsIDataArray("test-packages")[0]);
		assertEquals("SuitePkg", listed.get("package"));
		assertEquals("ts", new IDataMap(listed.getAsIDataArray("test-suite-service")[0]).get("name"));
		// After uncache, the next list builds the cache again and still finds the package.
		invoke("iw.test.ui.testsuite:uncache", new Object[][] {});
		// the next list builds the cache again
		assertEquals(1, new IDataMap(invoke("iw.test.ui.testsuite:list", new Object[][] { { "packageFilter", "SuitePkg" } })).getAsIDataArray("test-packages").length);
		invoke("iw.test.ui.testsuite:cache", new Object[][] {});

		IDataMap def = definition("suite.pkg:ts");
		// The test relies on this rename reaching def, which is then saved.
		new IDataMap(def.getAsIDataArray("test-cases")[1]).put("name", "renamed");
		IDataMap saved = new IDataMap(invoke("iw.test.ui.testsuite:save", new Object[][] { { "test-suite-service", "suite.pkg:ts" }, { "test-suite", def } }));
		assertEquals("true", saved.get("$success"));
		assertEquals("renamed", new IDataMap(definition("suite.pkg:ts").getAsIDataArray("test-cases")[1]).get("name"));
		// A definition with a case lacking its name is refused.
		new IDataMap((def = definition("suite.pkg:ts")).getAsIDataArray("test-cases")[1]).remove("name");
		saved = new IDataMap(invoke("iw.test.ui.testsuite:save", new Object[][] { { "test-suite-service", "suite.pkg:ts" }, { "test-suite", def } }));
		assertEquals("false", saved.get("$success"));

		// Removing index 0 deletes case a and its folder; b, carrying the new name, becomes index
		// 0.
		IDataMap removed = new IDataMap(invoke("iw.test.ui.testsuite:remove", new Object[][] { { "test-suite-service", "suite.pkg:ts" }, { "index", "0" } }));
		assertEquals("true", removed.get("$success"));
		assertFalse(new File(path, "a").exists());
		assertTrue(new File(path, "b/test-input.xml").exists());
		assertEquals("renamed", new IDataMap(definition("suite.pkg:ts").getAsIDataArray("test-cases")[0]).get("name"));
		// a suite with no test cases is removed
		(def = definition("suite.pkg:ts")).remove("test-cases");
		invoke("iw.test.ui.testsuite:save", new Object[][] { { "test-suite-service", "suite.pkg:ts" }, { "test-suite", def } });
		removed = new IDataMap(invoke("iw.test.ui.testsuite:remove", new Object[][] { { "test-suite-service", "suite.pkg:ts" } }));
		assertEquals("true", removed.get("$success"));
		// removing the last test case's files keeps the test suite folder
		suite("SuitePkg", "suite.pkg:ts", path, null, "b");
		invoke("iw.test.ui.testsuite:remove", new Object[][] { { "test-suite-service", "suite.pkg:ts" } });
		assertFalse(new File(path, "b").exists());
		assertTrue(new File(path).isDirectory());
		assertEquals(0, new IDataMap(invoke("iw.test.ui.testsuite:list", new Object[][] { { "packageFilter", "SuitePkg" } })).getAsIDataArray("test-packages").length);
	}

	@Test
	void runningASuite() throws IOException {
		String path = caseFolders("RunPkg", "x", "e");
		// Case e gets test-error.xml in place of test-output.xml; run normally, x passes and e
		// fails, so total is 2 and passed 1.
		new File(path, "e/test-output.xml").renameTo(new File(path, "e/test-error.xml"));
		suite("RunPkg", "run.pkg:ts", path, null, "x", "e");
		invoke("iw.test.results.pub:clear", new Object[][] {});
		invoke("run.pkg:ts", new Object[][] {});
		IDataMap results = new IDataMap(new IDataMap(invoke("iw.test.results.pub:get", new Object[][] {})).getAsIData("results"));
		assertEquals(2, results.get("total"));
		assertEquals(1, results.get("passed"));
		IDataMap suite = new IDataMap(results.getAsIDataArray("testSuites")[0]);
		// Each case's result is true only for "case x".
		for (IData c : suite.getAsIDataArray("testCases"))
			assertEquals("case x".equals(new IDataMap(c).get("name")), new IDataMap(c).get("result"));

		// x's expected "string" becomes "y!", so x now fails and the failing assertion's name
		// shows the expected value.
		write(new File(path, "x/test-output.xml"), new Object[][] { { "s1", "x" }, { "s2", "!" }, { "string", "y!" } });
		invoke("iw.test.results.pub:clear", new Object[][] {});
		// With index 1 the run records case x as its only failure.
		invoke("run.pkg:ts", new Object[][] { { "index", "1" } });
		results = new IDataMap(new IDataMap(invoke("iw.test.results.pub:get", new Object[][] {})).getAsIData("results"));
		assertEquals(1, results.get("failed"));
		IDataMap failed = new IDataMap(new IDataMap(results.getAsIDataArray("testSuites")[0]).getAsIDataArray("testCases")[0]);
		assertEquals("case x", failed.get("name"));
		assertTrue(Arrays.stream(failed.getAsIDataArray("assertions"))
				.anyMatch(a -> Boolean.FALSE.equals(new IDataMap(a).get("result")) && new IDataMap(a).getAsString("name").contains("y!")));
	}

	@Test
	void namespaceBrowsing() throws IOException {
		// caseFolders creates NsPkg and its folder n, then the suite service is generated in it.
		suite("NsPkg", "ns.pkg:ts", caseFolders("NsPkg", "n"), null, "n");
		// The generated service is reported in its package and flagged as a test suite.
		IDataMap node = new IDataMap(new IDataMap(invoke("iw.test.ui.ns:getLocalNode", new Object[][] { { "nsname", "ns.pkg:ts" } })).getAsIData("node"));
		assertEquals(true, node.get("exists"));
		assertEquals("NsPkg", node.get("package"));
		assertEquals(true, node.get("is-iw-test-suite"));
		// A Java service gets svc_type java and is not a test suite.
		node = new IDataMap(new IDataMap(invoke("iw.test.ui.ns:getLocalNode", new Object[][] { { "nsname", SERVICE } })).getAsIData("node"));
		assertEquals("IwTest", node.get("package"));
		assertEquals("java", node.get("svc_type"));
		assertEquals(false, node.get("is-iw-test-suite"));
		// A folder reports node_type interface.
		node = new IDataMap(new IDataMap(invoke("iw.test.ui.ns:getLocalNode", new Object[][] { { "nsname", "iw.test.util.string" } })).getAsIData("node"));
		assertEquals("interface", node.get("node_type"));
		assertEquals("IwTest", node.get("package"));
		// The service appears in the IwTest service list, and the new package appears among all
		// packages.
		assertTrue(Arrays.asList(new IDataMap(invoke("iw.test.ui.ns:listServices", new Object[][] { { "package", "IwTest" } })).getAsStringArray("services")).contains(SERVICE));
		IData[] packages = new IDataMap(invoke("iw.test.ui.ns:listPackages", new Object[][] {})).getAsIDataArray("packages");
		assertTrue(Arrays.stream(packages).anyMatch(p -> "NsPkg".equals(new IDataMap(p).get("name"))));
	}
}
