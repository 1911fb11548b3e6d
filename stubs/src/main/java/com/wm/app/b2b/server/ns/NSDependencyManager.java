// Stand-in for the webMethods Integration Server API (com.wm.app.b2b.server.ns.NSDependencyManager): a flow service
// references the services its invoke steps call, named "Package/folder:service".
package com.wm.app.b2b.server.ns;

import com.wm.app.b2b.server.BaseService;
import com.wm.app.b2b.server.FlowSvcImpl;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.lang.ns.DependencyManager;
import com.wm.lang.ns.NSName;

import java.util.ArrayList;
import java.util.List;

public class NSDependencyManager implements DependencyManager {
	private static final NSDependencyManager CURRENT = new NSDependencyManager();

	public static class NSFilter {
		public static NSFilter create() {
			return new NSFilter();
		}
	}

	public static DependencyManager current() {
		return CURRENT;
	}

	/**
	 * The filter argument is ignored here, so every invoked service is listed, unlike Integration
	 * Server, where the NSFilter narrows the references returned.
	 */
	public IData getReferenced(NSName name, NSFilter filter) {
		BaseService service = Namespace.getService(name);
		if (!(service instanceof FlowSvcImpl))
			return null;
		List<IData> refs = new ArrayList<>();
		for (String ref : references((FlowSvcImpl) service))
			refs.add(IDataFactory.create(new Object[][] { { "name", ref } }));
		return IDataFactory.create(new Object[][] { { "reference", refs.toArray(new IData[0]) } });
	}

	/** "Package/folder:service" of each service the flow service calls. */
	public static List<String> references(FlowSvcImpl flow) {
		List<NSName> names = new ArrayList<>();
		flow.collectInvoked(flow.getFlowRoot(), names);
		List<String> refs = new ArrayList<>();
		for (NSName n : names) {
			BaseService s = Namespace.getService(n);
			refs.add((s == null ? "" : s.getPackageName()) + "/" + n);
		}
		return refs;
	}
}
