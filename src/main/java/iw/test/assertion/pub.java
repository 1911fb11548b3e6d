package iw.test.assertion;

import ch.qos.logback.classic.Level;

import com.softwareag.util.IDataMap;
import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.util.coder.IDataXMLCoder;

import iw.test.License;
import iw.test.admin;
import iw.test.config;
import iw.test.logging;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Assertion services for unit tests.
 */
public final class pub {
    static {
        new pub();
    }

    /*
     * To count the assertions and limit their number for the unlicensed package, we store them
     * in following HashMap:
     * report.get("result") ==> true/false
     * report.get("count") ==> number of recorded testcases
     * report.get("testSuites") ==> HashMap
     * report.get("testSuites").get(testSuite)
     * report.get("testSuites").get(testSuite).get("result") ==> true/false
     * report.get("testSuites").get(testSuite).get("testCases") ==> HashMap
     * report.get("testSuites").get(testSuite).get("testCases").get(testCase)
     * report.get("testSuites").get(testSuite).get("testCases").get(testCase).get("result") ==> true/false
     * report.get("testSuites").get(testSuite).get("testCases").get(testCase).get("pipeline") ==> IData
     * report.get("testSuites").get(testSuite).get("testCases").get(testCase).get("pipelineXml") ==> String (XML)
     * report.get("testSuites").get(testSuite).get("testCases").get(testCase).get("assertions") ==> HashMap
     * report.get("testSuites").get(testSuite).get("testCases").get(testCase).get("assertions").get(description) ==> HashMap
     * report.get("testSuites").get(testSuite).get("testCases").get(testCase).get("assertions").get(description).get("result") ==> true/false
     * report.get("testSuites").get(testSuite).get("testCases").get(testCase).get("assertions").get(description).get("pipeline") ==> IData
     */
    public static HashMap report = null;

    /*
     * The timeout after which to clear a stored unfinished test report if a 'clear' service was not invoked.
     * This situation may happen when an assertions' result was stored but then the testcase failed before finalizing it.
     * Default timeout is 10 minutes
     */
    private static long lastAccess = System.currentTimeMillis();
    /**
     * Milliseconds, measured from lastAccess: 600000 / 1000 / 60 = 10 minutes.
     */
    private static long timeout = 600000;

    /**
     * Compares two pipeline objects given in '$value1' (actual) and '$value2' (expected).
     *
     * <p>Currently supported comparisons:
     * <ul>
     * <li>equals (Default if no comparison is specified)</li>
     * <li>does not equal</li>
     * <li>contains</li>
     * <li>does not contain</li>
     * <li>matches regex</li>
     * <li>does not match regex</li>
     * <li>is greater than</li>
     * <li>is greater than or equal to</li>
     * <li>is less than</li>
     * <li>is less than or equal to</li>
     * <li>is instance of</li>
     * <li>is true</li>
     * <li>is false</li>
     * <li>is not null</li>
     * <li>is null</li>
     * </ul>
     *
     * <p>The pipeline contains the following parameters:
     *
     * <ul>
     * <code>$description</code>
     * <br>
     * <code>IData $value1</code>
     * <br>
     * <code>IData $value2</code>
     * <br>
     * <code>$comparison</code>
     * <br>
     * <code>java.lang.Boolean $lax</code>
     * <br>
     * <code>$ignore-data-type-difference</code>
     * <br>
     * <code>$expand-assertions</code>
     * <br>
     * <code>pipeline</code>
     * <br>
     * <code>$result</code>
     * </ul>
     *
     * <p>$description: Optional description of a test. If omitted, $value1 and
     * $value2 are used to construct an assertion label
     *
     * <p>$value1: Wrapper of the actual value (key 'string', 'object' or 'objectList').</p>
     *
     * <p>$value2: Wrapper of the expected value (key 'string', 'object' or 'objectList').</p>
     *
     * <p>$comparison: Type of comparison.</p>
     *
     * <p>$lax: If set true, keys found only in the actual value are ignored.
     * If set false, such extra keys are reported as errors. All differences found
     * are collected and reported.</p>
     *
     * <p>$ignore-data-type-difference: Defaults to the configuration property
     * 'assertion.datatype.ignore'. This option is only used if $comparison is set
     * to {@code equals}. If set to {@code true}, the actual and expected values are
     * compared by their string values rather than regarding the data type of each value.
     * This means that for example an expected value of {@code '2'} will match an actual
     * value of {@code 2} (an integer).</p>
     *
     * <p>$expand-assertions: Defaults to the configuration property 'execute.expand.file.assertions'.
     * This option is only used if $comparison is set to {@code equals}. If true, each level that had
     * to be examined gets its own assertion instead of just one for the whole comparison. This may help
     * to see immediately what passed and what failed.</p>
     *
     * <p>pipeline: the IData pipeline to be saved, if the assertion fails</p>
     *
     * <p>$result: the result of the comparison as a string.</p>
     *
     * @param pipeline_ IData object as described above.
     */
    public static final void compare(IData pipeline_) throws ServiceException {
        IDataMap pipeline = new IDataMap(pipeline_);
        // Get details (input) from pipeline
        String description = pipeline.getAsNonEmptyString("$description");
        String comparison = pipeline.getAsNonEmptyString("$comparison");
        // $value1 and $value2 are wrappers: We get as IData, then extract real object
        IData value1Wrapper = pipeline.getAsIData("$value1");
        IData value2Wrapper = pipeline.getAsIData("$value2");
        // $lax defaults to false, which means strict comparison.
        Boolean lax = pipeline.getAsBoolean("$lax", false);
        String ignoreDataTypeDiffSpec = pipeline.getAsNonEmptyString("$ignore-data-type-difference");
        String expandAssertionsSpec = pipeline.getAsNonEmptyString("$expand-assertions");
        IData savedPipeline = pipeline.getAsIData("pipeline");

        Object actual = readValue(value1Wrapper);
        Object expected = readValue(value2Wrapper);

        // Defaults come from the configuration; values given in the pipeline take precedence
        boolean ignoreDataType = Boolean.parseBoolean(config.getProperties().getProperty("assertion.datatype.ignore"));
        // Pipeline values override the configuration. Boolean.parseBoolean gives false for a
        // missing property or anything other than "true" ignoring case.
        if(ignoreDataTypeDiffSpec!=null)
            ignoreDataType = Boolean.parseBoolean(ignoreDataTypeDiffSpec);

        boolean expandAssertions = Boolean.parseBoolean(config.getProperties().getProperty("execute.expand.file.assertions"));
        if(expandAssertionsSpec!=null)
            expandAssertions = Boolean.parseBoolean(expandAssertionsSpec);


        // Evaluate the assertion
        boolean result = evaluate(description, comparison, actual, expected, lax, ignoreDataType, expandAssertions, savedPipeline);


        // Write result back to pipeline
        pipeline.put("$result", String.valueOf(result));

        // Remove unnecessary values from pipeline
        pipeline.remove("$description");
        // $expand-assertions and pipeline stay in the pipeline; $result is the only key added.
        pipeline.remove("$value1");
        pipeline.remove("$value2");
        pipeline.remove("$comparison");
        pipeline.remove("$lax");
        pipeline.remove("$ignore-data-type-difference");
    }

    /**
     * Records a failed assertion.
     *
     * @param pipeline_ IData object containing key {@code $description} used as
     *                  description of the assertion and key {@code pipeline} saved with the failure.
     */
    public static final void fail(IData pipeline_) {
        IDataCursor pipelineCursor= pipeline_.getCursor();
        String description = (String)IDataUtil.get(pipelineCursor, "$description");
        // A missing $description records the result under a null key in the assertions map.
        IData pipeline = new IDataMap(pipeline_).getAsIData("pipeline");
        recordResult(description, false, pipeline);
    }

    /**
     * Records a successful assertion.
     *
     * @param pipeline_ IData object containing key {@code $description} used as
     *                  description of the assertion.
     */
    public static final void pass(IData pipeline_) {
        IDataCursor pipelineCursor= pipeline_.getCursor();
        String description = (String)IDataUtil.get(pipelineCursor, "$description");
        IData pipeline = new IDataMap(pipeline_).getAsIData("pipeline");
        recordResult(description, true, pipeline);
    }

    /**
     * Evaluates the given values against the desired condition and records the result.
     *
     * @param description A description string of the comparison.
     * @param comparison  The comparison to perform, e.g.:
     *
     *                    <ul>
     *                    <li>equals</li>
     *                    <li>does not equal</li>
     *                    <li>contains</li>
     *                    <li>does not contain</li>
     *                    <li>is greater than</li>
     *                    <li>is less than</li>
     *                    <li>is instance of</li>
     *                    </ul>
     *
     * @param actual      The left hand side of the comparison.
     * @param expected    The right hand side of the comparison.
     * @param lax         If true, keys found only in {@code actual} are ignored when comparing IData.
     * @param ignoreDataTypeDifference If true, values of different types are compared by their string values.
     * @param expandAssertions If true, each examined element of an IData comparison is recorded as its own assertion.
     * @param pipeline    The pipeline saved with a failed assertion.
     *
     * @return A boolean value: true for "ok" and false for "not ok".
     */
    private static boolean evaluate(String description, String comparison,
                                    Object actual, Object expected, boolean lax, boolean ignoreDataTypeDifference, boolean expandAssertions, IData pipeline) throws ServiceException {
        // Comparison names are matched ignoring case below.
        if (comparison == null || comparison.isEmpty()) {
            // Default value
            comparison = "equals";
        }
        if (description == null || description.isEmpty()) {
            // Built from the values' string forms. For example, actual 5, comparison "is greater
            // than" and expected 3 give "\"5\" is greater than \"3\"". Unary comparisons leave out
            // the expected value.
            description = "\"" + actual + "\" " + comparison;
            if (!comparison.equalsIgnoreCase("is true")
                && !comparison.equalsIgnoreCase("is false")
                && !comparison.equalsIgnoreCase("is null")
                && !comparison.equalsIgnoreCase("is not null")) {
                // Append the $value2
                description += " " + "\"" + expected + "\"";
            }
        }
        boolean result = false;
        // A null actual value fails every comparison except "is null", including "is not null",
        // whose failure is recorded under this suffixed description. An unrecognized comparison
        // matches no branch below, records nothing and returns false.
        if (actual == null && !comparison.equalsIgnoreCase("is null")) {
            recordResult(description + ": actual value is null", false, pipeline);
            return result;
        }
        if (comparison.equalsIgnoreCase("equals")) {
            if (actual instanceof IData && expected instanceof IData) {
                // 2-way comparison of IData
                // Loose Comparison: extra nodes found only in actual will be ignored.
                // Strict Comparison: extra nodes found in actual will be reported.
                List errors = new ArrayList();
                // Pass messages are only collected when expanding assertions; compareCursors skips
                // every pass message while the list is null.
                List passes = null;
                if(expandAssertions)
                    passes = new ArrayList();

                // The path starts empty, so reported paths begin with '/', e.g. "/order/items[2]".
                result = compareCursors(((IData)actual).getCursor(), ((IData)expected).getCursor(), "",
                                        lax, ignoreDataTypeDifference, errors, passes);

                logging.writeLog("iw.test.assertion", Level.DEBUG, description + "; equals: " + result);

                // Output passes and (if any) recordResult a single assertion.
                logging.writeLog("iw.test.assertion", Level.TRACE, "passes: " + passes);
                logging.writeLog("iw.test.assertion", Level.TRACE, "errors: " + errors);
                // On failure each error message becomes its own failed assertion, keyed by the
                // message. The overall description is not recorded in that case.
                if(!result) {
                    // All failed
                    Iterator iter = errors.iterator();
                    while(iter.hasNext()) { recordResult((String) iter.next(), false, pipeline); }
                }
                // With expanded assertions, every pass message is recorded as a passed assertion
                // even if the comparison failed, so one comparison can show both passed and failed
                // entries. Without expansion, passes is null and the description alone is
                // recorded, and only on success. Passed entries get no pipeline, since pipelines
                // are stored only for failures.
                if(passes!=null && passes.size()>0) {
                    // All passed
                    Iterator iter = passes.iterator();
                    while(iter.hasNext()) { recordResult((String) iter.next(), true, null); }
                } else if (result) {
                    recordResult(description, result, null);
                }
            } else if (actual.getClass().isArray() && (expected == null || expected.getClass().isArray())) {
                // Wrapping both values in one-element arrays lets Arrays.deepEquals compare
                // primitive and nested arrays by content. A null expected value yields false.
                result = Arrays.deepEquals(new Object[] { actual }, new Object[] { expected });
                recordResult(description, result, pipeline);
            } else if (actual instanceof Number || expected instanceof Number) {
                // Numbers are compared by their string values
                result = actual.toString().equals(String.valueOf(expected));
                recordResult(description, result, pipeline);
            } else if (actual instanceof String && expected instanceof String) {
                result = actual.equals(expected);
                recordResult(description, result, pipeline);
            } else {
                // No type conversion here: Boolean true and the String "true" are not equal.
                result = actual.equals(expected);
                recordResult(description, result, pipeline);
            }
        } else if (comparison.equalsIgnoreCase("does not equal")) {
            // Plain equals without the type handling of "equals": Integer 2 and String "2" count
            // as not equal, so this check passes.
            result = !actual.equals(expected);
            recordResult(description, result, pipeline);
        } else if (comparison.equalsIgnoreCase("contains")) {
            // Both values must be Strings; any other type ends in a ClassCastException, and a null
            // expected value makes contains throw a NullPointerException.
            result = ((String) actual).contains((String) expected);
            recordResult(description, result, pipeline);
        } else if (comparison.equalsIgnoreCase("does not contain")) {
            result = !((String) actual).contains((String) expected);
            recordResult(description, result, pipeline);
        } else if (comparison.equalsIgnoreCase("matches regex")) {
            // String.matches needs the whole string to match: "abc" does not match "b" but does
            // match ".*b.*".
            result = ((String) actual).matches((String) expected);
            recordResult(description, result, pipeline);
        } else if (comparison.equalsIgnoreCase("does not match regex")) {
            result = !((String) actual).matches((String) expected);
            recordResult(description, result, pipeline);
        } else if (comparison.equalsIgnoreCase("is greater than")) {
            // Numeric types and numeric Strings are accepted. compareTo ignores scale, so 2.0 and
            // 2.00 are equal. A type toBigDecimal does not handle, or a null expected value, gives
            // null, and compareTo then throws a NullPointerException.
            BigDecimal bdActual = toBigDecimal(actual);
            BigDecimal bdExpected = toBigDecimal(expected);
            result = bdActual.compareTo(bdExpected) > 0;
            recordResult(description, result, pipeline);
        } else if (comparison.equalsIgnoreCase("is greater than or equal to")) {
            BigDecimal bdActual = toBigDecimal(actual);
            BigDecimal bdExpected = toBigDecimal(expected);
            result = bdActual.compareTo(bdExpected) >= 0;
            recordResult(description, result, pipeline);
        } else if (comparison.equalsIgnoreCase("is less than")) {
            BigDecimal bdActual = toBigDecimal(actual);
            BigDecimal bdExpected = toBigDecimal(expected);
            result = bdActual.compareTo(bdExpected) < 0;
            recordResult(description, result, pipeline);
        } else if (comparison.equalsIgnoreCase("is less than or equal to")) {
            BigDecimal bdActual = toBigDecimal(actual);
            BigDecimal bdExpected = toBigDecimal(expected);
            result = bdActual.compareTo(bdExpected) <= 0;
            recordResult(description, result, pipeline);
        } else if (comparison.equalsIgnoreCase("is instance of")) {
            // Short names are matched ignoring case and mapped to full class names; "int" maps to
            // Integer. Any other value must be a fully qualified class name visible to this
            // class's loader.
            String clazzName = (String) expected;
            if (clazzName.equalsIgnoreCase("String")) {
                clazzName = "java.lang.String";
            } else if (clazzName.equalsIgnoreCase("Boolean")) {
                clazzName = "java.lang.Boolean";
            } else if (clazzName.equalsIgnoreCase("Integer") || clazzName.equalsIgnoreCase("int")) {
                clazzName = "java.lang.Integer";
            } else if (clazzName.equalsIgnoreCase("Long")) {
                clazzName = "java.lang.Long";
            } else if (clazzName.equalsIgnoreCase("Short")) {
                clazzName = "java.lang.Short";
            } else if (clazzName.equalsIgnoreCase("Number")) {
                clazzName = "java.lang.Number";
            } else if (clazzName.equalsIgnoreCase("Float")) {
                clazzName = "java.lang.Float";
            } else if (clazzName.equalsIgnoreCase("Double")) {
                clazzName = "java.lang.Double";
            } else if (clazzName.equalsIgnoreCase("Date")) {
                clazzName = "java.util.Date";
            } else if (clazzName.equalsIgnoreCase("IData")) {
                clazzName = "com.wm.data.IData";
            }
            try {
                // isInstance accepts subclasses and implementations, so an Integer is also an
                // instance of "Number". An unknown class name raises a ServiceException instead of
                // a failed assertion.
                result = Class.forName(clazzName).isInstance(actual);
            } catch (ClassNotFoundException e) {
                // Most likely because clazz was not entirely qualified and not
                // in the set of ahead-known java.lang classes
                throw new ServiceException(e);
            }
            recordResult(description, result, pipeline);
        } else if (comparison.equalsIgnoreCase("is true")) {
            // toBoolean accepts a Boolean, or a String parsed ignoring case, so "TRUE" passes. Any
            // other String parses to false, so "yes" passes "is false". Other types yield null and
            // fail both checks.
            result = Boolean.TRUE.equals(toBoolean(actual));
            recordResult(description, result, pipeline);
        } else if (comparison.equalsIgnoreCase("is false")) {
            result = Boolean.FALSE.equals(toBoolean(actual));
            recordResult(description, result, pipeline);
        } else if (comparison.equalsIgnoreCase("is not null")) {
            // A null actual value has already returned above, so this branch always records true.
            result = actual != null;
            recordResult(description, result, pipeline);
        } else if (comparison.equalsIgnoreCase("is null")) {
            result = actual == null;
            recordResult(description, result, pipeline);
        }
        return result;
    }

    /**
     * Records the result of an assertion in the report.
     *
     * @param description The description of the assertion.
     * @param result The assert result.
     * @param pipeline The current pipeline of the assert, saved if the assertion failed.
     */
    private static void recordResult(String description, boolean result, IData pipeline) {

        // The access time is refreshed even when the result is then dropped because of the
        // testcase limit, so repeated assertions keep extending the timeout used by getStatus.
        lastAccess = System.currentTimeMillis();
        // If no test suite and/or test case name was set, use a default
        String testSuite = iw.test.context.pub.testSuiteName.get();
        // Results without a suite or test case name all collect under "untitled". Unnamed tests
        // therefore share one entry and count as one test case.
        if (testSuite == null || testSuite.isEmpty()) {
            testSuite = "untitled";
        }
        String testCase = iw.test.context.pub.testCaseName.get();
        if (testCase == null || testCase.isEmpty()) {
            testCase = "untitled";
        }

        // First assertion: We initialize the report
        if(report==null) {
            // The report is created on the first result and starts as passed with no test cases.
            // getStatus sets it back to null to clear it.
            report = new HashMap();
            report.put("result", true);
            report.put("count", 0);
        }

        // Check the number of recorded testcases only if a limit is set
        Integer testcasesCount = (Integer) report.get("count");
        // A limit of zero or less means unlimited. The count is checked before the test case is
        // looked up, so once the limit is reached every further result is dropped, including new
        // assertions for test cases already in the report. With a limit of 5, the sixth distinct
        // test case and every later assertion are only logged as a warning.
        int limit = admin.getLicense().getTestcaseLimit();
        if(limit>0) {
            if(testcasesCount >= limit) {
                logging.writeLog("iw.test.assertion", Level.WARN,
                                 String.format(logging.getMessage("as3"), testcasesCount));
                return;
            }
        }

        // Move on only if under the limit
        if(!report.containsKey("testSuites"))
            report.put("testSuites", new HashMap());
        HashMap testSuites = (HashMap) report.get("testSuites");
        HashMap testSuiteElement = (HashMap) testSuites.get(testSuite);
        if(testSuiteElement==null) {
            testSuiteElement = new HashMap();
            testSuiteElement.put("result", true);
            testSuites.put(testSuite, testSuiteElement);
        }

        if(!testSuiteElement.containsKey("testCases"))
            testSuiteElement.put("testCases", new HashMap());
        HashMap testCases = (HashMap) testSuiteElement.get("testCases");
        HashMap testCaseElement = (HashMap) testCases.get(testCase);
        if(testCaseElement==null) {
            testCaseElement = new HashMap();
            testCaseElement.put("result", true);
            testCases.put(testCase, testCaseElement);
            // Only a new test case name within its suite raises the count. The same test case name
            // under two suites counts twice.
            testcasesCount++;
            report.put("count", testcasesCount);
            logging.writeLog("iw.test.assertion", Level.DEBUG, String.format(logging.getMessage("as4"), testcasesCount));
        } else {
            logging.writeLog("iw.test.assertion", Level.TRACE, logging.getMessage("as5"));
        }

        if(testCaseElement==null) {
            // That should not occur, we try it syntactically, just in case
            return;
        }

        if(!testCaseElement.containsKey("assertions"))
            testCaseElement.put("assertions", new HashMap());
        HashMap assertions = (HashMap) testCaseElement.get("assertions");
        // Assertions are keyed by description, so a repeated description replaces the earlier
        // result and the last one recorded wins. A HashMap accepts a null key, so results without
        // a description share one entry.
        HashMap assertion = (HashMap) assertions.get(description);
        if(assertion==null) {
            // One hashMap per assertion
            assertion = new HashMap();
            assertions.put(description, assertion);
        }
        assertion.put("result", result);

        if(result==false) {
            // Add pipeline and XML pipeline to testCaseElement, if not recorded yet
            try {
                // Only the first failing pipeline of a test case is kept; later failures do not
                // overwrite it. The clone keeps the stored copy apart from changes made to the
                // pipeline after this call.
                if(testCaseElement.get("pipeline")==null) {
                    IData pipelineClone = IDataUtil.deepClone(pipeline);
                    testCaseElement.put("pipeline", pipelineClone);
                }
                if(testCaseElement.get("pipelineXml")==null) {
                    IDataXMLCoder c = new IDataXMLCoder();
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    // The XML is written from the pipeline as passed in.
                    // ByteArrayOutputStream.toString decodes the bytes with the platform default
                    // charset.
                    c.encode(baos, pipeline);
                    testCaseElement.put("pipelineXml", baos.toString());
                }
            } catch (IOException e) {
                // On an encoding error the empty placeholder goes on the assertion entry, not on
                // the test case. A clone stored before the error stays.
                assertion.put("pipeline", IDataFactory.create());
            }
        }

        // Failure of one assertion in a testcase is sufficient to consider it as failed (and our report as well)
        if(result==false) {
            // The result flags only ever change from true to false. One failure marks the test
            // case, its suite and the whole report as failed, even if a later assertion with the
            // same description passes.
            testCaseElement.put("result", false);
            testSuiteElement.put("result", false);
            report.put("result", false);
        }
    }

    public static IData getStatus() {
        IDataMap map = new IDataMap();
        if(report!=null && report.size()>0) {
            // Check the license and the timeout, as this will determine the success value
            boolean succeed = true;
            License license = admin.getLicense();
            // The report is kept and failure returned only while the license is expired and less
            // than the timeout has passed since the last recorded result. In every other case the
            // report is discarded and success is returned, so an expired license holds the report
            // for at most ten minutes after the last assertion.
            if(license!=null && license.isExpired() && (System.currentTimeMillis()) < (timeout + lastAccess))
                succeed = false;
            else
                report = null;

            if(succeed) {
                map.put("$success", "true");
                String msg = String.format(logging.getMessage("as1"));
                map.put("$message", msg);
                logging.writeLog("iw.test.assertion", Level.INFO, msg);
            } else {
                map.put("$success", "false");
                // The remaining wait is given in whole seconds. With lastAccess at 1,000,000 ms
                // and the current time at 1,300,000 ms, (600000 + 1000000 - 1300000) / 1000 gives
                // 300 seconds.
                String msg = String.format(logging.getMessage("as2"), admin.getLicense().getTestcaseLimit(),
                                       (timeout+lastAccess-System.currentTimeMillis())/1000
                                      );
                map.put("$message", msg);
                logging.writeLog("iw.test.assertion", Level.ERROR, msg);
            }

        } else {
            // Nothing to clear
            map.put("$success", "true");
            map.put("$message", "Nothing to clear");
        }

        return map.getIData();
    }

    /**
     * Returns null for types not listed, such as Boolean or Byte. A String that is not a plain
     * number, such as "abc" or " 5", throws a NumberFormatException.
     */
    private static BigDecimal toBigDecimal(Object value) {
        BigDecimal bd = null;

        if (value instanceof java.math.BigDecimal) {
            return (BigDecimal) value;
        }

        if (value instanceof java.lang.String) {
            bd = new BigDecimal((String) value);
        } else if (value instanceof Short) {
            bd = new BigDecimal(((Short)value).shortValue());
        } else if (value instanceof Integer) {
            bd = new BigDecimal(((Integer)value).intValue());
        } else if (value instanceof Long) {
            bd = new BigDecimal(((Long) value).longValue());
        } else if (value instanceof Float || value instanceof Double) {
            // Going through toString keeps the short decimal form: 0.1f becomes 0.1, while new
            // BigDecimal(0.1) would hold the exact binary value
            // 0.1000000000000000055511151231257827....
            bd = new BigDecimal(value.toString());
        }
        return bd;
    }

    private static Boolean toBoolean(Object value) {
        Boolean b = null;

        if (value instanceof Boolean) {
            b = (Boolean) value;
        } else if (value instanceof String) {
            // Boolean.valueOf is true only for "true" ignoring case; every other String gives
            // false.
            b = Boolean.valueOf((String) value);
        }
        return b;
    }

    /**
     * Extracts the value from a wrapper IData holding it under key 'string', 'object' or 'objectList'.
     */
    public static Object readValue(IData value) {
        // A missing wrapper yields null, which fails every comparison except "is null".
        if(value==null)
            return null;

        // The keys are tried in the order string, object, objectList, so a wrapper holding more
        // than one uses the first found. A key present with a null value returns null without
        // falling through to the next key.
        IDataCursor cursor = value.getCursor();
        // Try first if it is a String
        if(cursor.first("string"))
            return IDataUtil.get( cursor, "string" );
        // Try next if it is an object
        else if (cursor.first( "object" ))
            return IDataUtil.get( cursor, "object" );
        // Try last if it is an object list
        else if (cursor.first( "objectList" ))
            return IDataUtil.getObjectArray( cursor, "objectList" );

        // Everything else: return null
        return null;
    }

    /*
     * Compare two Cursors recursively. Each key in values2 (expected) is looked up in values1 (actual) and the values are compared.
     * In non-lax mode, keys found only in values1 are reported as errors as well.
     * All errors are gathered rather than stopping at the first one.
     *
     * @param values1 the cursor of the actual object.
     * @param values2 the cursor of the expected object.
     * @param path the fully qualified current path
     * @param lax Boolean flag for strict (false) or loose (true) comparison.
     * @param ignoreDataTypeDifference Boolean flag specifying if values of different types should be
     *                                 compared by their string values.
     * @param errors the list collecting error messages
     * @param passes the list collecting messages of passed checks, or null
     * @return true if no errors were collected
     */
    private static boolean compareCursors(IDataCursor values1, IDataCursor values2, String path,
                                          Boolean lax, boolean ignoreDataTypeDifference, List errors, List passes) {
        if(values2.first()) {
            do {
                Object value2 = values2.getValue();
                String key = values2.getKey();
                // IDataUtil.get returns null both for a missing key and for a key holding null, so
                // the first(key) check that follows is what tells the two apart. Both lookups use
                // the first occurrence of the key, so duplicate keys in the expected value are
                // each compared with the first matching entry in the actual value.
                Object value1 = IDataUtil.get(values1, key);

                // Try to position on the same element with the same name in value1. If succeeds, this means the element was found,
                // it's safe to compare value1 and value2.
                if(!values1.first(key)) {
                    // Not found: always log into errors.
                    if(value2 instanceof IData)
                        errors.add("[IW.TST.0001]: Expected element '" + path + "/" +  key + "' not found");
                    else if(value2 instanceof IData[])
                        errors.add("[IW.TST.0001]: Expected element array '" + path + "/" +  key + "' not found");
                    else if(value2 instanceof Object[])
                        errors.add("[IW.TST.0001]: Expected array '" + path + "/" +  key + "' not found");
                    else
                        errors.add("[IW.TST.0001]: Expected value '" + value2 + "' at '" + path + "/" +  key + "' not found");

                } else {
                    // Key was found, but what about value? What value1 could it match?
                    if(value1==null && value2==null) {
                        // Null on both sides counts as a pass.
                        if(passes!=null)
                            passes.add("Value at '" + path + "/" +  key + " is null");
                    } else if(value1!=null && value2==null) {
                        // Since we reached here (value1.first(key) == true), it means value1 was found by value2's key.
                        // So we log into errors that this key holds a value which is not expected
                        errors.add("[IW.TST.0008]: element at '" + path + "/" +  key + "' has value '" + value1 + "', where 'null' is expected");
                    } else if(value1==null && value2!=null) {
                        // Since we reached here (value1.first(key) == true), it means value1 was found by value2's key.
                        // So we log into errors that this key holds no value although one is expected
                        errors.add("[IW.TST.0009]: element at '" + path + "/" +  key + "' is null. Expected: " + value2);
                    } else if(value1 instanceof IData && value2 instanceof IData) {
                        // Take the IData of value1
                        compareCursors( ((IData)value1).getCursor(), ((IData)value2).getCursor(), path + "/" + key,
                                        lax, ignoreDataTypeDifference, errors, passes);
                    } else if(value1 instanceof IData[] && value2 instanceof IData[]) {
                        // Iteration over the 2 tables
                        IData[] iData1List = (IData[])value1;
                        IData[] iData2List = (IData[])value2;

                        // A length difference is one error, and the elements up to the shorter
                        // length are still compared. Expected 3 and actual 5 give one IW.TST.0004
                        // error and compare indexes 0 to 2; the two extra elements are not
                        // examined.
                        if(iData1List.length != iData2List.length) {
                            errors.add("[IW.TST.0004]: IData arrays at " + path + "/" +  key + " are of different lengths. Expected: " +
                                       iData2List.length + " but got " + iData1List.length);
                        }

                        for(int i=0; i<Math.min(iData1List.length, iData2List.length); i++) {
                            if(iData1List[i]==null && iData2List[i]==null) {
                                if(passes!=null)
                                    passes.add("Value at '" + path + "/" +  key + "' is null");
                            } else if(iData2List[i]==null) {
                                // Since we reached here (value1.first(key) == true), it means value1 was found by value2's key.
                                // So we log into errors that this key holds a value which is not expected
                                errors.add("[IW.TST.0008]: element at '" + path + "/" +  key + "' has value '" + iData1List[i] + "', where 'null' is expected");
                            } else if(iData1List[i]==null) {
                                // Since we reached here (value1.first(key) == true), it means value1 was found by value2's key.
                                // So we log into errors that this key holds no value although one is expected
                                errors.add("[IW.TST.0009]: element at '" + path + "/" +  key + "' is null. Expected: " + iData2List[i]);
                            } else {
                                // The returned value is not used; failures reach the caller
                                // through the shared errors list. Paths name the index, e.g.
                                // "/items[1]/name".
                                compareCursors( iData1List[i].getCursor(), iData2List[i].getCursor(), path + "/" + key +"[" + i + "]",
                                                lax, ignoreDataTypeDifference, errors, passes);
                            }
                        }
                    } else if(value2 instanceof String) {
                        // Check regex if applicable
                        if(isRegex( (String)value2 )) {
                            String regex = ((String)value2);
                            // The slashes are stripped, and the rest must match the whole string
                            // form of the actual value, whatever its type. Integer 42 therefore
                            // matches "/\d+/". Regex checks ignore the data type option.
                            if(value1.toString().matches(regex.substring(1,regex.length()-1))) {
                                if(passes!=null)
                                    passes.add("Value at '" + path + "/" +  key + "': '" + value1.toString() + "'  matches '" + regex + "'");
                            }
                            else {
                                errors.add("[IW.TST.0006]: Regular expression mismatch at '" + path + "/" +  key + "': '" +
                                           value1.toString() + "' does not match '" + regex + "'");
                            }
                        // Check if escaped with all other chars following escaped '/' (\/test/)
                        } else {
                            // We remove the 'escaping' '\' here. We could do the trim() before, but that would alter the string in case of a regex.
                            String value2Str = ((String)value2);
                            // An expected value such as "\/abc/" is taken as the literal "/abc/"
                            // rather than a regex. The length check needs at least one character
                            // between the slashes: "\/x/" (length 4) becomes "/x/", while "\//"
                            // stays unchanged. isRegex rejects these values because they start
                            // with a backslash.
                            if(value2Str.startsWith("\\/") && value2Str.endsWith("/") && value2Str.length()>3)
                                value2Str = value2Str.substring(1);
                            // A String expected value matches a non-String actual value only when
                            // data type differences are ignored. Otherwise it is reported as a
                            // type mismatch.
                            if(value1 instanceof java.lang.String) {
                                if(value1.equals(value2Str)) {
                                    if(passes!=null)
                                        passes.add("Value at '" + path + "/" +  key + "' equals '" + value2Str + "'");
                                }
                                else {
                                    errors.add("[IW.TST.0005]: String mismatch at '" + path + "/" +  key + "'. Expected '" + value2Str + "' but got: '" + value1 + "'");
                                }
                            }
                            else if(ignoreDataTypeDifference) {
                                // We compare strings
                                String value1Str = value1.toString();
                                if(value1Str.equals(value2Str)) {
                                    if(passes!=null)
                                        passes.add("Value at '" + path + "/" +  key + "' equals '" + value2Str + "' (ignoring data type)");
                                }
                                else {
                                    errors.add("[IW.TST.0005]: Value mismatch at '" + path + "/" +  key + "'. Expected '" + value2Str + "' but got: '" + value1Str + "'");
                                }
                            }
                            else {
                                errors.add("[IW.TST.0002]: Elements at '" + path + "/" +  key + "' are not of the same type. Expected: '" +
                                           value2.getClass().getName() + "' but got: '" +
                                           value1.getClass().getName() + "'; actual: '" + value1 + "'; expected: '" + value2 + "'");
                            }
                        }
                    } else if(value1 instanceof String[] && value2 instanceof String[]) {
                        // Take the String[] of value1
                        String[] strList1 = (String[])value1;
                        String[] strList2 = (String[])value2;

                        // Same rule as for IData arrays: one size error, then the common part is
                        // compared.
                        if(strList1.length != strList2.length) {
                            // The common part of both arrays is still compared below
                            errors.add("[IW.TST.0007]: String array at '" + path + "/" +  key + "' has an unexpected size. Expected: " +
                                       strList2.length + " but got " + strList1.length);
                        }

                        for(int i=0; i<Math.min(strList1.length, strList2.length); i++) {
                            if(strList1[i]==null && strList2[i]==null) {
                                if(passes!=null)
                                    passes.add("Value at '" + path + "/" +  key + "[" + i + "]' is null");
                            } else if(strList1[i]==null || strList2[i]==null) {
                                // Only one of both values is null
                                errors.add("IW.TST.0005: String mismatch at '" + path + "/" +  key + "[" + i + "]'. Expected '" + strList2[i] + "' but got: '" + strList1[i] + "'");
                            } else if (isRegex( strList2[i] )) {
                                // Make a regex test instead
                                String regex = strList2[i].substring(1,strList2[i].length()-1);
                                // An element with a regex pattern is matched, slashes stripped,
                                // against the whole actual string.
                                if(strList1[i].matches(regex)) {
                                    if(passes!=null)
                                        passes.add("Value at '" + path + "/" +  key + "[" + i + "]': '" + strList1[i] + "' matches '" + strList2[i] + "'");
                                } else {
                                    errors.add("[IW.TST.0006]: Regular expression mismatch at '" + path + "/" +  key + "[" + i + "]' '" +
                                               strList1[i] + "' does not match '" + strList2[i] + "'");
                                }
                            } else {
                                // Strip off the '\' in front of the trailing '/' if value2Str consists of pattern '\/.../', so accept it as a simple string check
                                String value2Str = ((strList2[i]!=null) && (strList2[i].startsWith("\\/") && strList2[i].endsWith("/") && strList2[i].length()>3)
                                               ? strList2[i].substring(1) : strList2[i]);
                                // Both elements are non-null here, as the null cases were handled
                                // above.
                                if(strList1[i].equals(value2Str)) {
                                    if(passes!=null)
                                        passes.add("Value at '" + path + "/" +  key + "[" + i + "]' equals '" + value2Str + "'");
                                }
                                else {
                                    errors.add("[IW.TST.0005]: String mismatch at '" + path + "/" +  key + "[" + i + "]'. Expected '" + value2Str + "' but got: '" + strList1[i] + "'");
                                }
                            }
                        }
                    } else if(value1 instanceof String[][] && value2 instanceof String[][]) {
                        // A two-dimensional String table
                        String[][] strList1 = (String[][])value1;
                        String[][] strList2 = (String[][])value2;

                        // Rows and columns follow the rules for String arrays: a size error for
                        // the row count and for each differing row, then only the common part is
                        // compared.
                        if(strList1.length != strList2.length) {
                            // Error: the first dimension is different
                            errors.add("[IW.TST.0015]: String table at '" + path + "/" +  key + "' has an unexpected base size. Expected: " +
                                       strList2.length + " but got '" + strList1.length + "'");
                        }

                        // The table is ordered, so we compare along the first dimension of each
                        for(int row=0; row<Math.min(strList1.length, strList2.length); row++) {
                            if(strList1[row]==null && strList2[row]==null) {
                                if(passes!=null)
                                    passes.add("Value at '" + path + "/" +  key + "[" + row + "]' is null");
                            } else if(strList2[row]==null)
                                // Since we reached here (value1.first(key) == true), it means value1 was found by value2's key.
                                // So we log into errors that this key holds a value which is not expected
                                errors.add("[IW.TST.0008]: element at '" + path + "/" +  key + "[" + row + "]' has value '" + strList1[row] + "', where 'null' is expected");
                            else if(strList1[row]==null)
                                // Since we reached here (value1.first(key) == true), it means value1 was found by value2's key.
                                // So we log into errors that this key holds no value although one is expected
                                errors.add("[IW.TST.0009]: element at '" + path + "/" +  key + "[" + row + "]' is null. Expected: " + strList2[row]);
                            else {
                                // Report entries of different size
                                if(strList1[row].length != strList2[row].length) {
                                    errors.add("[IW.TST.0016]: String table entry at '" + path + "/" +  key + "[" + row + "]' has an unexpected size. Expected: " +
                                               strList2[row].length + " but got '" + strList1[row].length + "'");
                                }

                                // Compare the common part of both entries
                                for(int col=0; col<Math.min(strList1[row].length, strList2[row].length); col++) {
                                    if(strList1[row][col]==null && strList2[row][col]==null) {
                                        if(passes!=null)
                                            passes.add("Value at '" + path + "/" +  key + "[" + row + "]['" + col + "] ' is null");
                                    } else if(strList1[row][col]==null || strList2[row][col]==null) {
                                        // Only one of both values is null
                                        errors.add("[IW.TST.0005]: String mismatch at '" + path + "/" +  key + "[" + row + "][" + col + "]'. Expected '" +
                                                   strList2[row][col] + "' but got: '" + strList1[row][col] + "'");
                                    } else if (isRegex( strList2[row][col] )) {
                                        // Make a regex test instead
                                        String regex = strList2[row][col].substring(1,strList2[row][col].length()-1);
                                        if(strList1[row][col].matches(regex)) {
                                            if(passes!=null)
                                                passes.add("Value at '" + path + "/" +  key + "[" + row + "]['" + col + "] '" + strList1[row][col] + "' matches '" + strList2[row][col] + "'");
                                        } else {
                                            errors.add("[IW.TST.0006]: Regular expression mismatch at '" +
                                                       path + "/" +  key + "[" + row + "]['" + col + "]: '" +
                                                       strList1[row][col] + "' does not match '" + strList2[row][col] + "'");
                                        }
                                    } else {
                                        // A simple string test
                                        // Strip off the '\' in front of the trailing '/' if value2Str consists of pattern '\/.../', so accept it as a simple string check
                                        String value2Str = ((strList2[row][col]!=null) && (strList2[row][col].startsWith("\\/") && strList2[row][col].endsWith("/") && strList2[row][col].length()>3)
                                                              ? strList2[row][col].substring(1) : strList2[row][col]);
                                        if(strList1[row][col].equals(value2Str)) {
                                            if(passes!=null)
                                                passes.add("Value at '" + path + "/" +  key + "[" + row + "]['" + col + "]' equals '" + value2Str + "'");
                                        }
                                        else {
                                            errors.add("[IW.TST.0005]: String mismatch at '" + path + "/" +  key + "[" + row + "][" + col + "]'. Expected '" + value2Str + "' but got: '" + strList1[row][col] + "'");
                                        }

                                    } // Compare column entry
                                } // Iterate over column (second dimension entries)
                            } // Size of the two-dimensional String table entries
                        } // Iterate over base (first dimension) of the String table
                    } else if(value1.getClass().equals(value2.getClass())) {
                        // Object.equals on arrays compares references, which is why byte[] gets
                        // its own element-by-element check below. Other arrays of the same class
                        // that are distinct instances reach the IW.TST.0003 branch.
                        if(value1.equals(value2)) {
                            if(passes!=null)
                                passes.add("Value at '" + path + "/" +  key + "' equals '" + value2 + "'");
                        } else if((value1 instanceof byte[]) && (value2 instanceof byte[])) {
                            byte[] value1ByteArr = (byte[])value1;
                            byte[] value2ByteArr = (byte[])value2;

                            if(value1ByteArr.length == value2ByteArr.length) {
                                // Find the first deviating position
                                boolean equal = true;
                                int i = 0;
                                for(i=0;i<value1ByteArr.length && equal;i++) {
                                    if(value1ByteArr[i]!=value2ByteArr[i])
                                        equal = false;
                                }

                                if(equal) {
                                    if(passes!=null)
                                        passes.add("Byte array at '" + path + "/" +  key + "' matches expected array. Length: " + value1ByteArr.length);
                                } else {
                                    // The loop increments i once more after setting equal to
                                    // false, so the first differing index is i-1. For example,
                                    // arrays that first differ at index 2 leave i at 3 and report
                                    // position 2.
                                    errors.add("[IW.TST.0018]: Byte array at '" + path + "/" +  key + "' started to deviate from expected array at position " + (i-1));
                                }
                            } else {
                                errors.add("[IW.TST.0017]: Byte array at '" + path + "/" +  key + " has an unexpected size. Expected: " +
                                           value2ByteArr.length + " but got " + value1ByteArr.length);
                            }
                        } else {
                            errors.add("[IW.TST.0003]: Expected at '" + path + "/" +  key + "': '" + value2.toString() + "' but got '" + value1.toString() + "'");
                        }
                    } else if(ignoreDataTypeDifference) {
                        // We compare everything as a string
                        String value1Str = value1.toString();
                        String value2Str = value2.toString();
                        if(value1Str.equals(value2Str)) {
                            if(passes!=null)
                                passes.add("Value at '" + path + "/" +  key + "' equals '" + value2 + "' (ignoring data type)");
                        }
                        else {
                            errors.add("[IW.TST.0003]: Expected at '" + path + "/" +  key + "': '" + value2.toString() + "' but got '" + value1.toString() + "' (ignoring data type)");
                        }
                    } else {
                        // Not of the same type and data types are not ignored
                        errors.add("[IW.TST.0002]: Elements at '" + path + "/" +  key + "' are not of the same type. Expected: '" +
                                   value2.getClass().getName() + "' but got: '" +
                                   value1.getClass().getName() + "'; actual: '" + value1 + "'; expected: '" + value2 + "'");
                    }
                }
            } while(values2.next());
        }

        // In strict mode ('lax=false'), a second pass reports keys found only in values1.

        if(!lax && values1.first()) {
            // Strict mode only: a second pass over the actual value reports each key with no
            // counterpart in the expected value. Keys present on both sides were handled above and
            // produce no error here. Since lax is passed down, this applies at every nesting
            // level.
            do {
                String key = values1.getKey();
                // Try to move on element
                if(!values2.first(key)) {
                    // key not found: search failed for "key"
                    Object obj = values1.getValue();
                    if(obj instanceof String)
                        errors.add("[IW.TST.0010]: Unexpected string at '" + path + "/" +  key + "' with value '" + obj + "' found");
                    else if(obj instanceof String[]) {
                        String[] str_arr = (String[])obj;

                        // Joins the elements with ", ", e.g. {"a", null} gives "[a, null]".
                        StringBuilder b = new StringBuilder();
                        b.append("[");
                        for(int i=0; i<str_arr.length; i++) {
                            b.append(str_arr[i]);
                            if(i < (str_arr.length - 1))
                                b.append(", ");
                        }
                        b.append("]");
                        errors.add("[IW.TST.0011]: Unexpected string array '" + path + "/" +  key + "' with value '" + b.toString() + "' found");
                    } else
                        if(obj instanceof IData)
                        errors.add("[IW.TST.0012]: Unexpected structure at '" + path + "/" +  key + "' found");
                    else
                            if(obj==null)
                        errors.add("[IW.TST.0013]: Unexpected null object at '" + path + "/" +  key + "' found");
                    else
                        errors.add("[IW.TST.0014]: Unexpected object at '" + path + "/" +  key + "' of type " +
                                   obj.getClass().getName() + " found");
                }
            } while(values1.next());
        }

        // The errors list is shared by every recursive call, so a nested call returns false once
        // any error exists anywhere in the comparison, including errors from earlier sibling keys.
        // Only the outermost return value reflects the whole comparison; nested callers ignore it
        // and rely on the list.
        return errors.isEmpty();
    }

    /*
     * Check if a string value is a regex.
     * A regex: starts with "/" followed by at least one char, before a trailing "/"
     */
    public static boolean isRegex(String str) {
        // The pattern is the text between the slashes, which must not be empty: "/a/" (length 3)
        // is a regex, "//" (length 2) is not.
        if(str!=null && str.startsWith("/") && str.endsWith("/") && str.length()>2)
            return true;
        else
            return false;
    }
}
