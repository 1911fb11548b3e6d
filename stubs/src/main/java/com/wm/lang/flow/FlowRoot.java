// Stand-in for the webMethods Integration Server API (com.wm.lang.flow.FlowRoot): the top step of a flow service.
package com.wm.lang.flow;

import com.wm.util.Values;

public class FlowRoot extends FlowElement {
	public FlowRoot(Values properties) {
		super(properties);
	}
}
