// Stand-in for the webMethods Integration Server API (com.wm.lang.ns.NSRecord): a document type.
package com.wm.lang.ns;

import com.wm.app.b2b.server.ns.Namespace;

import java.util.ArrayList;
import java.util.List;

public class NSRecord extends NSNode {
	private final List<NSField> fields = new ArrayList<>();

	public NSRecord(Namespace ns, String name, int dim) {
		super(NSName.create(name), "record");
	}

	public void addField(NSField field) {
		fields.add(field);
	}
}
