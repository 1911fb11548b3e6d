// Stand-in for the webMethods Integration Server API (com.wm.lang.ns.NSRecordRef): a field referencing a document type.
package com.wm.lang.ns;

import com.wm.app.b2b.server.ns.Namespace;

public class NSRecordRef extends NSField {
	private final NSRecord record;

	public NSRecordRef(Namespace ns, String name, NSRecord record, int dim) {
		super(ns, name, 4, dim);
		this.record = record;
	}
}
