// Stand-in for the webMethods Integration Server API (com.wm.lang.ns.NSField): a field of a service signature.
package com.wm.lang.ns;

import com.wm.app.b2b.server.ns.Namespace;

public class NSField {
	private final String name;
	private final int type;
	private final int dim;
	private String comment;
	private boolean optional;
	private String[] options;

	public NSField(Namespace ns, String name, int type, int dim) {
		this.name = name;
		this.type = type;
		this.dim = dim;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public void setOptional(boolean optional) {
		this.optional = optional;
	}

	public void setStringOptions(String[] options) {
		this.options = options;
	}
}
