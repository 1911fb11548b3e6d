/*
 * Serves the test-suite screens: it lists, saves and removes flow services that invoke
 * iw.test.execution.pub:execute, with each public entry point reading its inputs from an IData
 * pipeline and writing results back to it. Listing reads a shared cache that maps
 * "package/service" keys to documents holding the suite name and type. The cache is built by
 * asking the server for the dependents of the execute service and invoking each one with
 * definition-only set to true. Saving validates and cleans a suite document, writes it into the
 * setters of the flow's test invoke, re-registers the flow and updates its cache entry. Removing
 * can delete files named by test cases under the suite's base directory, then either deletes the
 * whole service or saves it again with the remaining cases. The cache is guarded by synchronizing
 * on itself, while the cacheReady flag tells listing when a rebuild is needed first.
 */
package iw.test.ui;

import ch.qos.logback.classic.Level;

import com.softwareag.util.IDataMap;
import com.wm.app.b2b.server.BaseService;
import com.wm.app.b2b.server.FlowSvcImpl;
import com.wm.app.b2b.server.PackageManager;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.lang.flow.FlowElement;
import com.wm.lang.flow.FlowInvoke;
import com.wm.lang.flow.FlowMap;
import com.wm.lang.flow.FlowMapSet;
import com.wm.lang.flow.FlowRoot;
import com.wm.lang.ns.NSName;

import iw.test.generate.service;
import iw.test.logging;
import iw.test.util.idata;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * Holds only static members; the pipeline-facing methods are public and the helpers they call are
 * private, so all state lives in the static cache fields further down.
 */
public final class testsuite {
    
    /**
     * Ignores the pipeline and rebuilds the whole cache, which also replaces the package listener.
     */
    public final static void cache (IData pipeline) {
        cacheTestSuiteServices();
    } // cache
    

    /**
     * The filters are regular expressions matched against whole names, and type is an exact match.
     * Results are put under "test-packages", one document per package.
     */
    public final static void list (IData pipeline) {
        
        IDataMap pipelineIn = new IDataMap(pipeline);
        
	    String packageFilter = pipelineIn.getAsNonEmptyString("packageFilter");
	    String interfaceFilter = pipelineIn.getAsNonEmptyString("interfaceFilter");
	    String serviceFilter = pipelineIn.getAsNonEmptyString("serviceFilter");
	    String type = pipelineIn.getAsNonEmptyString("type");
	    String refresh = pipelineIn.getAsNonEmptyString("refresh");

	    // Only the exact lowercase string "true" forces a rebuild. Otherwise the cache is built
	    // lazily by filterTestSuiteServices, and only when cacheReady is false.
	    if ("true".equals(refresh)) {
	        cacheTestSuiteServices();
	    }

	    // List test suite services matching the filters
	    IData[] testServices = filterTestSuiteServices(packageFilter, interfaceFilter, serviceFilter, type);
	    
	    pipelineIn.put("test-packages", testServices);

    } // list
    

    /**
     * Errors are caught and reported through $success and $message rather than thrown.
     * remove-data-on-disk defaults to true when absent. The optional index is a comma-separated
     * list of zero-based test case positions, and without it the whole service is deleted.
     */
    public final static void remove (IData pipeline) {

        IDataMap pipelineIn = new IDataMap(pipeline);

        String nsName = pipelineIn.getAsNonEmptyString("test-suite-service");
        Boolean removeDataOnDisk = pipelineIn.getAsBoolean("remove-data-on-disk", true);
        String testCaseIndex = pipelineIn.getAsNonEmptyString("index");

        String success = "true";
        // The success text is formatted up front and replaced only when an exception is caught.
        String message = String.format(logging.getMessage("ts1"), nsName);

        try {

            testsuite.removeTestSuite(nsName, testCaseIndex, removeDataOnDisk);
            logging.writeLog("iw.test.ui.testsuite", Level.INFO, message);

        } catch (Exception e) {
            
            success = "false";
            message = String.format(logging.getMessage("ts2"), nsName, e.getClass().getName() + ": " + e.getMessage());
            logging.writeLog("iw.test.ui.testsuite", Level.ERROR, message);
            
            // Writes at most five stack frames: frames 0 to 4 are logged, and the check after
            // frame 4 breaks the loop.
            StackTraceElement trace[] = e.getStackTrace();
            for (int i = 0; i < trace.length; i++) {
                logging.writeLog("iw.test.ui.testsuite", Level.ERROR, trace[i].toString());
                if (i > 3) {
                    break;
                }
            }

        }

        pipelineIn.put("$success", success);
        pipelineIn.put("$message", message);

    } // remove
    

    /**
     * base-dir is read with getAsString rather than getAsNonEmptyString, and a null value leaves
     * the flow's existing base-dir setter untouched.
     */
    public final static void save (IData pipeline) {

        IDataMap pipelineIn = new IDataMap(pipeline);

        String nsName = pipelineIn.getAsNonEmptyString("test-suite-service");
        String baseDir = pipelineIn.getAsString("base-dir");
        IData testSuite = pipelineIn.getAsIData("test-suite");

        String success = "true";
        String message = String.format(logging.getMessage("ts12"), nsName);

        try {

            testsuite.saveTestSuite(nsName, baseDir, testSuite);
            logging.writeLog("iw.test.ui.testsuite", Level.INFO, message);

        } catch (ServiceException e) {

            success = "false";
            message = e.getMessage();
            logging.writeLog("iw.test.ui.testsuite", Level.ERROR, message);

        } catch (Exception e) {
            
            success = "false";
            message = String.format(logging.getMessage("ts13"), nsName, e.getClass().getName() + ": " + e.getMessage());
            logging.writeLog("iw.test.ui.testsuite", Level.ERROR, message);
            
            StackTraceElement trace[] = e.getStackTrace();
            for (int i = 0; i < trace.length; i++) {
                logging.writeLog("iw.test.ui.testsuite", Level.ERROR, trace[i].toString());
                if (i > 3) {
                    break;
                }
            }

        }

        pipelineIn.put("$success", success);
        pipelineIn.put("$message", message);

    } // save
    

    /**
     * Clears the cache and marks it not ready under the lock, so the next filter call rebuilds it.
     * The listener is removed here and added back only by a later rebuild.
     */
    public final static void uncache (IData pipeline) {
        synchronized (serviceCache) {
            serviceCache.clear();
            cacheReady = false;
        }
        PackageManager.removePackageListener(packageListener);
    } // uncache
    
    
    /**
     * Steps run in this order: the service must exist and be a flow, parentDir must exist, then
     * validation, then cleaning, then the setters of the test invoke are rewritten. The flow is
     * then re-registered and its cache entry updated. Every refusal is a ServiceException carrying
     * a formatted message.
     */
    private static void saveTestSuite (String nsName, String parentDir, IData testSuite) throws ServiceException {

        BaseService baseService;
        
        if ((baseService = Namespace.getService(NSName.create(nsName))) == null) {
            throw new ServiceException(String.format(logging.getMessage("ts14"), nsName));
        }
        
        if (!(baseService instanceof FlowSvcImpl)) {
            throw new ServiceException(String.format(logging.getMessage("ts15"), nsName));
        }

        File f;
        // A null parentDir skips the check. A relative path is tried first against the working
        // directory and then under the package folder. For example, "resources/test" that is
        // missing from the working directory is looked for at packages/<package>/resources/test.
        if (parentDir != null && !(f = new File(parentDir)).exists()) {
            File packageDir = new File("packages/" + baseService.getPackageName() , parentDir);
            if (!packageDir.exists()) {
                throw new ServiceException(String.format(logging.getMessage("ts16"), parentDir));
            }
        }

        // Validation runs before cleaning, so a suite with a missing or duplicate case name is
        // rejected before the document is changed.
        validateTestSuite(nsName, testSuite);

        String suiteName;
        IDataMap testSuiteIn = new IDataMap(testSuite);
        if ((suiteName = testSuiteIn.getAsNonEmptyString("name")) == null) {
            throw new ServiceException(String.format(logging.getMessage("ts18")));
        }
        
        // Cleaning edits the document in place, so the test-cases array read below and the value
        // written into the setters both carry the cleaned content.
        testsuite.cleanTestSuiteData(testSuite);

        String testSuiteType = testSuiteIn.getAsNonEmptyString("type");
        IData[] testCases = testSuiteIn.getAsIDataArray("test-cases");

        FlowSvcImpl impl = (FlowSvcImpl)baseService;

        FlowRoot root = impl.getFlowRoot();
        FlowElement invoke = null;
        
        // findTestInvoke locates the step in the flow that the suite is stored on. Without one,
        // the gn252 error names the execute service and the suite.
        if ((invoke = service.findTestInvoke(root)) != null) {
            
            if (invoke instanceof FlowInvoke) {
                
                logging.writeLog("iw.test.ui.testsuite", Level.DEBUG, "[save] Locate invoke in " + nsName);

                FlowMap inputMap = invoke.getInputMap();
                boolean testSuiteSet = false;

                // First pass: a setter for the whole test-suite document takes the new suite. Any
                // setter whose field path contains "base-dir" takes parentDir, but only when
                // parentDir was given.
                for (FlowMapSet fms: inputMap.getSetMaps()) {
                    if (fms.getField().equals("/test-suite;4;0;iw.test.doc:testSuite")) {
                        logging.writeLog("iw.test.ui.testsuite", Level.DEBUG, "Located 'test-suite' setter");
                        testSuiteSet = true;
                        fms.setInput(testSuite);
                    }
                    if (parentDir != null) {
                        if (fms.getField().contains("base-dir")) {
                            logging.writeLog("iw.test.ui.testsuite", Level.DEBUG, "Located 'base-dir' setter");
                            fms.setInput(parentDir);
                        }
                    }
                }

                // Without a whole-document setter, the suite is held as the three per-field
                // setters whose paths are listed below. Each one found is updated, a null type or
                // test-cases removes it, and any not found is appended by addSetter.
                if (!testSuiteSet) {

                    // /test-suite;4;0;iw.test.doc:testSuite/name;1;0
                    // /test-suite;4;0;iw.test.doc:testSuite/type;1;0
                    // /test-suite;4;0;iw.test.doc:testSuite/test-cases;4;1;iw.test.doc:testCase
                    
                    boolean nameSet = false;
                    boolean typeSet = false;
                    boolean testCasesSet = false;

                    for (FlowMapSet fms: inputMap.getSetMaps()) {

                        logging.writeLog("iw.test.ui.testsuite", Level.DEBUG, "Field: " + fms.getField());

                        if (fms.getField().equals("/test-suite;4;0;iw.test.doc:testSuite/name;1;0")) {
                            logging.writeLog("iw.test.ui.testsuite", Level.DEBUG, "Located 'test-suite/name' setter; value: " + suiteName);
                            nameSet = true;
                            fms.setInput(suiteName);
                        }
                        
                        if (fms.getField().equals("/test-suite;4;0;iw.test.doc:testSuite/type;1;0")) {
                            logging.writeLog("iw.test.ui.testsuite", Level.DEBUG, "Located 'test-suite/type' setter; value: " + testSuiteType);
                            typeSet = true;
                            if (testSuiteType != null) {
                                fms.setInput(testSuiteType);
                            } else {
                                // A null type removes this setter, so the flow no longer sets a
                                // type.
                                inputMap.deleteNode(fms);
                            }
                        }

                        if (fms.getField().equals("/test-suite;4;0;iw.test.doc:testSuite/test-cases;4;1;iw.test.doc:testCase")) {
                            logging.writeLog("iw.test.ui.testsuite", Level.DEBUG, "Located 'test-suite/test-cases' setter");
                            testCasesSet = true;
                            if (testCases != null) {
                                fms.setInput(testCases);
                            } else {
                                inputMap.deleteNode(fms);
                            }
                        }

                    }

                    // Each flag stays false only when the loop met no setter with that exact path.
                    // Only then is a new setter added, so an existing setter is never duplicated.
                    if (!nameSet) {
                        testsuite.addSetter(inputMap, "/test-suite;4;0;iw.test.doc:testSuite/name;1;0", suiteName);
                    }

                    if (!typeSet) {
                        testsuite.addSetter(inputMap, "/test-suite;4;0;iw.test.doc:testSuite/type;1;0", testSuiteType);
                    }

                    if (!testCasesSet) {
                        testsuite.addSetter(inputMap, "/test-suite;4;0;iw.test.doc:testSuite/test-cases;4;1;iw.test.doc:testCase", testCases);
                    }
                    
                }
                
                // Registers the edited flow with its package again. The cache entry is then
                // written under the same "package/service" key the rebuild uses, so listing shows
                // the new name and type without a refresh.
                PackageManager.registerBaseService(PackageManager.getPackage(impl.getPackageName()), impl, true, true);
                testsuite.putTestSuiteEntry(impl.getPackageName(), nsName, suiteName, testSuiteType);
                
                logging.writeLog("iw.test.ui.testsuite", Level.INFO, "Saved flow " + baseService.getNSName());

            }
            
        } else {
            throw new ServiceException(String.format(logging.getMessage("gn252"), "iw.test.execution.pub:execute", suiteName));
        }

    } // saveTestSuite
    
    /**
     * Builds a set node with overwrite enabled for one field path and appends it to the invoke's
     * input map.
     */
    private static void addSetter (FlowMap inputMap, String field, Object input) {
        FlowMapSet fms = new FlowMapSet(null);
        fms.setField(field);
        fms.setInput(input);
        fms.setOverwrite(true);
        inputMap.addNode(fms);
    } // addSetter
    
    /**
     * Strips every "key" entry from test cases, stubs, callback assertions and test case
     * assertions, and keeps only stub-base-dir inside each stub's dynamic document. An empty test
     * case assertions array is removed entirely, while empty callback assertion arrays stay. A
     * null or missing test-cases array leaves the document unchanged.
     */
    private static void cleanTestSuiteData (IData testSuite) {
        
        IDataMap testSuiteMap = new IDataMap(testSuite);

        IData[] testCases;
        if ((testCases = testSuiteMap.getAsIDataArray("test-cases")) != null) {
        
            for (IData testCase: testCases) {
            
                IDataMap testCaseMap = new IDataMap(testCase);

                testCaseMap.remove("key");

                IData[] stubs;
                if ((stubs = testCaseMap.getAsIDataArray("stubs")) != null) {
                    
                    for (IData stub: stubs) {
                        
                        IDataMap stubMap = new IDataMap(stub);
                        
                        stubMap.remove("key");
                        
                        IData dynamic;
                        if ((dynamic = stubMap.getAsIData("dynamic")) != null) {
                            // The cursor visits every entry and deletes each one except
                            // stub-base-dir. For example, dynamic {stub-base-dir, case1} keeps
                            // only stub-base-dir.
                            IDataCursor stubMappingCursor = dynamic.getCursor();
                            while (stubMappingCursor.hasMoreData()) {
                                stubMappingCursor.next();
                                if (!stubMappingCursor.getKey().equals("stub-base-dir")) {
                                    stubMappingCursor.delete();
                                }
                            }
                        }
                    }
                }

                IData[] callbacks;
                if ((callbacks = testCaseMap.getAsIDataArray("callbacks")) != null) {
                    
                    for (IData callback: callbacks) {
                        IDataMap callbackMap = new IDataMap(callback);

                        callbackMap.remove("key");

                        IData expected;
                        IDataMap expectedMap;
                        IData[] assertions;
                        if ((expected = callbackMap.getAsIData("expected")) != null) {
                            if ((assertions = (expectedMap = new IDataMap(expected)).getAsIDataArray("assertions")) != null) {
                                for (IData assertion: assertions) {
                                    IDataMap assertionMap = new IDataMap(assertion);
                                    assertionMap.remove("key");
                                }
                            }
                        }
                    }
                }
                
                IData expected;
                IDataMap expectedMap;
                IData[] assertions;
                if ((expected = testCaseMap.getAsIData("expected")) != null) {
                    if ((assertions = (expectedMap = new IDataMap(expected)).getAsIDataArray("assertions")) != null) {
                        // An empty assertions list is dropped, so no empty array is saved. A
                        // non-empty list keeps its assertions and loses only their keys.
                        if (assertions.length == 0) {
                            expectedMap.remove("assertions");
                        } else {
                            for (IData assertion: assertions) {
                                IDataMap assertionMap = new IDataMap(assertion);
                                assertionMap.remove("key");
                            }
                        }
                    }
                }
                
            }
            
        }
        
    } // cleanTestSuiteData
    
    /**
     * A null suite fails with ts17 and a missing name with ts18. A missing test-cases array only
     * logs the ts19 warning and passes. Each case needs a non-empty name (ts20), and names must be
     * unique (ts21): cases named a, b, a fail at the third, with ts21 naming "a".
     */
    private static void validateTestSuite (String nsName, IData testSuite) throws ServiceException {

        if (testSuite == null) {
            throw new ServiceException(String.format(logging.getMessage("ts17")));
        }

        IDataMap testSuiteIn = new IDataMap(testSuite);
        
        String suiteName = testSuiteIn.getAsNonEmptyString("name");
        
        if (suiteName == null) {
            throw new ServiceException(String.format(logging.getMessage("ts18")));
        }

        IData[] testCases = testSuiteIn.getAsIDataArray("test-cases");
        
        Set names = new HashSet();

        if (testCases == null) {
            logging.writeLog("iw.test.ui.testsuite", Level.WARN, String.format(logging.getMessage("ts19"), nsName, suiteName));
            return;
        }
        
        for (IData testCase: testCases) {

            String caseName;
            IDataMap testCaseIn = new IDataMap(testCase);
            
            if ((caseName = testCaseIn.getAsNonEmptyString("name")) == null) {
                throw new ServiceException(String.format(logging.getMessage("ts20")));
            }
            
            if (names.contains(caseName)) {
                throw new ServiceException(String.format(logging.getMessage("ts21"), caseName));
            }

            names.add(caseName);
            
        }
        
    } // validateTestSuite
    
    /**
     * Reads the current definition by invoking the suite service itself, then deletes files for
     * the selected cases, or for all cases when no index is given. Without an index the node is
     * deleted. Otherwise the selected cases are dropped and the rest saved, unless none are left.
     */
    private static void removeTestSuite (String nsName, String index, boolean removeDataOnDisk) throws ServiceException {

        int[] intIndex = null;
        
        if (index != null) {

            // "0,2" becomes [0, 2]. Any part that Integer.parseInt rejects, such as " 2" with a
            // space or an empty part from "0,,2", fails the whole call with ts29. Positions beyond
            // the last case simply match nothing.
            String[] splitIndex = index.split(",");
            
            intIndex = new int[splitIndex.length];

            try {
                for (int i = 0; i < splitIndex.length; i++) {
                    intIndex[i] = Integer.parseInt(splitIndex[i]);
                }
            } catch (NumberFormatException nfe) {
                throw new ServiceException(String.format(logging.getMessage("ts29"), nsName, index));
            }

        }
        
        IDataMap pipeline = new IDataMap();
        pipeline.put("definition-only", "true");
        
        NSName nsn = NSName.create(nsName);
        
        // After the call, test-suite and base-dir are read from the same pipeline. The base-dir
        // taken here is the one later passed to saveTestSuite.
        Service.doInvoke(nsn, pipeline.getIData());

        IData testSuite;
        IDataMap testSuiteIn = new IDataMap(testSuite = pipeline.getAsIData("test-suite"));
        String baseDir = pipeline.getAsNonEmptyString("base-dir");
        IData[] testCases = testSuiteIn.getAsIDataArray("test-cases");
        // A suite without test cases is treated as empty, so the loops below do nothing.
        if (testCases == null) {
            testCases = new IData[0];
        }

        if (removeDataOnDisk) {
        
            logging.writeLog("iw.test.ui.testsuite", Level.DEBUG, String.format(logging.getMessage("ts3"), testSuiteIn.getAsNonEmptyString("name"), baseDir));
            // Files are deleted only for positions listed in the index. A position listed twice is
            // processed twice, and on the second pass the files are already gone.
            for (int i = 0; i < testCases.length; i++) {
                if (intIndex != null) {
                    for (int j = 0; j < intIndex.length; j++) {
                        if (intIndex[j] == i) {
                            testsuite.deleteTestSuiteFiles(baseDir, testCases[i]);
                        }
                    }
                } else {
                    testsuite.deleteTestSuiteFiles(baseDir, testCases[i]);
                }
            }

        }
        
        if (intIndex == null) {
            testsuite.deleteTestSuiteNode(nsName);
            return;
        }
            
        // Keeps the cases whose positions are not listed. For example, four cases with index "1,3"
        // keep the cases at positions 0 and 2, in their original order.
        ArrayList newTestCaseList = new ArrayList();
        for (int i = 0; i < testCases.length; i++) {
            boolean found = false;
            for (int j = 0; j < intIndex.length; j++) {
                if (intIndex[j] == i) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                newTestCaseList.add(testCases[i]);
            }
        }
        
        // Removing every case deletes the service rather than saving a suite with no test cases.
        if (newTestCaseList.size() == 0) {
            testsuite.deleteTestSuiteNode(nsName);
            return;
        }
            
        IData[] newTestCases = new IData[newTestCaseList.size()];
        testSuiteIn.put("test-cases", newTestCaseList.toArray(newTestCases));
        
        // Saving reruns validation and cleaning, and writes the unchanged base-dir back into its
        // setter.
        saveTestSuite(nsName, baseDir, testSuite);
        
    } // removeTestSuite
    
    /**
     * Deletes the service node through wm.server.ns:deleteNode, then drops its cache entry. If the
     * invoke throws, the exception propagates and the cache entry is kept.
     */
    private static void deleteTestSuiteNode (String nsName) throws ServiceException {

        logging.writeLog("iw.test.ui.testsuite", Level.DEBUG, String.format(logging.getMessage("ts4"), nsName));

        IDataMap deleteNodePipeline;
        (deleteNodePipeline = new IDataMap()).put("node_nsName", nsName);

        NSName nsn = NSName.create("wm.server.ns:deleteNode");

        Service.doInvoke(nsn, deleteNodePipeline.getIData());
        testsuite.removeEntry(nsName);
        
    } // deleteTestSuiteNode
    
    /**
     * Deletes the files a test case refers to, all resolved under parentDir through deleteFile.
     * The directory of the last input or expected file name is also used to delete meta.xml, and
     * test-error.xml when an exception message is expected. Stub, dynamic and callback files
     * follow.
     */
    @SuppressWarnings("deprecation")
    private static void deleteTestSuiteFiles (String parentDir, IData testCase) {

        IDataMap testCaseIn = new IDataMap(testCase);
        
        String parentDirectory = null;
        String fileName;
        
        if ((fileName = (String)idata.getValue(testCase, "input/file-name")) != null) {
            testsuite.deleteFile(parentDir, fileName);
            parentDirectory = testsuite.parentDirectory(fileName);
        }

        if ((fileName = (String)idata.getValue(testCase, "expected/file-name")) != null) {
            testsuite.deleteFile(parentDir, fileName);
            parentDirectory = testsuite.parentDirectory(fileName);
        }

        // test-error.xml is deleted only when an exception message is expected and a directory was
        // derived. For example, expected/file-name "s1/c1/expected.xml" gives "s1/c1", so
        // "s1/c1/test-error.xml" is deleted, and "s1/c1/meta.xml" just below.
        if ((fileName = (String)idata.getValue(testCase, "expected/exception/message")) != null) {
            if (parentDirectory != null) {
                fileName = parentDirectory + File.separator + "test-error.xml";
                testsuite.deleteFile(parentDir, fileName);
            }
        }

        if (parentDirectory != null) {
            fileName = parentDirectory + File.separator + "meta.xml";
            testsuite.deleteFile(parentDir, fileName);
        }

        IData[] stubs;
        if ((stubs = testCaseIn.getAsIDataArray("stubs")) != null) {
            
            for (IData stub: stubs) {
                
                IDataCursor stubCursor = stub.getCursor();

                while(stubCursor.next()) {
                }
                
                if ((fileName = (String)idata.getValue(stub, "pipeline/file-name")) != null) {
                    testsuite.deleteFile(parentDir, fileName);
                }

                if ((fileName = (String)idata.getValue(stub, "service/file-name")) != null) {
                    testsuite.deleteFile(parentDir, fileName);
                }
                
                IData dynamic;
                // Each document value under dynamic may name input, output and error files. Values
                // that are not documents, such as a plain string, are skipped.
                if ((dynamic = (IData)idata.getValue(stub, "dynamic")) != null) {

                    IDataCursor dynamicCursor = dynamic.getCursor();
                    while (dynamicCursor.next()) {

                        Object dynamicValue = dynamicCursor.getValue();
                        
                        if (dynamicValue instanceof IData) {
                            
                            IDataMap dynamicMap = new IDataMap((IData)dynamicValue);
                            
                            if ((fileName = dynamicMap.getAsNonEmptyString("input")) != null) {
                                testsuite.deleteFile(parentDir, fileName);
                            }
                            if ((fileName = dynamicMap.getAsNonEmptyString("output")) != null) {
                                testsuite.deleteFile(parentDir, fileName);
                            }
                            if ((fileName = dynamicMap.getAsNonEmptyString("error")) != null) {
                                testsuite.deleteFile(parentDir, fileName);
                            }

                        }

                    }
                    
                }
                
            }
            
        }
        
        IData[] callbacks;
        if ((callbacks = testCaseIn.getAsIDataArray("callbacks")) != null) {
            
            for (IData callback: callbacks) {

                if ((fileName = (String)idata.getValue(callback, "expected/file-name")) != null) {
                    testsuite.deleteFile(parentDir, fileName);
                }
                
            }
            
        }
        
    } // deleteTestSuiteFiles
    
    /**
     * Cuts the name at whichever separator, "/" or "\", appears last. For example, "a/b\c.xml" has
     * "/" at 1 and "\" at 3, giving "a/b". A bare "c.xml" gives null.
     */
    private static String parentDirectory(String fileName) {

        String parentDirectoryName;
        
        int indexForwardSlash = fileName.lastIndexOf("/");
        int indexBackSlash = fileName.lastIndexOf("\\");
        
        int index = indexForwardSlash > indexBackSlash ? indexForwardSlash : indexBackSlash;
        
        if (index != -1) {
            parentDirectoryName = fileName.substring(0, index);
        } else {
            parentDirectoryName = null;
        }
        
        return parentDirectoryName;
        
    } // parentDirectory
    
    /**
     * Returns true only when the file was actually deleted. Only existing, writable, regular files
     * are deleted, and pruning of empty parent directories runs whether or not the delete
     * happened.
     */
    private static boolean deleteFile(String parentDir, String fileName) {

        boolean deleted = false;
        File f = new File(parentDir, fileName);
        File pf = f.getParentFile();

        // A null parentDir falls back to "", whose canonical path is the working directory. For
        // example, "../x.xml" under parentDir "tests" resolves outside "tests", so it is refused
        // with the ts7 warning and nothing is deleted.
        if (!testsuite.isInsideDirectory(new File(parentDir == null ? "" : parentDir), f)) {
            logging.writeLog("iw.test.ui.testsuite", Level.WARN, String.format(logging.getMessage("ts7"), f));
            return deleted;
        }

        if (f.isFile() && f.exists() && f.canWrite()) {
            if (deleted = f.delete()) {
                logging.writeLog("iw.test.ui.testsuite", Level.INFO, String.format(logging.getMessage("ts5"), f));
            } else {
                logging.writeLog("iw.test.ui.testsuite", Level.WARN, String.format(logging.getMessage("ts6"), f));
            }
        } else {
            logging.writeLog("iw.test.ui.testsuite", Level.WARN, String.format(logging.getMessage("ts7"), f));
        }

        testsuite.deleteDirectory(pf, new File(parentDir == null ? "" : parentDir));

        return deleted;

    } // deleteFile
    
    /**
     * Canonical paths resolve "." and ".." first. The appended separator stops "/data/tests2" from
     * counting as inside "/data/tests", and the base directory itself does not count as inside.
     * Any IOException is treated as outside.
     */
    private static boolean isInsideDirectory(File baseDir, File f) {

        try {
            String basePath = baseDir.getCanonicalPath();
            String filePath = f.getCanonicalPath();
            if (!basePath.endsWith(File.separator)) {
                basePath = basePath + File.separator;
            }
            return filePath.startsWith(basePath);
        } catch (IOException e) {
            return false;
        }

    } // isInsideDirectory
    
    /**
     * Walks upward from a file's directory, deleting each directory that is empty or holds only
     * dot-named entries. It stops at the first directory that still holds a visible entry, or that
     * is the base directory or lies outside it.
     */
    private static void deleteDirectory(File dir, File baseDir) {

        // keep the test suite folder and everything above it
        if (dir != null && !testsuite.isInsideDirectory(baseDir, dir)) {
            return;
        }

        if (dir != null && dir.isDirectory()) {

            File[] files = dir.listFiles();
            // The count is taken before hidden entries are deleted, which is why the check below
            // also tests onlyHiddenFiles. An empty directory leaves onlyHiddenFiles true and
            // fileCount at 0, so it is deleted.
            int fileCount = files.length;

            boolean onlyHiddenFiles = true;
            for (int i = 0; i < files.length; i++) {
                if (!files[i].getName().startsWith(".")) {
                    onlyHiddenFiles = false;
                    break;
                }
            }
            
            if (onlyHiddenFiles) {
                for (int i = 0; i < files.length; i++) {
                    files[i].delete();
                }
            }

            if (fileCount != 0 && !onlyHiddenFiles) {
                logging.writeLog("iw.test.ui.testsuite", Level.DEBUG, String.format(logging.getMessage("ts10"), dir, fileCount));
                return;
            }

            File parentDir = dir.getParentFile();

            if (dir.delete()) {
                logging.writeLog("iw.test.ui.testsuite", Level.INFO, String.format(logging.getMessage("ts8"), dir));
            } else {
                logging.writeLog("iw.test.ui.testsuite", Level.WARN, String.format(logging.getMessage("ts9"), dir));
            }
            
            // Recurses on the parent even when the delete above failed. The inside-base check ends
            // the walk.
            testsuite.deleteDirectory(parentDir, baseDir);
            
        } else {
            // Reached when dir is null or is not a directory.
            logging.writeLog("iw.test.ui.testsuite", Level.WARN, String.format(logging.getMessage("ts11"), dir));
        }
        
    } // deleteDirectory
    
    
    /**
     * Keys are "package/service" and values hold test-suite-name and type. Every change to the
     * cache synchronizes on this object.
     */
    static IDataMap serviceCache = new IDataMap();
    /**
     * Set to true only after a complete rebuild and reset to false by uncache. When it is false,
     * listing rebuilds the cache before filtering.
     */
    private static boolean cacheReady = false;
    /**
     * Registered with PackageManager on each rebuild and removed by uncache.
     */
    private static TestPackageListener packageListener = new TestPackageListener();
    
    /**
     * Builds the new cache in a local map and swaps it in under the lock, so readers never see a
     * partial cache. If the dependency lookup fails, the method returns early and the old cache
     * and cacheReady stay as they were.
     */
    private static void cacheTestSuiteServices () {

        // Removing the old listener before adding a new one keeps only one listener from this
        // class registered across repeated rebuilds.
        PackageManager.removePackageListener(packageListener);
        PackageManager.addPackageListener(packageListener = new TestPackageListener());

        logging.writeLog("iw.test.ui.testsuite", Level.DEBUG, "[cache-test-suite-services] Start");

        IDataMap testSuites = new IDataMap();

        /*
         * Find all test suite services
         */

        IDataMap pipeline;
        (pipeline = new IDataMap()).put("filter", pipeline.getIData());
        pipeline.put("node", "iw.test.execution.pub:execute");

        IDataMap result;
        try {
            result = new IDataMap(Service.doInvoke(NSName.create("wm.server.ns.dependency:getDependent"), pipeline.getIData()));
        } catch (Exception e) {
            logging.writeLog("iw.test.ui.testsuite", Level.ERROR, "[cache-test-suite-services] Error listing test suite services: " + e.getClass().getName() + ": " + e.getMessage());
            return;
        }

        IDataMap resultIn;
        // Each entry in referencedBy is a service that references the execute service.
        IData[] referencedBy = (resultIn = new IDataMap(result.getAsIData("dependent"))).getAsIDataArray("referencedBy");

        HashMap errors = new HashMap();
        
        if (referencedBy != null) {
            for (IData dependent: referencedBy) {

                String serviceKey;
                IDataMap dependentIn;
                // The dependent name has the form "package/service". For example,
                // "MyTests/my.tests:suiteA" splits into the package "MyTests" and the service
                // "my.tests:suiteA", which is then invoked.
                String[] splitKey = (serviceKey = (dependentIn = new IDataMap(dependent)).getAsNonEmptyString("name")).split("/");
                
                logging.writeLog("iw.test.ui.testsuite", Level.TRACE, "[cache-test-suite-services] Retrieving test suite defition for " + serviceKey);
                
                IData inputPipeline = IDataFactory.create(new String[][]{{"definition-only", "true"}});
                IDataMap outputPipeline;
                
                try {

                    IData testSuite;
                    IDataMap testSuiteIn;
                    
                    // Services whose output has no test-suite are left out of the cache.
                    if ((testSuite = (outputPipeline = new IDataMap(Service.doInvoke(NSName.create(splitKey[1]), inputPipeline))).getAsIData("test-suite")) != null) {
                        String name = (testSuiteIn = new IDataMap(testSuite)).getAsNonEmptyString("name");
                        String type = testSuiteIn.getAsNonEmptyString("type");
                        IDataMap testSuiteOut;
                        (testSuiteOut = new IDataMap()).put("test-suite-name", name);
                        testSuiteOut.put("type", type);
                        testSuites.put(serviceKey, testSuiteOut.getIData());
                    }

                } catch (Exception e) {
                    logging.writeLog("iw.test.ui.testsuite", Level.ERROR, "[cache-test-suite-services] Error reading test suite definition for: " + splitKey[1] + ": " + e.getClass().getName() + ": " + e.getMessage());
                }
                
            }
        }

        synchronized (serviceCache) {
            serviceCache.clear();
            serviceCache.putAll(testSuites);
            cacheReady = true;
        }

        logging.writeLog("iw.test.ui.testsuite", Level.DEBUG, "[cache-test-suite-services] End");
        
    } // cacheTestSuiteServices
    
    /**
     * Filters are applied in order: package against the part before "/", interface against the
     * part before ":", service against the part after ":", then exact type. Survivors are grouped
     * by package and flattened into documents holding package and test-suite-service.
     */
    private static IData[] filterTestSuiteServices(String packageFilter, String interfaceFilter, String serviceFilter, String type) {

        logging.writeLog("iw.test.ui.testsuite", Level.DEBUG, "[filter-test-suite-services] package filter: " + packageFilter + "; interface filter: " + interfaceFilter + "; service filter: " + serviceFilter + "; type filter: " + type);

        if (!cacheReady) {
            cacheTestSuiteServices();
        }

        Set serviceKeySet = testsuite.cacheKeys();
        IDataMap filteredList = new IDataMap();
        
        // Iterates a copy of the keys taken under the lock, so the loop runs without holding it.
        for (String serviceKey: (Set<String>)serviceKeySet) {

            logging.writeLog("iw.test.ui.testsuite", Level.TRACE, "[filter-test-suite-services] " + serviceKey);

            IDataMap value;
            String entryType = (value = new IDataMap(serviceCache.getAsIData(serviceKey))).getAsNonEmptyString("type");
            String[] splitKey = serviceKey.split("/");

            // For example, for the key "MyTests/my.tests:suiteA", packageFilter "My.*" matches
            // "MyTests", interfaceFilter "my\.tests" matches "my.tests", and serviceFilter
            // "suite.*" matches "suiteA". String.matches must match the whole part, not a
            // substring.
            if (packageFilter != null) {
                if (!splitKey[0].matches(packageFilter)) {
                    logging.writeLog("iw.test.ui.testsuite", Level.TRACE, "[filter-test-suite-services] " + splitKey[0] + " doesn't match package filter " + packageFilter);
                    continue;
                }
            }

            String[] splitService = splitKey[1].split(":");

            if (interfaceFilter != null) {
                if (!splitService[0].matches(interfaceFilter)) {
                    logging.writeLog("iw.test.ui.testsuite", Level.TRACE, "[filter-test-suite-services] " + splitService[0] + " doesn't match interface filter " + interfaceFilter);
                    continue;
                }
            }

            if (serviceFilter != null) {
                if (!splitService[1].matches(serviceFilter)) {
                    logging.writeLog("iw.test.ui.testsuite", Level.TRACE, "[filter-test-suite-services] " + splitService[1] + " doesn't match service filter " + serviceFilter);
                    continue;
                }
            }

            // With a type filter set, entries whose type is null never pass.
            if (type != null) {
                if (!type.equals(entryType)) {
                    continue;
                }
            }
            
            IData packageDocument;
            IDataMap packageMap;
            
            // The first entry for a package creates its document and stores it under the package
            // name. Later entries for that package are added through packageMap.
            if ((packageDocument = (IData)filteredList.get(splitKey[0])) != null) {
                packageMap = new IDataMap(packageDocument);
            } else {
                packageMap = new IDataMap();
            }
            
            if (packageDocument == null) {
                filteredList.put(splitKey[0], packageMap.getIData());
            }

            IDataMap testSuiteEntry;
            (testSuiteEntry = new IDataMap()).put("name", splitService[1]);
            testSuiteEntry.put("test-suite-name", value.getAsNonEmptyString("test-suite-name"));
            testSuiteEntry.put("type", value.getAsNonEmptyString("type"));

            packageMap.put(splitService[1], testSuiteEntry.getIData());
            
        }
        
        Set filteredKeys = filteredList.keySet();
        IData[] filteredServices = new IData[filteredKeys.size()];
        
        int i = 0;

        // Each package becomes one output document: the package name plus the array of its test
        // suite entries, each holding name, test-suite-name and type.
        for (String key: (Set<String>)filteredKeys) {

            IDataMap testServiceListMap = new IDataMap();
            testServiceListMap.put("package", key);
            IData packageDocument = filteredList.getAsIData(key);
            IDataMap packageMap;
            Set serviceList = (packageMap = new IDataMap(packageDocument)).keySet();
            IData[] testSuiteServices = new IData[serviceList.size()];
            int j = 0;
            
            for (String service: (Set<String>)serviceList) {
                IData testSuiteDocument = packageMap.getAsIData(service);
                testSuiteServices[j] = testSuiteDocument;
                j++;
            }

            testServiceListMap.put("test-suite-service", testSuiteServices);
            filteredServices[i] = testServiceListMap.getIData();
            i++;

        }
        
        return filteredServices;
        
    } // filterTestSuiteServices
    
    /**
     * Returns a copy of the keys taken under the lock, so callers can iterate while other threads
     * change the cache.
     */
    private static Set cacheKeys() {
        synchronized (serviceCache) {
            return new HashSet(serviceCache.keySet());
        }
    } // cacheKeys
    
    /**
     * Writes to the logger name this class uses everywhere else.
     */
    static void log(Level level, String message) {
        logging.writeLog("iw.test.ui.testsuite", level, message);
    }

    /**
     * Adds or overwrites the entry under the same "package/service" key form that a rebuild
     * produces, so a saved suite replaces its earlier entry.
     */
    public static void putTestSuiteEntry(String packageName, String serviceName, String testSuiteName, String type) {
        
        IDataMap cachePut;
        (cachePut = new IDataMap()).put("test-suite-name", testSuiteName);
        cachePut.put("type", type);

        synchronized (serviceCache) {
            serviceCache.put(packageName + "/" + serviceName, cachePut);
            logging.writeLog("iw.test.ui.testsuite", Level.TRACE, "[test-suite-services-list] Added or updated entry for " + serviceName);
        }

    } // putTestSuiteEntry
    
    /**
     * Looks up the first key ending in "/" plus the service name on a copy of the keys, then
     * removes it under the lock.
     */
    private static void removeEntry(String nsName) {

        Set serviceKeySet = testsuite.cacheKeys();
        String removeKey = null;
        
        for (String key: (Set<String>)serviceKeySet) {
            if (key.endsWith("/" + nsName)) {
                removeKey = key;
                break;
            }
        }
        
        synchronized (serviceCache) {
            serviceCache.remove(removeKey);
            logging.writeLog("iw.test.ui.testsuite", Level.TRACE, "[test-suite-services-list] Removed entry for " + nsName);
        }

    } // removeEntry
    
    static {
        // Constructs one instance when the class loads; the instance is not kept.
        new testsuite();
    }

}
