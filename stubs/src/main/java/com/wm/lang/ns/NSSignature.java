// Stand-in for the webMethods Integration Server API (com.wm.lang.ns.NSSignature).
package com.wm.lang.ns;

public class NSSignature {
	private final NSRecord input;
	private final NSRecord output;

	public NSSignature(NSRecord input, NSRecord output) {
		this.input = input;
		this.output = output;
	}
}
