// Stand-in for the webMethods Integration Server API (com.wm.lang.ns.NSServiceType): "flow" or "java".
package com.wm.lang.ns;

public class NSServiceType {
	private final String type;

	public NSServiceType(String type) {
		this.type = type;
	}

	public String getType() {
		return type;
	}

	public String getSubtype() {
		return "default";
	}
}
