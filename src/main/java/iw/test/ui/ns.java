/*
 * Answers namespace queries for the UI. getLocalNode describes a node on this server: whether it
 * exists, its package and node type, and for a service its type and subtype. For a flow service it
 * also reports whether the service references the IwTest execute service, which marks it as a test
 * suite. listPackages lists this server's packages itself when the alias is absent or contains
 * "local", and otherwise forwards to the agent. getReferencedServices and listServices always
 * forward the whole pipeline to the agent.
 */
package iw.test.ui;

import com.softwareag.util.IDataMap;
import com.wm.app.b2b.server.Package;
import com.wm.app.b2b.server.PackageManager;
import com.wm.app.b2b.server.ns.NSDependencyManager;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.lang.ns.DependencyManager;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSService;

import iw.test.util.pub;

public final class ns
{
    // ---( internal utility methods )---

    final static ns _instance = new ns();

    // ---( server methods )---




	public static final void getLocalNode (IData pipeline)
    {
		// --- <<IS-START(getLocalNode)>> ---
		IDataMap pipelineMap = new IDataMap(pipeline);
		
		// Without a non-empty nsname, no node entry is added to the pipeline.
		String nsName = pipelineMap.getAsNonEmptyString("nsname");
		if (nsName != null) {
			pipelineMap.put("node", getNodeInfo(nsName));
		}
		// --- <<IS-END>> ---

                
    }



	public static final void getReferencedServices (IData pipeline)
    {
		// --- <<IS-START(getReferencedServices)>> ---
		pub.invokeService("iw.test.agent.manage.ns:getReferencedServices", pipeline);
		// --- <<IS-END>> ---

                
    }



	public static final void listPackages (IData pipeline)
    {
		// --- <<IS-START(listPackages)>> ---
		IDataMap map = new IDataMap(pipeline);
		String agentAlias = null;
		
		// Any alias containing "local" anywhere, such as "local" or "mylocalhost", is answered
		// from this server's own package list.
		if ((agentAlias = map.getAsNonEmptyString("$alias")) == null || (agentAlias != null && agentAlias.indexOf("local") >= 0)) {
			map.put("packages", listPackageInfos());
		} else {
			pub.invokeService("iw.test.agent.manage.ns:listPackages", pipeline);
		}
		// --- <<IS-END>> ---

                
    }



	public static final void listServices (IData pipeline)
    {
		// --- <<IS-START(listServices)>> ---
		pub.invokeService("iw.test.agent.manage.ns:listServices", pipeline);
		// --- <<IS-END>> ---

                
    }

	// --- <<IS-START-SHARED>> ---
	
	private static IData getNodeInfo(String nsName) {
		
		NSNode node = Namespace.current().getNode(nsName);
		IDataMap result = new IDataMap();
		
		if (node != null) {
			result.put("exists", true);
			result.put("package", node.getPackage().getName());
			// Non-service nodes get only exists, package and node_type.
			String type = node.getNodeTypeObj().getType();
			result.put("node_type", type);
			
			if (type.equals("service")) {
				
				NSService svc = (NSService)node;
				result.put("svc_type", svc.getServiceType().getType());
				result.put("svc_subtype", svc.getServiceType().getSubtype());
				
				// we only read the references of flow services
				if (svc.getServiceType().getType().equals("flow")) {
					
					DependencyManager dependencyManager = NSDependencyManager.current();
					NSDependencyManager.NSFilter filter = NSDependencyManager.NSFilter.create();
					
					IData referenced = dependencyManager.getReferenced(NSName.create(nsName), filter);
					
					boolean isTestSuite = false;
					IData[] refs = null;
					String name = null;
					
					// Only direct references are checked, and the first match ends the scan. A
					// null or empty reference list leaves the flag false.
					if ( (refs = new IDataMap(referenced).getAsIDataArray("reference")) != null && refs.length > 0) {
						for (IData ref : refs) {
							name = new IDataMap(ref).getAsNonEmptyString("name");
							if (name.equals("IwTest/iw.test.execution.pub:execute")) {
								isTestSuite = true;
								break;
							}
						}
					}
					
					result.put("is-iw-test-suite", isTestSuite);
					
				} else {
					// A service that isn't a flow service is always reported as not a test suite,
					// whatever it calls.
					result.put("is-iw-test-suite", false);
				}
				
			}
			
		} else {
			// A missing node yields only exists=false, with no package or type keys.
			result.put("exists", false);
		}
		
		return result.getIData();
	}
	
	private static IData[] listPackageInfos() {
		Package[] packages = PackageManager.getAllPackages();
		IDataMap list = new IDataMap();
		
		for (Package pkg: packages) {
			IDataMap pkgMap = new IDataMap();
			pkgMap.put("name", pkg.getName());
			// Both flags are stored as the strings "true" or "false".
			pkgMap.put("enabled", String.valueOf(pkg.isEnabled()));
			pkgMap.put("system-package", String.valueOf(pkg.getManifest().isSystemPkg()));
			
			// Packages are keyed by name, so a repeated name overwrites the earlier entry and the
			// array has one slot per distinct name.
			list.put(pkg.getName(), pkgMap);
		}
		
		IData[] pkgList = new IData[list.size()];
		int c = 0;
		IDataCursor cursor = list.getIData().getCursor();
		// The cursor copies each package map into the array in the map's order; an empty map has
		// no first element and returns an empty array.
		if (cursor.first()) {
			do {
				IData in = (IData)cursor.getValue();
				pkgList[c++] = in;
			} while (cursor.next());
		}
		cursor.destroy();
		
		return pkgList;
	}
	
	// --- <<IS-END-SHARED>> ---
}
