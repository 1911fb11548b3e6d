/*
 * Checks that assertions are collected per test suite and case, with the case's time taken from a
 * timer, and that results can be read and cleared. Suite and case names are set first, then three
 * assertions are recorded, one of them failing.
 */
package iw.test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.softwareag.util.IDataMap;
import com.wm.data.IData;
import com.wm.data.IDataFactory;

import org.junit.jupiter.api.Test;

class ResultsTest extends ServerTest {

	@Test
	void contextTimingAndResults() throws Exception {
		invoke("iw.test.context.pub:setTestSuite", new Object[][] { { "$name", "suite-r" } });
		invoke("iw.test.context.pub:setTestCase", new Object[][] { { "$name", "case-r" } });
		// The timer state from time:get is handed back to time:set after the sleep, so the case's
		// time is at least the 5 ms slept.
		IData timer = invoke("iw.test.time:get", new Object[][] {});
		// "x" against "y" fails, then one pass and one fail: three assertions, so the case result
		// is false and the suite counts one failed case.
		invoke("iw.test.assertion.pub:compare", new Object[][] {
				{ "$value1", IDataFactory.create(new Object[][] { { "string", "x" } }) },
				{ "$value2", IDataFactory.create(new Object[][] { { "string", "y" } }) },
				{ "$description", "x equals y" }, { "$lax", "false" } });
		invoke("iw.test.assertion.pub:pass", new Object[][] { { "$description", "passed by hand" } });
		invoke("iw.test.assertion.pub:fail", new Object[][] { { "$description", "failed by hand" } });
		Thread.sleep(5);
		invoke("iw.test.time:set", timer);

		IDataMap suite = new IDataMap(new IDataMap(invoke("iw.test.results.pub:get",
				new Object[][] { { "test-suite-name", "suite-r" } })).getAsIData("results"));
		assertEquals("suite-r", suite.get("name"));
		assertEquals(1, suite.get("failed"));
		IDataMap testCase = new IDataMap(suite.getAsIDataArray("testCases")[0]);
		assertEquals("case-r", testCase.get("name"));
		assertEquals(false, testCase.get("result"));
		assertTrue((Integer) testCase.get("time") >= 5);
		assertEquals(3, testCase.getAsIDataArray("assertions").length);

		// After clear, results for all suites report a total of 0.
		assertEquals("true", new IDataMap(invoke("iw.test.results.pub:clear", new Object[][] {})).get("$success"));
		IDataMap all = new IDataMap(new IDataMap(invoke("iw.test.results.pub:get", new Object[][] {})).getAsIData("results"));
		assertEquals(0, all.get("total"));
	}
}
