// Stand-in for the webMethods Integration Server API (com.wm.app.b2b.server.FlowSvcImpl): a flow service, held in memory.
package com.wm.app.b2b.server;

import com.wm.data.IData;
import com.wm.lang.flow.FlowElement;
import com.wm.lang.flow.FlowInvoke;
import com.wm.lang.flow.FlowMapSet;
import com.wm.lang.flow.FlowRoot;
import com.wm.lang.ns.NSName;

import java.util.List;

public class FlowSvcImpl extends BaseService {
	private final FlowRoot root;

	FlowSvcImpl(NSName name, FlowRoot root, Package pkg) {
		super(name, "flow", pkg);
		this.root = root;
	}

	public FlowRoot getFlowRoot() {
		return root;
	}

	/** Each invoke step applies its map sets to the pipeline, then invokes its service on it. */
	@Override
	public void invoke(IData pipeline) {
		run(root, pipeline);
	}

	private static void run(FlowElement element, IData pipeline) {
		for (FlowElement step : element.getNodes()) {
			if (step instanceof FlowInvoke) {
				if (step.getInputMap() != null)
					for (FlowMapSet set : step.getInputMap().getSetMaps())
						set.apply(pipeline);
				Service.doInvoke(((FlowInvoke) step).getService(), pipeline);
			} else {
				// Other steps run their children once, in order; branch labels and loops are not
				// evaluated.
				run(step, pipeline);
			}
		}
	}

	/** The names of the services that the invoke steps call. */
	public void collectInvoked(FlowElement element, List<NSName> names) {
		for (FlowElement step : element.getNodes()) {
			if (step instanceof FlowInvoke)
				names.add(((FlowInvoke) step).getService());
			collectInvoked(step, names);
		}
	}
}
