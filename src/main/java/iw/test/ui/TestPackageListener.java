/*
 * Listens to package loads and unloads to keep the registry of test suite services current. After
 * a package loads, each loaded service that references the IwTest execute service is invoked with
 * definition-only set. The returned test-suite definition is then recorded through
 * testsuite.putTestSuiteEntry. Before a package unloads, every serviceCache key whose first "/"
 * segment equals the package name is removed. Both hooks act only when InvokeState reports a
 * current user, and they skip IwTest, IwTestAgent and every package whose name starts with "Wm".
 */
package iw.test.ui;

import ch.qos.logback.classic.Level;

import com.softwareag.util.IDataMap;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.Package;
import com.wm.app.b2b.server.PackageListener;
import com.wm.app.b2b.server.PackageManager;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ns.NSDependencyManager;
import com.wm.data.IData;
import com.wm.lang.ns.DependencyManager;
import com.wm.lang.ns.NSName;

import java.util.Enumeration;
import java.util.Set;

final class TestPackageListener implements PackageListener {

	public TestPackageListener() {
		this("IwTestPackageListener");
	}

	private TestPackageListener(String processName) {
	}

	public final void preload(String packageName) {
	}

	public final void postload(String packageName) {

		// Without a current user in the invoke state, the load changes nothing in the registry.
		if (InvokeState.getCurrentUser() != null) {

			if ("IwTest".equals(packageName) || "IwTestAgent".equals(packageName) || packageName.startsWith("Wm")) {
				testsuite.log(Level.DEBUG, "[package-listener-postload] Ignoring IwTest, IwTestAgent and Wm*");
				return;
			}

			Package pkg = PackageManager.getPackage(packageName);

			// Each loaded service of the package is checked in turn, and a failure on one service
			// does not stop the others.
			for (Enumeration e = pkg.getState().getLoaded(); e.hasMoreElements();) {

				String svcName = (String) e.nextElement();

				testsuite.log(Level.TRACE, "[package-listener-postload] Finding referenced services for " + svcName);

				DependencyManager dependencyManager = NSDependencyManager.current();

				// The dependency result is read as a "reference" array whose entries each carry a
				// "name"; a missing array is treated as empty.
				IData referenced = dependencyManager.getReferenced(NSName.create(svcName), null);

				if (referenced != null) {

					IDataMap map = new IDataMap(referenced);
					IData[] refs = map.getAsIDataArray("reference");
					for (IData ref : refs == null ? new IData[0] : refs) {

						map = new IDataMap(ref);
						String resolvedSvcName = map.getAsNonEmptyString("name");

						// A service counts as a test suite only when it references the execute
						// service under exactly this fully qualified name.
						if ("IwTest/iw.test.execution.pub:execute".equals(resolvedSvcName)) {

							try {

								IDataMap in = new IDataMap();
								// The suite service is invoked with definition-only set, and its
								// definition is expected back in the same map as "test-suite".
								in.put("definition-only", "true");
								IData inPipeline = in.getIData();

								Service.doInvoke(NSName.create(svcName), inPipeline);
								IData definition = null;

								// If no test-suite entry comes back, the service is not registered
								// and only a warning is logged.
								if ((definition = in.getAsIData("test-suite")) != null) {

									IDataMap suite = new IDataMap(definition);
									testsuite.putTestSuiteEntry(packageName, svcName, suite.getAsString("name"),
											suite.getAsNonEmptyString("type"));

								} else {
									testsuite.log(
											Level.WARN,
											"[package-listener-postload] " + svcName
													+ " seems to be a test suite service, but it's no fully configured");
								}

							} catch (Exception e1) {
								// Any exception from the invocation is logged with its class and
								// message, and the scan goes on with the next service.
								testsuite.log(Level.ERROR, "[package-listener-post] Could not retrieve the test suite definition of "
										+ svcName + ": " + e1.getClass().getName() + ": " + e1.getMessage());
							}
						}
					}
				}
			}
		}
	}

	public final void preunload(String packageName) {

		if (InvokeState.getCurrentUser() != null) {

			// skip IwTest, IwTestAgent and Wm* packages
			if ("IwTest".equals(packageName) || "IwTestAgent".equals(packageName) || packageName.startsWith("Wm")) {
				testsuite.log(Level.DEBUG, "[package-listener-preunload] Ignoring IwTest, IwTestAgent and Wm*");
				return;
			}

			testsuite.log(Level.DEBUG, "[package-listener] preunload " + packageName);

			Set<String> keys = testsuite.serviceCache.keySet();

			for (String key : keys) {

				// Only an exact match on the first "/" segment removes a key, so unloading "Pkg"
				// leaves "PkgTwo/..." entries in place.
				String[] names = key.split("/");
				if (packageName.equals(names[0])) {
					testsuite.serviceCache.remove(key);
					testsuite.log(Level.DEBUG, "[package-listener] removed from registry: " + key);
				}
			}
		}
	}

	public final void postunload(String packageName) {
	}
}
