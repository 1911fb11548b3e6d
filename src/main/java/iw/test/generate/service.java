/*
 * Turns recorded service runs into test suites. download fetches runs of a service through the
 * iw.test.agent.manage.testrun services and writes each run as a numbered folder of XML files
 * (test input, output or error, meta.xml and stub-* subfolders) below a test suite path.
 * createTestSuiteData reads those folders back into a test-suite document. createTestSuiteService
 * registers, replaces or merges a flow service whose invoke of iw.test.execution.pub:execute
 * carries that document as a set value. getDefaults proposes names, package and mode for these
 * steps, and each public service reports through $success and $message and logs under
 * iw.test.suite.generator.
 */
package iw.test.generate;

import ch.qos.logback.classic.Level;

import com.softwareag.util.IDataMap;
import com.wm.app.b2b.server.BaseService;
import com.wm.app.b2b.server.FlowManager;
import com.wm.app.b2b.server.FlowSvcImpl;
import com.wm.app.b2b.server.PackageManager;
import com.wm.app.b2b.server.ServerAPI;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.ServiceSetupException;
import com.wm.app.b2b.server.ns.Interface;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.lang.flow.FlowElement;
import com.wm.lang.flow.FlowInvoke;
import com.wm.lang.flow.FlowMap;
import com.wm.lang.flow.FlowMapSet;
import com.wm.lang.flow.FlowRoot;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSPackage;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSRecordRef;
import com.wm.lang.ns.NSSignature;
import com.wm.lang.ns.WmPathInfo;
import com.wm.util.Values;
import com.wm.util.coder.IDataXMLCoder;

import iw.test.License;
import iw.test.admin;
import iw.test.config;
import iw.test.logging;
import iw.test.ui.testsuite;
import iw.test.util.pub;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

/**
 * Services and helpers are all static; the static fields hold one instance and the platform file
 * separator used to build relative paths.
 */
public final class service
{
	// ---( internal utility methods )---

	final static service _instance = new service();

	// ---( server methods )---
	
	final static String fileSeparator = System.getProperty("file.separator");


	/**
	 * Builds the test-suite document for one service from the run folders under test-suite-path
	 * and puts it in the pipeline; any exception from buildTestSuite becomes $success false with
	 * the gn3 message instead of being thrown.
	 */
	public static final void createTestSuiteData (IData pipeline)
        throws ServiceException
	{
		// --- <<IS-START(createTestSuiteData)>> ---
		IDataMap pmap = new IDataMap(pipeline);
		String serviceName = pmap.getAsNonEmptyString("service-name");
		String testSuitePath = pmap.getAsNonEmptyString("test-suite-path");
		IData[] runs = pmap.getAsIDataArray("runs");
		// The default suite name swaps the colon for a dot, e.g. service-name a.b:run gives
		// a.b.run; a missing service name leaves the default null.
		String defaultTestSuiteName = serviceName == null ? null : serviceName.replace(":", ".");
		String testSuiteName = pmap.getAsNonEmptyString("test-suite-name", defaultTestSuiteName);
		String success = "true";
		String message;
		try {
			IData testSuite = buildTestSuite(serviceName, testSuiteName, testSuitePath, runs);
			// test-suite is set only on success, so a failed call leaves no partial document in
			// the pipeline.
			pmap.put("test-suite", testSuite);
			message = String.format(logging.getMessage("gn4"), serviceName, testSuitePath, testSuiteName);
		} catch (Exception e) {
			success = "false";
			message = String.format(logging.getMessage("gn3"), serviceName, testSuitePath, testSuiteName, e.getMessage());
		}
		pmap.put("$success", success);
		pmap.put("$message", message);
		// The log level follows the outcome: INFO on success, ERROR on failure.
		Level logLevel = Level.INFO;
		if ("false".equals(success)) {
			logLevel =  Level.ERROR;
		}
		logging.writeLog("iw.test.suite.generator", logLevel, message);

			
		// --- <<IS-END>> ---

                
	}



	/**
	 * Creates, replaces or merges the flow service named test-suite-service-name from a test-suite
	 * document; mode defaults to abort-if-exists, so an existing service is left untouched unless
	 * overwrite, merge or merge-overwrite is passed.
	 */
	public static final void createTestSuiteService (IData pipeline)
        throws ServiceException
	{
		// --- <<IS-START(createTestSuiteService)>> ---
		IDataMap pmap = new IDataMap(pipeline);
		String targetPackage = pmap.getAsNonEmptyString("target-package");
		String testSuiteServiceName	= pmap.getAsNonEmptyString("test-suite-service-name");
		String testSuitePath = pmap.getAsNonEmptyString("test-suite-path");
		IData testSuite = pmap.getAsIData("test-suite");
		String mode = pmap.getAsNonEmptyString("mode", "abort-if-exists");
		String success = "true";
		String message = null;	
		try {
			message = createServiceFromSuite(targetPackage, testSuiteServiceName, testSuite, testSuitePath, mode);
		} catch (ServiceException se) {
			success = "false";
			message = se.getMessage();
		} 	
		pmap.put("$success", success);
		pmap.put("$message", message);	
		Level logLevel = Level.INFO;
		if ("false".equals(success)) {
			logLevel =  Level.ERROR;
		}
		logging.writeLog("iw.test.suite.generator", logLevel, message);
			
		// --- <<IS-END>> ---

                
	}



	/**
	 * Checks the license, then downloads new runs of service-name from the agent, locally or
	 * through $alias; downloadRuns writes its results straight into this pipeline through pmap.
	 */
	public static final void download (IData pipeline)
        throws ServiceException
	{
		// --- <<IS-START(download)>> ---
		IDataMap pmap = new IDataMap(pipeline);
		String serviceName = pmap.getAsNonEmptyString("service-name");
		String alias = pmap.getAsNonEmptyString("$alias");
		String targetPackage = pmap.getAsNonEmptyString("target-package");
		String testSuiteServiceName = pmap.getAsNonEmptyString("test-suite-service-name");
		String testCaseName = pmap.getAsNonEmptyString("test-case-name");
		// keepRuns is true for any do-not-delete value other than false, e.g. yes keeps the runs
		// on the agent, while an absent value falls back to false and each downloaded run is
		// removed.
		String doNotDelete = pmap.getAsNonEmptyString("do-not-delete", "false");
		String mode = pmap.getAsNonEmptyString("mode");
		try {
			// When the license check fails, canDownload has already set $success and $message, and
			// nothing is downloaded.
			if (canDownload(pipeline)) {
				downloadRuns(serviceName, alias, targetPackage, mode, testSuiteServiceName, testCaseName, !"false".equals(doNotDelete), pmap);
			}
		} catch (Exception e) {
			// The error text carries the exception class and message, with the alias added when
			// one was given, so remote failures can be told apart from local ones.
			String errorMessage = null;
			if (alias == null) {
				errorMessage = String.format(logging.getMessage("gn1"), e.getClass().getName() + ": " + e.getMessage());
			} else {
				errorMessage = String.format(logging.getMessage("gn2"), alias, e.getClass().getName() + ": " + e.getMessage());
			}
			logging.writeLog("iw.test.suite.generator", Level.ERROR, errorMessage);
			pmap.put("$success", "false");
			pmap.put("$message", errorMessage);
		}
		
		
			
		// --- <<IS-END>> ---

                
	}



	/**
	 * Proposes defaults for a later download and suite creation: the test suite service name, its
	 * target package, the suite name and merge mode, returned together as the defaults document.
	 */
	public static final void getDefaults (IData pipeline)
        throws ServiceException
	{
		// --- <<IS-START(getDefaults)>> ---
		IDataMap pmap = new IDataMap(pipeline);	
		String serviceName = pmap.getAsNonEmptyString("service-name");
		String packageName = pmap.getAsNonEmptyString("package");
		pmap.getAsNonEmptyString("$alias");
		
		//Validate that essential input variables are provided 
		if (serviceName == null) {
			pmap.put("$success", "false");
			pmap.put("$message", "'service-name' is a required input");
			return;
		}
		if (packageName == null) {
			pmap.put("$success", "false");
			pmap.put("$message", "'package' is a required input");
			return;
		}
					
		//Determine default values
		try {
			Properties props = config.getProperties();
			IDataMap defaults = new IDataMap();
			
			//Test suite service name
			String servicePrefix = serviceName;
			// The split point is the first dot, or the colon when the name has no dot; a name with
			// neither is rejected.
			int dotPos = servicePrefix.indexOf(".");
			
			if(dotPos < 0)
				dotPos = servicePrefix.indexOf(":");
			
			if(dotPos < 0)
				throw new ServiceException("'"+servicePrefix+"' is not a valid service name");
				
			// Example: a.b:run with infix T and suffix Suite gives prefix a and suffix .b:run, so
			// the name aT.b:runSuite; both properties default to empty, which yields the service
			// name itself.
			String serviceSuffix = servicePrefix.substring(dotPos);
			servicePrefix = servicePrefix.substring(0,dotPos);
			
			String testSuiteServiceName = servicePrefix
								+ props.getProperty("generate.test.suite.service.infix", "")
								+ serviceSuffix
								+ props.getProperty("generate.test.suite.service.suffix", "");

			defaults.put("test-suite-service-name", testSuiteServiceName);
			// An already registered service fixes the target package, as createServiceFromSuite
			// and downloadRuns also switch to the existing service's package.
			BaseService service = Namespace.getService(NSName.create(testSuiteServiceName));
			
			//Target Package
			if (service != null) {
				defaults.put("target-package", service.getPackageName());
			} else {
				defaults.put("target-package", packageName + props.getProperty("generate.test.package.suffix"));
			}
			
			//Test suite name
			defaults.put("test-suite-name", serviceName.replace(":", "."));
			// merge is proposed so that a repeated generation adds new test cases to an existing
			// suite instead of failing as abort-if-exists would.
			defaults.put("mode", "merge");
			
			pmap.put("defaults", defaults.getIData());
			pmap.put("$success", "true");
			pmap.put("$message", "Successfully returned default values for generating a test suite for service '"+serviceName+"'");
		}catch (ServiceException e){
			pmap.put("$success", "false");
			pmap.put("$message", e.getMessage());
		}
			
		// --- <<IS-END>> ---

                
	}

	// --- <<IS-START-SHARED>> ---
	
	private static boolean canDownload(IData pipeline) {
		// Checks the license in a fixed order, signature, then version compatibility, then expiry,
		// and reports only the first failure; on failure it writes $success false and the message
		// into the given pipeline, logs a warning and returns false.
		IDataMap pmap = new IDataMap(pipeline);
		boolean canDownload = true;
		String errorMsg = null;
		License license = admin.getLicense();
		if (!license.verifySignature()) {
			errorMsg = String.format(logging.getMessage("gn5"));
			canDownload = false;
		} else if (!license.isVersionCompatible()) {
			errorMsg = String.format(logging.getMessage("gn6"), license.getVersion());
			canDownload = false;
		} else if (license.isExpired()) {
			errorMsg = String.format(logging.getMessage("gn7"));
			canDownload = false;
		}
		if (!canDownload) {
			pmap.put("$success", "false");
			pmap.put("$message", errorMsg);
			logging.writeLog("iw.test.suite.generator", Level.WARN, errorMsg);
		}
		return canDownload;
	}
	/**
	 * Validates inputs, then acts by existence and mode: a new service is registered, an existing
	 * one aborts, is re-registered with overwrite, or gets its embedded suite merged with merge or
	 * merge-overwrite. Returns the text for $message; with an existing service and any other mode
	 * nothing changes and the message stays empty.
	 */
	private static String createServiceFromSuite(String targetPackage, String testSuiteServiceName, IData testSuite, String testSuitePath, String mode) throws ServiceException {
		String message = "";
		if (testSuiteServiceName == null) {
			throw new ServiceException(logging.getMessage("gn9"));
		}
		BaseService existing = Namespace.getService(NSName.create(testSuiteServiceName));
		//A package cannot be specified if the service is to be overwritten
		if (existing != null) {
			String existingPackage = existing.getPackageName();
			if (!existingPackage.equals(targetPackage)) {
				targetPackage = existingPackage;
			}
		}
		if (targetPackage == null) {
			throw new ServiceException(logging.getMessage("gn8"));
		}
		if (testSuite == null) {
			throw new ServiceException(logging.getMessage("gn10"));
		}
		if (testSuitePath == null) {
			throw new ServiceException(logging.getMessage("gn11"));
		}
		String invalidMessage = NSName.validateName(testSuiteServiceName);
		IDataMap suite = new IDataMap(testSuite);
		String testSuiteId =  suite.getAsString("name");
		if (invalidMessage != null) {
			throw new ServiceException(String.format(logging.getMessage("gn12"), invalidMessage));
		} 
		// For a new service the interface, flow and suite registry entry are created; the registry
		// entry is written after the flow is registered, so a failed registration adds no entry.
		if (existing == null) {
			logging.writeLog("iw.test.suite.generator", Level.INFO, String.format(logging.getMessage("gn13"), testSuiteServiceName));
			registerTestSuiteFlow(targetPackage, testSuiteServiceName, testSuite, testSuitePath);
			message = String.format(logging.getMessage("gn14"), testSuiteServiceName);
			testsuite.putTestSuiteEntry(targetPackage, testSuiteServiceName, testSuiteId, null);
		} else if ("abort-if-exists".equals(mode)) {
			throw new ServiceException(String.format(logging.getMessage("gn15"), testSuiteServiceName));
		} else if ("overwrite".equals(mode)) {
			logging.writeLog("iw.test.suite.generator", Level.INFO, String.format(logging.getMessage("gn16"), testSuiteServiceName));
			registerTestSuiteFlow(targetPackage, testSuiteServiceName, testSuite, testSuitePath);
			message = String.format(logging.getMessage("gn17"), testSuiteServiceName);
			testsuite.putTestSuiteEntry(targetPackage, testSuiteServiceName, testSuiteId, null);
		} else if ("merge".equals(mode) || "merge-overwrite".equals(mode) ) {
			logging.writeLog("iw.test.suite.generator", Level.INFO, String.format(logging.getMessage("gn18"), testSuiteServiceName, mode));
			// Merging works only on flow services; for any other service type nothing is merged,
			// yet the gn19 message is still returned.
			if (existing instanceof FlowSvcImpl) {
				FlowSvcImpl impl = (FlowSvcImpl)existing;
				// The set map that assigns test-suite on the execute invoke holds the existing
				// suite; its input is handed to mergeTestCases, and saveFlow below persists impl.
				FlowMapSet flowMapSet = findTestSuiteMapSet(impl, suite.getAsNonEmptyString("name"));
				if (flowMapSet != null) {
					IData existingTestSuite = (IData) flowMapSet.getInput();
					mergeTestCases(existingTestSuite, testSuite, mode);
				} else {
					// No invoke of iw.test.execution.pub:execute found in the existing test suite service
					logging.writeLog("iw.test.suite.generator", Level.WARN, "Could not locate call to iw.test.execution.pub:execute: TODO: add separate invoke");
				}
				// The flow is saved even when no set map was found.
				try {
					FlowManager.saveFlow(impl);
				} catch (ServiceSetupException e) {
					throw new ServiceException(e);
				}
			}
			message = String.format(logging.getMessage("gn19"), testSuiteServiceName);
		}
		return message;
	}
	
	/**
	 * Builds and registers a flow service whose root holds one invoke of
	 * iw.test.execution.pub:execute, with the suite document and base directory set as fixed
	 * inputs. The package must be loaded and the name must contain a colon; both failures use the
	 * gn20 message.
	 */
	private static void registerTestSuiteFlow(String targetPackage, String testSuiteServiceName, IData testSuite, String testSuitePath) throws ServiceException {
		com.wm.app.b2b.server.Package pkg = PackageManager.getPackage(targetPackage);
		if (pkg == null) {
			throw new ServiceException(String.format(logging.getMessage("gn20"), targetPackage));
		}
		int dotPos = testSuiteServiceName.indexOf(":");
		if (dotPos < 0) {
			throw new ServiceException(String.format(logging.getMessage("gn20"), testSuiteServiceName));
		}
		// The interface is everything before the colon, e.g. my.tests:run gives my.tests; it is
		// added only if its description path is not stored yet, so a second suite in the same
		// folder reuses it.
		String interfaceName = testSuiteServiceName.substring(0, dotPos);
		Interface intf = new Interface(NSName.create(interfaceName));
		// Insert interface only if it doesn't exist already
		if (!pkg.getStore().descriptionPathExists(intf.getNSName())) {
			Namespace.current().putNode(intf, pkg);
		}
		// Define service signature
		NSRecord input = new NSRecord(null, "in", 0);
		NSField index = new NSField(null, "index", 1, 0);
		index.setComment("Specify a comma-separated list of indices if you want run a subset of the test cases");
		index.setOptional(true);
		NSField definitionOnly = new NSField(null, "definition-only", 1, 0);
		definitionOnly.setComment("If set to 'true' then the test suite won't be executed but only the definition will be returned. Defaults to 'false'");
		definitionOnly.setStringOptions(new String[] { "true", "false" });
		definitionOnly.setOptional(true);
		NSField remoteAlias = new NSField(null, "remote-alias", 1, 0);
		remoteAlias.setComment("Set a valid remote alias in order to execute the test suite against another IS");
		remoteAlias.setOptional(true);
		input.addField(index);
		input.addField(definitionOnly);
		input.addField(remoteAlias);
		NSRecord output = new NSRecord(null, "out", 0);
		// The output refers to the iw.test.doc:testSuite record looked up in the current
		// namespace.
		NSRecord testSuiteRecord = (NSRecord) Namespace.current().getNode(NSName.create("iw.test.doc:testSuite"));
		output.addField(new NSRecordRef(null, "test-suite", testSuiteRecord, 0));
		NSSignature sig = new NSSignature(input, output);
		// Define service nodes
		Values v = new Values();
		v.put("type", "ROOT");
		FlowRoot root = new FlowRoot(v);
		IDataMap suite = new IDataMap(testSuite);
		v = new Values();
		v.put("type", "INVOKE");
		v.put("comment", "-- Call the frame work test suite execution service --");
		v.put("label", suite.getAsNonEmptyString("name"));
		v.put("service", "iw.test.execution.pub:execute");
		FlowInvoke invoke = new FlowInvoke(v);
		root.addNode(invoke);
		
		// Prepare input map for invoke node
		FlowMap flowMap = new FlowMap(null);
		FlowMapSet mapset = new FlowMapSet(null);
		mapset.setField(WmPathInfo.getPath("test-suite", 4, 0, NSName.create("iw.test.doc:testSuite")));
		mapset.setInput(testSuite);
		mapset.setOverwrite(true);
		flowMap.addNode(mapset);
		// The check matters only for direct callers; createServiceFromSuite has already rejected a
		// null path.
		if (testSuitePath != null) {
			FlowMapSet baseDirSet = new FlowMapSet(null);
			baseDirSet.setField("base-dir", 1, 0);
			baseDirSet.setInput(testSuitePath);
			baseDirSet.setOverwrite(true);
			flowMap.addNode(baseDirSet);
		}
		invoke.setInputMap(flowMap);
		// Registration failures are rethrown as ServiceException so callers report them through
		// $message.
		try {
			ServerAPI.registerFlowService(targetPackage, NSName.create(testSuiteServiceName), root, sig);
		} catch (ServiceSetupException exc) {
			throw new ServiceException(exc);
		}
	}
	
	/**
	 * Merges by test case id: existing cases keep their order, new ids are appended, and a new
	 * case whose id is already present replaces it only in merge-overwrite mode, otherwise it is
	 * dropped. Example: existing A,B and new B2 (same id as B), C give A,B,C with merge and A,B2,C
	 * with merge-overwrite. The result goes under test-cases of the existing map, whose entries
	 * are then all copied into the new suite's map.
	 */
	private static void mergeTestCases(IData existing, IData extended, String mode) {
		IDataMap existingMap = new IDataMap(existing);
		IDataMap extendedMap = new IDataMap(extended);
		String testSuiteId = existingMap.getAsNonEmptyString("name");
		ArrayList<IData> merged = new ArrayList<IData>();
		IData[] oldTestCases = existingMap.getAsIDataArray("test-cases");
		IData[] newTestCases = extendedMap.getAsIDataArray("test-cases");
		if (oldTestCases != null) {
			for (IData oldTestCase : oldTestCases) {
				merged.add(oldTestCase);
			}
		}
		if (newTestCases != null) {
			for (IData newTestCase : newTestCases) {
				IDataMap newMap = new IDataMap(newTestCase);
				// A new case without an id never matches, because only non-null old ids are
				// compared, so it is always appended.
				String newIdentifier = newMap.getAsNonEmptyString("id");
				int index = 0;
				boolean addIt = true;
				// The scan also covers cases appended in earlier iterations, so duplicate ids
				// inside the new suite are caught too; index stops at the matching position when
				// one is found.
				for (IData oldTestCase : merged) {
					IDataMap oldMap = new IDataMap(oldTestCase);
					String oldIdentifier = oldMap.getAsNonEmptyString("id");
					if (oldIdentifier != null && oldIdentifier.equals(newIdentifier)) {
						addIt = false;
						break;
					}
					++index;
				}
				if (addIt) {
					merged.add(newTestCase);
					logging.writeLog("iw.test.suite.generator", Level.INFO, String.format(logging.getMessage("gn22"), newIdentifier, testSuiteId));
				} else if ("merge-overwrite".equals(mode)) {
					merged.set(index, newTestCase);
					logging.writeLog("iw.test.suite.generator", Level.INFO, String.format(logging.getMessage("gn23"), newIdentifier, testSuiteId));
				} else {
					logging.writeLog("iw.test.suite.generator", Level.INFO, String.format(logging.getMessage("gn24"), newIdentifier, testSuiteId));
				}
			}
		}
		IData[] mergedArray = new IData[merged.size()];
		for (int i = 0; i < mergedArray.length; i++) {
			mergedArray[i] = merged.get(i);
		}
		existingMap.put("test-cases", mergedArray);
		extendedMap.putAll(existingMap);
	}
	
	/**
	 * Locates the execute invoke anywhere in the flow and returns the first of its set maps whose
	 * field path contains test-suite, or null when there is no such invoke or set map; testSuiteId
	 * is used only in log messages.
	 */
	private static FlowMapSet findTestSuiteMapSet(FlowSvcImpl service, String testSuiteId) {
		FlowMapSet flowMapSet = null;
		FlowRoot root = service.getFlowRoot();
		FlowElement testInvoke = findTestInvoke(root);
		if (testInvoke == null || !(testInvoke instanceof FlowInvoke)) { // No invoke of iw.test.execution.pub:execute found
			logging.writeLog("iw.test.suite.generator", Level.WARN, String.format(logging.getMessage("gn252"), "iw.test.execution.pub:execute", testSuiteId));
		} else {
			logging.writeLog("iw.test.suite.generator", Level.DEBUG, String.format(logging.getMessage("gn251"), "iw.test.execution.pub:execute", testSuiteId));
			FlowMapSet[] flowMaps = ((FlowInvoke)testInvoke).getInputMap().getSetMaps();
			for (FlowMapSet set : flowMaps) {
				if (set.getField().contains("test-suite")) {
					flowMapSet = set;
					break;
				}
			}
			logging.writeLog("iw.test.suite.generator", Level.DEBUG, String.format(logging.getMessage("gn25"), service.getNSName(), testSuiteId));
		}
		return flowMapSet;
	}

	/**
	 * Searches depth-first in node order and returns the first invoke of
	 * iw.test.execution.pub:execute; other invokes are not searched inside, while any other node
	 * with children is searched before its later siblings. A null start or no match gives null.
	 */
	public static FlowElement findTestInvoke(FlowElement startNode) {
		FlowElement result = null;
		if (startNode == null) {
			return result;
		}
		FlowElement[] fNodes = startNode.getNodes();
		for (FlowElement fElem : fNodes) {
			if (fElem instanceof FlowInvoke) {
				FlowInvoke finvoke = (FlowInvoke) fElem;
				if ("iw.test.execution.pub:execute".equals(finvoke.getService().getFullName())) {
					result = fElem;
					break;
				}
			} else if (fElem.getNodes().length > 0) {
				// Continue the search below the non-invoke container, then with its next siblings
				if ((result = findTestInvoke(fElem)) != null) {
					break;
				}
			}
		}
		return result;
	}

	/**
	 * Builds a document with name and test-cases from the subfolders of testSuitePath accepted by
	 * the IdMatchFilter built from runs, reading each with readTestCase and sorting with
	 * NameComparator. Service name, path and a non-empty runs array are required, and the path
	 * must exist.
	 */
	private static IData buildTestSuite (String serviceName, String testSuiteName, String testSuitePath, IData[] runs) throws ServiceException, IOException {
		// Pre-conditions
		if (serviceName == null) {
			throw new ServiceException(logging.getMessage("gn29"));
		}
		if (testSuitePath == null) {
			throw new ServiceException(logging.getMessage("gn30"));
		}
		if (runs == null || runs.length == 0) {
			throw new ServiceException(logging.getMessage("gn31"));
		}
		IDataMap testSuite = new IDataMap();
		File parentDir = new File(testSuitePath);
		if (!parentDir.exists()) {
			throw new ServiceException(logging.getMessage("gn32"));
		}
		logging.writeLog("iw.test.suite.generator", Level.DEBUG, String.format(logging.getMessage("gn33"), testSuitePath));
		testSuite.put("name", testSuiteName);
		// Look up all directories from where a run has to be picked up
		File[] testCaseDirs = parentDir.listFiles(new IdMatchFilter(runs));
		if (testCaseDirs != null) {
			// The array is sized from the listing, and every slot gets filled because readTestCase
			// either returns or throws.
			IData[] testCases = new IData[testCaseDirs.length];
			int pos = 0;
			for (File testCaseDir : testCaseDirs) {
				IData testCase = readTestCase(testCaseDir, serviceName);
				logging.writeLog("iw.test.suite.generator", Level.DEBUG, String.format(logging.getMessage("gn36"), testCaseDir.getName()));
				testCases[pos++] = testCase;
			}
			// Sort test cases so they are easily recognizable
			Arrays.sort(testCases, new NameComparator());
			testSuite.put("test-cases", testCases);
		} else {
			logging.writeLog("iw.test.suite.generator", Level.WARN, String.format(logging.getMessage("gn361"), testSuitePath));
		}
		logging.writeLog("iw.test.suite.generator", Level.INFO, String.format(logging.getMessage("gn37"), parentDir.getName()));
		return testSuite.getIData();
	}

	/**
	 * Turns one run folder into a test case: id and name from meta.xml, the service under test,
	 * input and expected file references relative to the suite folder, and one stub entry per stub
	 * folder. The folder must be listable, otherwise gn362 is thrown.
	 */
	private static IData readTestCase(File testCaseDir, String serviceName) throws ServiceException, IOException {
		IDataMap testCase = new IDataMap();
		// Populate test-case name and ID
		IDataMap meta = new IDataMap(readMetaXml(testCaseDir));
		testCase.put("id", meta.getAsString("id"));
		testCase.put("name", meta.getAsString("name"));
		// Name of the service under test
		testCase.put("service", serviceName);
		// All reference implicitly the local file system.
		IDataMap input = new IDataMap();
		IDataMap expected = new IDataMap();

		File[] resultFiles = testCaseDir.listFiles(new ResultFileNameFilter());
		if (resultFiles != null) {
			for (File resultFile : resultFiles) {
				// Paths are relative to the suite folder, e.g. 00003/test-input.xml with a slash
				// separator.
				if (resultFile.getName().equals("test-input.xml")) {
					input.put("file-name", testCaseDir.getName() + fileSeparator + resultFile.getName());
				}
				// test-output.xml and test-error.xml both fill expected; if a folder held both,
				// the one listed later decides, and listFiles gives no fixed order.
				if (resultFile.getName().equals("test-output.xml")) {
					expected.put("file-name", testCaseDir.getName() + fileSeparator + resultFile.getName());
				}
				if (resultFile.getName().equals("test-error.xml")) {
					expected.put("file-name", testCaseDir.getName() + fileSeparator + resultFile.getName());
				}
			}
			testCase.put("input", input);
			// stubs is added only when at least one stub folder exists.
			File[] stubDirs = testCaseDir.listFiles(new StubDirFilter());
			if (stubDirs != null && stubDirs.length > 0) {
				IData[] stubbings = new IData[stubDirs.length];
				int pos = 0;
				for (File stubDir : stubDirs) {
					IDataMap stubbing = new IDataMap();
					File[] stubInvokeDirs = stubDir.listFiles(new DirectoryFilter());
					// A stub folder without invocation subfolders still yields an entry in stubs,
					// but an empty one.
					if (stubInvokeDirs != null && stubInvokeDirs.length != 0) {
						if (stubInvokeDirs.length < 0) {
							// Only a summary needs to be added to the test suite
							stubbing.put("service-to-stub", toServiceName(stubDir.getName()));
							IDataMap pipeline = null;
							File[] expectedFiles = stubInvokeDirs[0].listFiles(new ResultFileFilter());
							for (File expectedFile : expectedFiles) {
								if (expectedFile.getName().equals("test-output.xml")) {
									pipeline = new IDataMap();
									pipeline.put("file-name", testCaseDir.getName() + fileSeparator + stubDir.getName()
											+ fileSeparator + stubInvokeDirs[0].getName() + fileSeparator + "test-output.xml");
									stubbing.put("pipeline", pipeline.getIData());
								}
								if (expectedFile.getName().equals("test-error.xml")) {
									pipeline = new IDataMap();
									pipeline.put("file-name", testCaseDir.getName() + fileSeparator + stubDir.getName()
											+ fileSeparator + stubInvokeDirs[0].getName() + fileSeparator + "test-error.xml");
									stubbing.put("exception", pipeline.getIData());
								}
							}
						} else {
							// Add sub directory with the dynamic data for this
							// stub
							stubbing.put("service-to-stub", toServiceName(stubDir.getName()));
							// The entry names the stubbed service and sets stub-base-dir to the
							// stub folder relative to the suite folder, e.g. 00003/stub-a.b.c.
							IDataMap dynamic = new IDataMap();
							dynamic.put("stub-base-dir", stubDir.getParentFile().getName() + fileSeparator + stubDir.getName());
							stubbing.put("dynamic", dynamic.getIData());
						}
					}
					stubbings[pos++] = stubbing.getIData();
				}
				testCase.put("stubs", stubbings);
			}
			// Add expected result
			testCase.put("expected", expected.getIData());
		} else {
			throw new ServiceException(String.format(logging.getMessage("gn362"), testCaseDir));
		}
		return testCase.getIData();
	}

	/**
	 * Writes message to the generator log category that every method here also uses directly.
	 */
	static void log(Level level, String message) {
		logging.writeLog("iw.test.suite.generator", level, message);
	}

	/**
	 * Returns null when the folder has no meta.xml, otherwise the decoded document.
	 */
	static IData readMetaXml(File testCaseDir) throws IOException {
		File metaXml = new File(testCaseDir, "meta.xml");
		IData meta = null;
		if (metaXml.exists()) {
			IDataXMLCoder coder = new IDataXMLCoder();
			meta = coder.readFromFile(metaXml);
		}
		return meta;
	}

	/**
	 * Downloads every run of the service not yet stored below the suite folder. Validates the
	 * suite service name, settles package and suite path, lists runs from the agent, and for each
	 * new run id creates the next numbered folder and fills it. Writes test-suite-path, runs (only
	 * the newly downloaded ones), both counts and $success and $message into result.
	 */
	private static void downloadRuns(String serviceName, String alias, String targetPackage, String mode, String testSuiteServiceName, String testCaseName, boolean keepRuns, IDataMap result) throws Exception {
		// Preconditions
		if (serviceName == null) {
			throw new ServiceException(logging.getMessage("gn38"));
		}
		if (testSuiteServiceName == null) {
			throw new ServiceException(logging.getMessage("gn39"));
		}
		String invalidMessage = NSName.validateName(testSuiteServiceName);
		if (invalidMessage != null) {
			throw new ServiceException(String.format(logging.getMessage("gn40"), testSuiteServiceName, invalidMessage));
		}
		// The name must be dot-separated word segments followed by one colon part, e.g.
		// my.tests:runAll matches, while runAll or my.tests: do not.
		String regex = "(\\w+)(\\.\\w+)*(:\\w+)";
		if (!testSuiteServiceName.matches(regex)) {
			throw new ServiceException(String.format(logging.getMessage("gn41"), testSuiteServiceName, regex));
		}
		// If the service already exists, the package of the existing service is taken.
		BaseService existing = Namespace.getService(NSName.create(testSuiteServiceName));
		String testSuitePath = null;
		if (existing != null) {
			String packageId = existing.getPackageName();
			if (!packageId.equals(targetPackage)) {
				targetPackage = packageId;
				if (packageId != null) {
					logging.writeLog("iw.test.suite.generator", Level.WARN,
					                 String.format(logging.getMessage("gn42"), serviceName, packageId, targetPackage, testSuiteServiceName));
				}
			}
			// An existing suite is invoked with definition-only true, and base-dir is read back
			// from the same pipeline and reused as the download folder.
			IDataMap pipeline = new IDataMap();
			pipeline.put("definition-only", "true");
			existing.invoke(pipeline.getIData());
			testSuitePath = pipeline.getAsNonEmptyString("base-dir");
			if (testSuitePath == null) {
				throw new ServiceException(String.format(logging.getMessage("gn60"), testSuiteServiceName));
			}
		}
		// Checked after the existing-service branch, so target-package may be omitted when the
		// suite already exists.
		if (targetPackage == null) {
			throw new ServiceException(logging.getMessage("gn43"));
		}

		// Collect all runs
		IData input = IDataFactory.create();
		IDataCursor cursor = input.getCursor();
		cursor.insertAfter("service-name", serviceName);
		cursor.insertAfter("$alias", alias);
		// The list service fills the same input document, which is then read as output.
		pub.invokeService("iw.test.agent.manage.testrun:list", input);
		IDataMap output = new IDataMap(input);
		int downloaded = 0;
		int skipped = 0;
		String message = null;
		String success = output.getAsNonEmptyString("$success");
		if ("false".equals(success)) {
			throw new ServiceException(output.getAsNonEmptyString("$message"));
		} else {
			// Runs are only taken when exactly one service is returned
			IData[] services = output.getAsIDataArray("services");
			// With no services or with several, no run is downloaded and runs is not set, yet the
			// call still ends with $success true and the zero-download message.
			if (services != null && services.length == 1) {
				IDataMap serviceMap = new IDataMap(services[0]);
				IData[] runs = serviceMap.getAsIDataArray("runs");
				if (runs != null) {
					final List<IData> newRuns = new ArrayList<IData>();
					if (existing == null) {
						logging.writeLog("iw.test.suite.generator", Level.DEBUG, "Not an existing service. Preparing package and test suite path");
						NSPackage pkg = Namespace.current().getPackage(targetPackage);
						if (pkg == null) {
							createAndActivatePackage(targetPackage);
						} else {
							logging.writeLog("iw.test.suite.generator", Level.INFO, String.format(logging.getMessage("gn56"), targetPackage));
						}
						// A new suite lives in packages, then the package, the folder named by
						// generate.test.package.folder, and the suite name with the colon as a
						// dot; e.g. my.tests:run in package MyTests gives
						// packages/MyTests/<folder>/my.tests.run.
						File testsFolder = new File("packages" + fileSeparator + targetPackage + fileSeparator + config.getProperties().getProperty("generate.test.package.folder"));
						if (!testsFolder.exists()) {
							testsFolder.mkdir();
							logging.writeLog("iw.test.suite.generator", Level.INFO, String.format(logging.getMessage("gn57"), testsFolder.getPath()));
						}

						// Determine value of "test-suite-path" based on property "generate.test.package.folder"
						testSuitePath = "packages" + fileSeparator + targetPackage + fileSeparator
						                + config.getProperties().getProperty("generate.test.package.folder") + fileSeparator
						                + testSuiteServiceName.replace(":", ".");
					}
					logging.writeLog("iw.test.suite.generator", Level.DEBUG, "Downloading using test-suite-path: " + testSuitePath);
					result.put("test-suite-path", testSuitePath);
					// overwrite deletes the whole suite folder first, so every run is downloaded
					// again and numbering restarts at 00001.
					if ("overwrite".equals(mode)) {
						File test = new File(testSuitePath);
						if (test.exists()) {
							deleteRecursively(new File(testSuitePath));
						}
						logging.writeLog("iw.test.suite.generator", Level.WARN, String.format(logging.getMessage("gn44"), testSuitePath));
					}
					String testRunId = null;
					// Known run ids come from the meta.xml files already on disk, so a run
					// downloaded earlier is skipped whatever its folder number.
					Set<String> existingRuns = collectRunIds(testSuitePath);
					logging.writeLog("iw.test.suite.generator", Level.DEBUG, String.format(logging.getMessage("gn61"), existingRuns.size()));
					int runNumber = maxRunNumber(testSuitePath);
					String remoteInfo = alias == null || alias.length() == 1 ? "(local)" : alias;
					// Iterate over each run and get test case information
					for (IData r : runs) {
						IDataMap run = new IDataMap(r);
						testRunId = run.getAsNonEmptyString("id");
						logging.writeLog("iw.test.suite.generator", Level.DEBUG, String.format(logging.getMessage("gn62"), testRunId, runNumber));
						if (testRunId != null && !existingRuns.contains(testRunId)) {
							// Create directory with test data
							String runDirName = String.format("%05d", ++runNumber);
							String testCaseUri = testSuitePath + fileSeparator + runDirName;
							File testCaseDir = new File(testCaseUri);
							// mkdirs fails if the folder already exists, so a name collision
							// aborts the download.
							if (!testCaseDir.mkdirs()) {
								throw new ServiceException(String.format(logging.getMessage("gn46"), testCaseDir.getPath()));
							}
							downloadServiceRun(testCaseDir, serviceName, testRunId, alias, testCaseName);
							// The run is removed from the agent only after its files are written,
							// so a failed write leaves it on the agent.
							if (!keepRuns) {
								IDataMap removeRun = new IDataMap();
								removeRun.put("service-name", serviceName);
								removeRun.put("service-run-id", testRunId);
								removeRun.put("$alias", alias);
								pub.invokeService("iw.test.agent.manage.testrun:remove", removeRun.getIData());
								logging.writeLog("iw.test.suite.generator", Level.INFO, String.format(logging.getMessage("gn45"), testRunId, remoteInfo));
							}
							downloaded++;
							newRuns.add(r);
						} else {
							logging.writeLog("iw.test.suite.generator", Level.INFO, String.format(logging.getMessage("gn47"), testRunId, serviceName));
							skipped++;
						}
					}
					result.put("runs", newRuns.toArray(new IData[newRuns.size()]));
				}
			}
		}
		logging.writeLog("iw.test.suite.generator", Level.INFO, String.format(logging.getMessage("gn48"), downloaded, serviceName, skipped));
		result.put("downloaded", String.valueOf(downloaded));
		result.put("skipped", String.valueOf(skipped));

		// Wording depends on the count: one download uses gn49, more use gn50, none gn51, and any
		// skipped count is appended on a new line.
		if (downloaded == 1) {
			message = String.format(logging.getMessage("gn49"), downloaded, serviceName);
		} else if (downloaded > 1) {
			message = String.format(logging.getMessage("gn50"), downloaded, serviceName);
		} else {
			message = String.format(logging.getMessage("gn51"), serviceName);
		}
		if (skipped > 0) {
			message += "\n"+String.format(logging.getMessage("gn52"), skipped);
		}
		success = "true";
		result.put("$success", success);
		result.put("$message", message);
	}

	/**
	 * Fetches one run with testrun:get and writes its files and meta.xml into testCaseDir; each
	 * stubbed service gets a stub folder with one numbered subfolder per recorded invocation, e.g.
	 * stub-a.b.c/00001.
	 */
	private static void downloadServiceRun(File testCaseDir, String serviceName, String testRunId, String alias, String testCaseName) throws Exception {
		logging.writeLog("iw.test.suite.generator", Level.INFO, "Start downloading service run");
		IDataMap getRun = new IDataMap();
		getRun.put("$alias", alias);
		getRun.put("service-name", serviceName);
		getRun.put("service-run-id", testRunId);
		pub.invokeService("iw.test.agent.manage.testrun:get", getRun.getIData());
		IData serviceRun = getRun.getAsIData("service-run");
		writeTestCaseFiles(serviceRun, testCaseDir, testRunId, testCaseName);
		IDataMap serviceRunMap = new IDataMap(serviceRun);
		IData[] stubbings = serviceRunMap.getAsIDataArray("stubs");
		// Write stubs to stub directory below each testCaseDir
		if (stubbings != null) {
			for (IData stubbing : stubbings) {
				IDataMap stubbingMap = new IDataMap(stubbing);
				String serviceToStub = stubbingMap.getAsNonEmptyString("service");
				// toServiceName reverses this naming: a.b:c becomes stub-a.b.c.
				File stubDir = new File(testCaseDir, "stub-" + serviceToStub.replace(":", "."));
				// mkdir fails on an existing folder, so two stub entries for the same service in
				// one run abort the download.
				if (!stubDir.mkdir()) {
					throw new ServiceException(String.format(logging.getMessage("gn54"), stubDir.getPath()));
				}
				IData[] invocations = stubbingMap.getAsIDataArray("instances");
				int invokeCount = 0;
				for (IData invocation : invocations) {
					String invokeCountAsString = String.format("%05d", ++invokeCount);
					File invocationDir = new File(stubDir, invokeCountAsString);
					if (!invocationDir.mkdir()) {
						throw new ServiceException(String.format(logging.getMessage("gn53"), invocationDir.getPath()));
					}
					// A null id and name write the pipeline files without meta.xml.
					writeTestCaseFiles(invocation, invocationDir, null, null);
				}
			}
		}
		logging.writeLog("iw.test.suite.generator", Level.INFO, String.format(logging.getMessage("gn55"), testRunId, serviceName, alias));
	}

	/**
	 * Creates and then activates the package through the server's package services; a failure of
	 * either is rethrown with gn58 and the cause's class and message.
	 */
	private static void createAndActivatePackage(String packageName) throws ServiceException {
		IDataMap pipeline = new IDataMap();
		pipeline.put("package", packageName);
		try {
			Service.doInvoke(NSName.create("wm.server.packages:packageCreate"), pipeline.getIData());
			Service.doInvoke(NSName.create("wm.server.packages:packageActivate"), pipeline.getIData());
		} catch (Exception e) {
			throw new ServiceException(String.format(logging.getMessage("gn58"), packageName, e.getClass().getName() + ":" + e.getMessage()));
		}
	}

	/**
	 * Deletes children before their folder, because a folder must be empty to be deleted; the
	 * first file that cannot be deleted stops the walk with an IOException.
	 */
	private static void deleteRecursively(File file) throws IOException {
		if (file.isDirectory()) {
			File[] children = file.listFiles();
			for (File child : children) {
				deleteRecursively(child);
			}
		}
		if (!file.delete()) {
			throw new IOException("Could not delete file: " + file.getName() + " Is it in use perhaps?");
		}
	}

	/**
	 * Gathers the id from meta.xml in each subfolder accepted by FolderFilter; folders without
	 * meta.xml or without an id are ignored, and a missing suite folder gives an empty set.
	 */
	private static Set<String> collectRunIds(String testSuitePath) throws IOException {
		Set<String> runIds = new HashSet<String>();
		File root = new File(testSuitePath);
		File[] existingTestCaseDirs = root.listFiles(new FolderFilter());
		if (existingTestCaseDirs != null) {
			for (File existingTestCaseDir : existingTestCaseDirs) {
				File meta = new File(existingTestCaseDir, "meta.xml");
				if (meta.exists()) {
					IDataXMLCoder coder = new IDataXMLCoder();
					IData data = coder.readFromFile(meta);
					IDataMap dataMap = new IDataMap(data);
					String runId = dataMap.getAsNonEmptyString("id");
					if (runId != null) {
						runIds.add(runId);
					}
				}
			}
		}
		return runIds;
	}

	/**
	 * Reverses the stub folder naming: the text after the first hyphen up to the last dot is the
	 * namespace, the rest the service, e.g. stub-a.b.c gives a.b:c.
	 */
	private static String toServiceName(String stubInvokeDirName) {
		int startPos = stubInvokeDirName.indexOf("-") + 1;
		int endPos = stubInvokeDirName.lastIndexOf(".");
		return stubInvokeDirName.substring(startPos, endPos) + ":" + stubInvokeDirName.substring(endPos + 1);
	}

	/**
	 * Returns the highest number among folders accepted by RunDirFilter, or 0 when there are none
	 * or the path does not exist; each accepted name is parsed as an integer.
	 */
	private static int maxRunNumber(String testSuitePath) {
		File root = new File(testSuitePath);
		File[] dirs = root.listFiles(new RunDirFilter());
		int max = 0;
		if (dirs != null) {
			for (File dir : dirs) {
				String dirName = dir.getName();
				int runNumber = Integer.parseInt(dirName);
				max = runNumber > max ? runNumber : max;
			}
		}
		return max;
	}

	/**
	 * Builds test-<s>.xml inside the folder, e.g. input gives test-input.xml, one of the names
	 * readTestCase looks for.
	 */
	private static File testFile(File testCaseFolder, String s) {
		return new File(testCaseFolder, "test-" + s + ".xml");
	}

	/**
	 * Writes each of input, output and error that the run holds as its own XML file; meta.xml with
	 * id and name is written only when an id is given.
	 */
	private static void writeTestCaseFiles(IData serviceRun, File testCaseFolder, String id, String testCaseName) throws IOException {
		IDataMap resultMap = new IDataMap(serviceRun);
		IDataXMLCoder coder = new IDataXMLCoder();
		IData input = resultMap.getAsIData("input");
		if (input != null) {
			File inputFile = testFile(testCaseFolder, "input");
			coder.writeToFile(inputFile, input);
			logging.writeLog("iw.test.suite.generator", Level.DEBUG, String.format(logging.getMessage("gn59"), inputFile.getPath()));
		}
		IData output = resultMap.getAsIData("output");
		if (output != null) {
			File outputFile = testFile(testCaseFolder, "output");
			coder.writeToFile(outputFile, output);
			logging.writeLog("iw.test.suite.generator", Level.DEBUG, String.format(logging.getMessage("gn59"), outputFile.getPath()));
		}
		IData error = resultMap.getAsIData("error");
		if (error != null) {
			File errorFile = testFile(testCaseFolder, "error");
			coder.writeToFile(errorFile, error);
			logging.writeLog("iw.test.suite.generator", Level.DEBUG, String.format(logging.getMessage("gn59"), errorFile.getPath()));
		}
		if (id != null) {
			// Write meta information to file
			IDataMap meta = new IDataMap();
			meta.put("id", id);
			// Use specified test case name as name; otherwise use the folder name in brackets
			if (testCaseName == null) {
				testCaseName = "[" + testCaseFolder.getName() + "]";
			}
			meta.put("name", testCaseName);
			File metaFile = new File(testCaseFolder, "meta.xml");
			coder.writeToFile(metaFile, meta.getIData());
			logging.writeLog("iw.test.suite.generator", Level.DEBUG, String.format(logging.getMessage("gn59"), metaFile.getPath()));
		}
	}
	// --- <<IS-END-SHARED>> ---
}
