// Stand-in for the webMethods Integration Server API (com.wm.lang.flow.FlowInvoke): a step that invokes a service.
package com.wm.lang.flow;

import com.wm.lang.ns.NSName;
import com.wm.util.Values;

public class FlowInvoke extends FlowElement {
	public FlowInvoke(Values properties) {
		super(properties);
	}

	public NSName getService() {
		return NSName.create((String) properties.get("service"));
	}
}
