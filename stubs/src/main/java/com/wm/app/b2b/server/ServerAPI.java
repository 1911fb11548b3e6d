// Stand-in for the webMethods Integration Server API (com.wm.app.b2b.server.ServerAPI).
package com.wm.app.b2b.server;

import com.wm.app.b2b.server.ns.Namespace;
import com.wm.lang.flow.FlowRoot;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSSignature;

import java.net.InetAddress;

public class ServerAPI {
	public static String getServerName() {
		try {
			return InetAddress.getLocalHost().getHostName();
		} catch (Exception e) {
			return "localhost";
		}
	}

	public static void registerContentHandler(String contentType, ContentHandler handler) {
		ContentManager.HANDLERS.put(contentType, handler);
	}

	public static ContentHandler getContentHandler(String contentType) {
		return ContentManager.HANDLERS.get(contentType);
	}

	public static void removeContentHandler(String contentType) {
		ContentManager.HANDLERS.remove(contentType);
	}

	public static void registerFlowService(String packageName, NSName name, FlowRoot root, NSSignature signature)
			throws ServiceSetupException {
		Package pkg = PackageManager.getPackage(packageName);
		if (pkg == null)
			throw new ServiceSetupException("Package " + packageName + " does not exist");
		Namespace.current().putNode(new FlowSvcImpl(name, root, pkg), pkg);
	}
}
