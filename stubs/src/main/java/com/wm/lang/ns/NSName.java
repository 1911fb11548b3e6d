// Stand-in for the webMethods Integration Server API (com.wm.lang.ns.NSName): "folder.sub:node".
package com.wm.lang.ns;

public class NSName {
	private final String name;

	private NSName(String name) {
		this.name = name;
	}

	public static NSName create(String name) {
		return new NSName(name);
	}

	/** Returns null if the name is a valid service name, otherwise what is wrong with it. */
	public static String validateName(String name) {
		if (name == null || !name.matches("[A-Za-z_][\\w.]*:\\w+"))
			return "'" + name + "' is not a valid service name (folder:service)";
		return null;
	}

	public String getFullName() {
		return name;
	}

	@Override
	public String toString() {
		return name;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof NSName && name.equals(((NSName) o).name);
	}

	@Override
	public int hashCode() {
		return name.hashCode();
	}
}
