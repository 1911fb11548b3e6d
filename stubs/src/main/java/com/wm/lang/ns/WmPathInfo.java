// Stand-in for the webMethods Integration Server API (com.wm.lang.ns.WmPathInfo): "/name;type;dim[;record]".
package com.wm.lang.ns;

public class WmPathInfo {
	public static String getPath(String name, int type, int dim, NSName record) {
		return "/" + name + ";" + type + ";" + dim + (record == null ? "" : ";" + record);
	}
}
