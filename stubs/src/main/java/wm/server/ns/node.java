// Stand-in for the IS built-in service wm.server.ns:deleteNode (package WmRoot), which Namespace maps here: Java
// can't have wm.server.ns as both a class and a package.
package wm.server.ns;

import com.softwareag.util.IDataMap;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.data.IData;
import com.wm.lang.ns.NSName;

public class node {
	/** Removes the node node_nsName from the namespace. */
	public static void delete(IData pipeline) {
		String name = new IDataMap(pipeline).getAsNonEmptyString("node_nsName");
		if (name == null || Namespace.current().getNode(name) == null)
			throw new ServiceException("Node " + name + " does not exist");
		Namespace.current().deleteNode(NSName.create(name));
	}
}
