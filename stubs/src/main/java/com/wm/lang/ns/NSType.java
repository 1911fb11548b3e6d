// Stand-in for the webMethods Integration Server API (com.wm.lang.ns.NSType).
package com.wm.lang.ns;

public class NSType {
	private final String type;

	public NSType(String type) {
		this.type = type;
	}

	public String getType() {
		return type;
	}
}
