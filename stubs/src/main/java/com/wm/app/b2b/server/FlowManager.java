// Stand-in for the webMethods Integration Server API (com.wm.app.b2b.server.FlowManager).
package com.wm.app.b2b.server;

import com.wm.app.b2b.server.ns.Namespace;

public class FlowManager {
	/** Flow services live in the in-memory namespace: saving puts the changed service back there. */
	public static void saveFlow(FlowSvcImpl flow) throws ServiceSetupException {
		Namespace.current().putNode(flow, (Package) flow.getPackage());
	}
}
