/*
 * Checks the execution helpers that test-suite runs use: invoking a service on a nested pipeline,
 * raising errors, finding regular-expression leaves in a document, locating a test case's folder,
 * loading stub data and rewriting expected results. The last test builds a small suite folder on
 * disk with IDataXMLCoder and has the services read and write it.
 */
package iw.test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.softwareag.util.IDataMap;
import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.util.coder.IDataXMLCoder;

import java.io.File;

import org.junit.jupiter.api.Test;

class ExecutionUtilTest extends ServerTest {

	private static IData doc(Object[][] pairs) {
		return IDataFactory.create(pairs);
	}

	@Test
	void invokeAndThrowException() {
		// The service runs on the nested "pipeline" document, which comes back under the same key;
		// multiConcat joins "a" and "b" into "ab".
		IDataMap p = new IDataMap(invoke("iw.test.execution.util:invoke", new Object[][] {
				{ "service", "iw.test.util.string:multiConcat" }, { "pipeline", doc(new Object[][] { { "s1", "a" }, { "s2", "b" } }) } }));
		assertEquals("ab", new IDataMap(p.getAsIData("pipeline")).get("string"));
		// The error raised inside is passed on to the caller as a ServiceException that keeps the
		// message.
		ServiceException e = assertThrows(ServiceException.class, () -> invoke("iw.test.execution.util:invoke", new Object[][] {
				{ "service", "iw.test.execution.util:throwException" }, { "pipeline", doc(new Object[][] { { "message", "boom" } }) } }));
		assertTrue(e.getMessage().contains("boom"));
	}

	@Test
	void pathsWithRegexp() {
		// Called as plain Java; each string leaf's path maps to whether it is written as /.../:
		// "/a" and "/b[1]" are, the plain "y" at "/b[0]" is not.
		IDataMap paths = iw.test.execution.util.getPathsWithRegexp(doc(new Object[][] { { "a", "/x/" }, { "b", new String[] { "y", "/z/" } } }));
		assertEquals(java.util.Map.of("/a", true, "/b[0]", false, "/b[1]", true), paths);
	}

	@Test
	void testCaseDirStubDataAndRepair() throws Exception {
		// Relative to the working directory, which is the scratch server root: run 00001 with
		// meta.xml id r1, plus a stub folder stub-a.b.c/00001 holding a stub output.
		File run = new File("suites/s1/00001");
		run.mkdirs();
		IDataXMLCoder coder = new IDataXMLCoder();
		coder.writeToFile(new File(run, "meta.xml"), doc(new Object[][] { { "id", "r1" } }));
		File stub = new File(run, "stub-a.b.c/00001");
		stub.mkdirs();
		coder.writeToFile(new File(stub, "test-output.xml"), doc(new Object[][] { { "out", "1" } }));

		// The folder whose meta.xml id matches is written as "dir" into this test case document,
		// so the result is read from testCase itself.
		IData testCase = doc(new Object[][] { { "id", "r1" } });
		invoke("iw.test.execution.util:getTestCaseDir", new Object[][] { { "base-dir", "suites/s1" },
				{ "test-suite", doc(new Object[][] { { "test-cases", new IData[] { testCase } } }) } });
		assertEquals("00001", new IDataMap(testCase).get("dir"));

		// stub-base-dir is resolved under base-dir; each numbered subfolder becomes an entry of
		// stub-data named after the folder, with its test-output.xml under "output".
		IDataMap stubs = new IDataMap(invoke("iw.test.execution.util:getStubData",
				new Object[][] { { "base-dir", "suites/s1" }, { "stub-base-dir", "00001/stub-a.b.c" } }));
		IDataMap data = new IDataMap(new IDataMap(stubs.getAsIData("stub-data")).getAsIData("00001"));
		assertEquals("1", new IDataMap(data.getAsIData("output")).get("out"));

		// The file is written from actual, but where an expected regular expression matches the
		// actual value the expression is kept ("xx" and "y"); the actual "b" looks like an
		// expression, so it is stored with a leading backslash to stay literal.
		invoke("iw.test.execution.util:repairExpectedResults", new Object[][] { { "base-dir", "suites/s1" }, { "file-name", "00001/test-output.xml" },
				{ "expected", doc(new Object[][] { { "a", "/^x+$/" }, { "list", new String[] { "/^y$/" } } }) },
				{ "actual", doc(new Object[][] { { "a", "xx" }, { "b", "/taken literally/" }, { "list", new String[] { "y" } } }) } });
		IDataMap repaired = new IDataMap(coder.readFromFile(new File(run, "test-output.xml")));
		assertEquals("/^x+$/", repaired.get("a"));
		assertEquals("\\/taken literally/", repaired.get("b"));
		assertEquals("/^y$/", repaired.getAsStringArray("list")[0]);
	}
}
