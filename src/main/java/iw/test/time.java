/*
 * Stores a start time in the pipeline and later writes the elapsed milliseconds into the shared
 * report in iw.test.assertion.pub.report, under the current test suite and test case. get must run
 * before set, which parses startTimeMillis.
 */
package iw.test;

import com.softwareag.util.IDataMap;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

import iw.test.context.pub;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

public final class 
	time
{
	/**
	 * SimpleDateFormat keeps mutable state, so the single shared instance is only used inside a
	 * synchronized block.
	 */
	private static SimpleDateFormat dateFormat;

	static
	{
		new time();
		dateFormat = new SimpleDateFormat ("yyyy-MM-dd'T'HH:mm:ss");
	}

	
	/**
	Puts the current system time in the pipeline
	@param pipeline
	@sig-out startTimeMillis
	*/ 
	public static final void get(IData pipeline) {
		IDataCursor cursor = pipeline.getCursor();
		IDataUtil.put(cursor, "startTimeMillis", System.currentTimeMillis());
		cursor.destroy();
	}

	
	/**
	Updates iwTest report with time
	@param time
	@sig-in String startTimeMillis
	*/ 
	public static final void set(IData time) {
		IDataMap in = new IDataMap(time);

		String startTimeMillis = in.getAsString("startTimeMillis");
		// Example: a start of 1000 and a current time of 3500 give 2500; a missing or non-numeric
		// value makes parseLong throw.
		int totalTime = (int) (System.currentTimeMillis() - Long.parseLong(startTimeMillis));
		// report to iwTest
		String testSuiteName = pub.testSuiteName.get();
		// Without a suite or case name, nothing is reported.
		if (testSuiteName == null || testSuiteName.isEmpty()) {
			return;
		}
		String testCaseName = pub.testCaseName.get();
		if (testCaseName == null || testCaseName.isEmpty()) {
			return;
		}
		HashMap report = iw.test.assertion.pub.report;
		if (report == null) {
			return;
		}
		HashMap testSuites = (HashMap) report.get("testSuites");
		HashMap testSuite = (HashMap) testSuites.get(testSuiteName);
		if (testSuite == null) {
			return;
		}
		// update timestamp (latest)
		synchronized (dateFormat) {
			// The suite timestamp is updated even when the test case is missing and the time is
			// not written.
			testSuite.put("timestamp", dateFormat.format(new Date()));
		}
		HashMap testCases = (HashMap) testSuite.get("testCases");
		if (testCases == null) {
			return;
		}
		HashMap testCase = (HashMap) testCases.get(testCaseName);
		if (testCase == null) {
			return;
		}
		// update time
		testCase.put("time", totalTime);
	}
}
