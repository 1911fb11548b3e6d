// Stand-in for the webMethods Integration Server API (com.wm.util.UUID).
package com.wm.util;

public class UUID {
	public static String generate() {
		return java.util.UUID.randomUUID().toString().replace("-", "");
	}
}
