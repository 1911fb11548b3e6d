// Stand-in for the IS built-in service wm.server.ns.dependency:getDependent (package WmRoot): the flow services
// that reference a node.
package wm.server.ns;

import com.softwareag.util.IDataMap;
import com.wm.app.b2b.server.FlowSvcImpl;
import com.wm.app.b2b.server.ns.NSDependencyManager;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.lang.ns.NSNode;

import java.util.ArrayList;
import java.util.List;

public class dependency {
	/** dependent/referencedBy: one IData per flow service that calls node, 'name' = "Package/folder:service". */
	public static void getDependent(IData pipeline) {
		IDataMap p = new IDataMap(pipeline);
		String node = p.getAsNonEmptyString("node");
		List<IData> referencedBy = new ArrayList<>();
		for (NSNode n : Namespace.current().getNodes())
			if (n instanceof FlowSvcImpl)
				for (String ref : NSDependencyManager.references((FlowSvcImpl) n))
					if (ref.endsWith("/" + node)) {
						FlowSvcImpl flow = (FlowSvcImpl) n;
						referencedBy.add(IDataFactory.create(new Object[][] { { "name", flow.getPackageName() + "/" + flow.getNSName() } }));
						break;
					}
		IDataMap dependent = new IDataMap();
		dependent.put("referencedBy", referencedBy.toArray(new IData[0]));
		p.put("dependent", dependent.getIData());
	}
}
