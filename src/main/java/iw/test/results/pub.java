/*
 * Serves two pipeline services over the report map that the assertion layer keeps. clear merges
 * the assertion status into the pipeline. get turns the report into a result tree through
 * buildResults, which walks each suite and then each of its test cases. It filters suites by a
 * regular expression and cases by name, and counts total, passed, failed, skipped and time for
 * each suite and for the whole run. isTestCaseSelected matches a case on the part of its name
 * before "::".
 */
package iw.test.results;

import com.softwareag.util.IDataMap;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class pub

{
    // ---( internal utility methods )---

    final static pub _instance = new pub();

    // ---( server methods )---




	public static final void clear (IData pipeline)
        {
		// --- <<IS-START(clear)>> ---
		IData status = iw.test.assertion.pub.getStatus();
		// IDataUtil.merge copies the status entries into the pipeline, so they come back to the
		// caller as outputs.
		IDataUtil.merge(status, pipeline);
		// --- <<IS-END>> ---

                
	}



	public static final void get (IData pipeline)
        {
		// --- <<IS-START(get)>> ---
		IDataMap pipeMap = new IDataMap(pipeline);
		// The suite name acts as a regular expression on suite keys; when it is absent, every
		// suite is taken.
		String filter = pipeMap.getAsNonEmptyString("test-suite-name");
		// When the case names are absent, every case is taken. An empty array selects no case, so
		// each suite comes back with zero counts.
		String[] testcases = pipeMap.getAsStringArray("test-case-names");
		
		IData results = buildResults(filter, testcases);
		pipeMap.put("results", results);
		// --- <<IS-END>> ---

                
	}

	// --- <<IS-START-SHARED>> ---
	
	@SuppressWarnings("unchecked")
	private static IData buildResults(String filter, String[] filteredTestCases) {
		IDataMap resultData = new IDataMap();
		// The report is read as testSuites mapping a suite name to its result, timestamp and
		// testCases. Each test case maps to assertions, skipped, result, time, pipeline and
		// pipelineXml.
		HashMap resultStore = iw.test.assertion.pub.report;
		int total = 0;
		int passed = 0;
		int failed = 0;
		int skipped = 0;
		int time = 0;
		IData[] selectedTestSuites = new IData[0];
		
		if (resultStore != null) {
			
			HashMap testSuites = (HashMap)resultStore.get("testSuites");
			if (testSuites != null) {
				
				List<IData> resultList = new ArrayList<IData>();
				Set<String> resultStoreKeys = testSuites.keySet();
				
				for (String key: resultStoreKeys) {
					// String.matches must match the whole key. For example, the filter "Order"
					// selects "Order" but not "OrderSuite", while "Order.*" selects both.
					if (filter == null || (filter != null && key.matches(filter))) {
						
						Map ts = (Map)testSuites.get(key);
						Map tc = (Map)ts.get("testCases");
						List<IData> selectedTestCases = new ArrayList<IData>();
						Set<String> testCaseNames = tc.keySet();
						
						IDataMap suite = new IDataMap();
						suite.put("name", key);
						suite.put("result", ts.get("result"));
						suite.put("timestamp", ts.get("timestamp"));
						
						int suiteTotal = 0;
						int suitePassed = 0;
						int suiteFailed = 0;
						int suiteSkipped = 0;
						int suiteTime = 0;
						for (String testCaseName: testCaseNames) {
							
							if (filteredTestCases == null || (filteredTestCases != null && isTestCaseSelected(testCaseName, filteredTestCases))) {
								
								HashMap testCase = (HashMap)tc.get(testCaseName);
								HashMap assertions = (HashMap)testCase.get("assertions");
								
								IDataMap testcase = new IDataMap();
								testcase.put("name", testCaseName);
								
								// A skipped case keeps only its name and adds to total and
								// skipped, never to passed, failed or time.
								Boolean skip = (Boolean)testCase.get("skipped");
								if (skip != null && skip) {
									suiteSkipped++;
									skipped++;
								} else {
									testcase.put("result", testCase.get("result"));
									
									int t = 0;
									// A case with no time entry counts as zero.
									if (testCase.containsKey("time")) {
										t = (Integer)testCase.get("time");
									}
									suiteTime += t;
									time += t;
									testcase.put("time", t);
									testcase.put("pipeline", testCase.get("pipeline"));
									testcase.put("pipelineXml", testCase.get("pipelineXml"));
									
									Boolean result = (Boolean)testCase.get("result");
									// A case that isn't skipped must carry a result, because the
									// Boolean is unboxed directly here.
									if (result) {
										suitePassed++;
										passed++;
									} else {
										suiteFailed++;
										failed++;
									}
									
									// Assertions are listed in the HashMap's iteration order, each
									// with just its name and result.
									IData[] assertList = new IData[assertions.size()];
									testcase.put("assertions", assertList);
									
									int count = 0;
									for (Object akey: assertions.keySet()) {
										String assertName = (String)akey;
										HashMap assertCase = (HashMap)assertions.get(assertName);
										IData a = IDataFactory.create();
										assertList[count] = a;
										IDataCursor ac = a.getCursor();
										IDataUtil.put(ac, "name", assertName);
										IDataUtil.put(ac, "result", assertCase.get("result"));
										
										count++;
									}
								}
								selectedTestCases.add(testcase.getIData());
								
								suiteTotal++;
								total++;
							}
						}
						
						IData[] tcs = selectedTestCases.toArray(new IData[selectedTestCases.size()]);
						suite.put("total", suiteTotal);
						suite.put("skipped", suiteSkipped);
						suite.put("passed", suitePassed);
						suite.put("failed", suiteFailed);
						suite.put("time", suiteTime);
						suite.put("testCases", tcs);
						resultList.add(suite.getIData());
					}
				}
				
				selectedTestSuites = resultList.toArray(new IData[resultList.size()]);
			}
		}
		
		// When a filter selects exactly one suite, that suite's own map is returned in place of
		// the summary, with name, timestamp and suite counts at the top level. For example, filter
		// "A" over suites A and B returns suite A directly. Without a filter, even a single suite
		// comes back inside the summary.
		if (filter != null && selectedTestSuites.length == 1) {
			resultData = new IDataMap(selectedTestSuites[0]);
		} else {
			// The overall result is true whenever no case failed, including when nothing ran or
			// every case was skipped.
			resultData.put("result", (failed == 0));
			resultData.put("total", total);
			resultData.put("skipped", skipped);
			resultData.put("passed", passed);
			resultData.put("failed", failed);
			resultData.put("time", time);
			resultData.put("testSuites", selectedTestSuites);
		}
		
		return resultData.getIData();
	}
	
	private static boolean isTestCaseSelected(String testCaseName, String[] selection) {
		boolean selected = false;
		for (String include: selection) {
			// Only the text before the first "::" is compared, exactly and case-sensitively, so
			// "login::variant2" is selected by "login".
			if (testCaseName != null && testCaseName.split("::")[0].equals(include)) {
				selected = true;
			}
		}
		return selected;
	}
	
	// --- <<IS-END-SHARED>> ---
}
