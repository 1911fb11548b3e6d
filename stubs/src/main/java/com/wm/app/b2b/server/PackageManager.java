// Stand-in for the webMethods Integration Server API (com.wm.app.b2b.server.PackageManager): loads the packages
// under packages/, runs their startup and shutdown services and tells the listeners.
package com.wm.app.b2b.server;

import com.wm.app.b2b.server.ns.Interface;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.data.IDataFactory;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.util.JournalLogger;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class PackageManager {
	private static final Map<String, Package> PACKAGES = new ConcurrentHashMap<>();
	private static final List<PackageListener> LISTENERS = new CopyOnWriteArrayList<>();

	public static Package getPackage(String name) {
		return name == null ? null : PACKAGES.get(name);
	}

	public static Package[] getAllPackages() {
		return PACKAGES.values().toArray(new Package[0]);
	}

	public static void addPackageListener(PackageListener listener) {
		LISTENERS.add(listener);
	}

	public static void removePackageListener(PackageListener listener) {
		LISTENERS.remove(listener);
	}

	public static void registerBaseService(Package pkg, BaseService service, boolean replace, boolean save) {
		Namespace.current().putNode(service, pkg);
	}

	/** Loads packages/<name> if it has a manifest.v3: puts its Java services and their folders into the namespace, runs
	 * its startup services, then tells the listeners. */
	public static boolean loadPackage(String name) {
		if (!new File(new File("packages", name), "manifest.v3").isFile())
			return false;
		try {
			Package pkg = new Package(name);
			for (PackageListener l : LISTENERS)
				l.preload(name);
			PACKAGES.put(name, pkg);
			for (JavaService service : JavaService.servicesOf(pkg)) {
				String folder = service.getNSName().getFullName();
				Namespace.current().putNode(new Interface(NSName.create(folder.substring(0, folder.indexOf(':')))), pkg);
				Namespace.current().putNode(service, pkg);
			}
			runServices(pkg, "startup_services");
			for (PackageListener l : LISTENERS)
				l.postload(name);
			return true;
		} catch (Exception e) {
			JournalLogger.log(3, 90, 1, "Cannot load package " + name + ": " + e);
			return false;
		}
	}

	/** Tells the listeners, runs the shutdown services and removes the package and its nodes. */
	public static void unloadPackage(String name) {
		Package pkg = PACKAGES.get(name);
		if (pkg == null)
			return;
		for (PackageListener l : LISTENERS)
			l.preunload(name);
		runServices(pkg, "shutdown_services");
		for (NSNode node : Namespace.current().getNodes())
			if (node.getPackage() == pkg)
				Namespace.current().deleteNode(node.getNSName());
		PACKAGES.remove(name);
		for (PackageListener l : LISTENERS)
			l.postunload(name);
	}

	private static void runServices(Package pkg, String list) {
		for (String service : pkg.services(list)) {
			try {
				Service.doInvoke(NSName.create(service), IDataFactory.create());
			} catch (RuntimeException e) {
				JournalLogger.log(3, 90, 1, "Service " + service + " of package " + pkg.getName() + " failed: " + e.getMessage());
			}
		}
	}
}
