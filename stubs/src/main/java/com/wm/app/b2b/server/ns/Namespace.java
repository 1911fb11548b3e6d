// Stand-in for the webMethods Integration Server API (com.wm.app.b2b.server.ns.Namespace): the nodes the server
// knows, in memory; Java services are found by their class.
package com.wm.app.b2b.server.ns;

import com.wm.app.b2b.server.BaseService;
import com.wm.app.b2b.server.JavaService;
import com.wm.app.b2b.server.Package;
import com.wm.app.b2b.server.PackageManager;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSPackage;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Namespace {
	private static final Namespace CURRENT = new Namespace();
	// wm.server.ns is both a folder of services and a folder of folders in IS; Java allows only one of them
	private static final Map<String, String> JAVA_NAMES = Map.of("wm.server.ns:deleteNode", "wm.server.ns.node:delete");

	private final Map<NSName, NSNode> nodes = new ConcurrentHashMap<>();

	public static Namespace current() {
		return CURRENT;
	}

	public static BaseService getService(NSName name) {
		NSNode node = CURRENT.nodes.get(name);
		if (node instanceof BaseService)
			return (BaseService) node;
		return node == null ? JavaService.lookup(NSName.create(JAVA_NAMES.getOrDefault(name.getFullName(), name.getFullName()))) : null;
	}

	public NSNode getNode(NSName name) {
		NSNode node = nodes.get(name);
		return node != null ? node : getService(name);
	}

	public NSNode getNode(String name) {
		return getNode(NSName.create(name));
	}

	public void putNode(NSNode node, Package pkg) {
		node.setPackage(pkg);
		nodes.put(node.getNSName(), node);
	}

	public NSPackage getPackage(String name) {
		return PackageManager.getPackage(name);
	}

	/** Removes the node; an interface is removed with the nodes inside it. */
	public void deleteNode(NSName name) {
		nodes.keySet().removeIf(n -> n.equals(name) || n.getFullName().startsWith(name.getFullName() + ":")
				|| n.getFullName().startsWith(name.getFullName() + "."));
	}

	public List<NSNode> getNodes() {
		return new ArrayList<>(nodes.values());
	}
}
