// Stand-in for the webMethods Integration Server API (com.wm.lang.ns.NSNode): a named node of the namespace.
package com.wm.lang.ns;

public class NSNode {
	private final NSName nsName;
	private final String nodeType;
	private NSPackage pkg;

	public NSNode(NSName nsName, String nodeType) {
		this.nsName = nsName;
		this.nodeType = nodeType;
	}

	public NSName getNSName() {
		return nsName;
	}

	public NSPackage getPackage() {
		return pkg;
	}

	public void setPackage(NSPackage pkg) {
		this.pkg = pkg;
	}

	public NSType getNodeTypeObj() {
		return new NSType(nodeType);
	}

	@Override
	public String toString() {
		return String.valueOf(nsName);
	}
}
