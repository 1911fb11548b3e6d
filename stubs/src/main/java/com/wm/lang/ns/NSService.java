// Stand-in for the webMethods Integration Server API (com.wm.lang.ns.NSService).
package com.wm.lang.ns;

public class NSService extends NSNode {
	private final String serviceType;

	public NSService(NSName nsName, String serviceType) {
		super(nsName, "service");
		this.serviceType = serviceType;
	}

	public NSServiceType getServiceType() {
		return new NSServiceType(serviceType);
	}
}
