// Stand-in for the webMethods Integration Server API (com.wm.app.b2b.server.ServiceSetupException).
package com.wm.app.b2b.server;

public class ServiceSetupException extends Exception {
	public ServiceSetupException(String message) {
		super(message);
	}
}
