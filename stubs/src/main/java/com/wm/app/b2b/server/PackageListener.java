// Stand-in for the webMethods Integration Server API (com.wm.app.b2b.server.PackageListener).
package com.wm.app.b2b.server;

public interface PackageListener {
	void preload(String packageName);

	void postload(String packageName);

	void preunload(String packageName);

	void postunload(String packageName);
}
