// Stand-in for IwTestAgent's namespace browsing (iw.test.agent.manage.ns:*): the packages of this server, the
// services of a package and the services a flow service calls.
package iw.test.agent.manage;

import com.softwareag.util.IDataMap;
import com.wm.app.b2b.server.Package;
import com.wm.app.b2b.server.PackageManager;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.ns.NSDependencyManager;
import com.wm.data.IData;
import com.wm.lang.ns.NSName;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TreeMap;

public class ns {
	public static void listPackages(IData pipeline) {
		TreeMap<String, IData> packages = new TreeMap<>();
		for (Package pkg : PackageManager.getAllPackages()) {
			IDataMap info = new IDataMap();
			info.put("name", pkg.getName());
			info.put("enabled", String.valueOf(pkg.isEnabled()));
			info.put("system-package", String.valueOf(pkg.getManifest().isSystemPkg()));
			packages.put(pkg.getName(), info.getIData());
		}
		IDataMap p = new IDataMap(pipeline);
		p.put("packages", packages.values().toArray(new IData[0]));
		p.put("$success", "true");
	}

	public static void listServices(IData pipeline) {
		IDataMap p = new IDataMap(pipeline);
		Package pkg = PackageManager.getPackage(p.getAsNonEmptyString("package"));
		if (pkg == null)
			throw new ServiceException("Package '" + p.getAsNonEmptyString("package") + "' does not exist");
		List<String> services = Collections.list(pkg.getState().getLoaded());
		Collections.sort(services);
		p.put("services", services.toArray(new String[0]));
	}

	public static void getReferencedServices(IData pipeline) {
		IDataMap p = new IDataMap(pipeline);
		String name = p.getAsNonEmptyString("service-name");
		IData referenced = name == null ? null : NSDependencyManager.current().getReferenced(NSName.create(name), NSDependencyManager.NSFilter.create());
		if (referenced == null)
			throw new ServiceException("'" + name + "' is not a flow service");
		List<String> services = new ArrayList<>();
		for (IData ref : new IDataMap(referenced).getAsIDataArray("reference"))
			services.add(new IDataMap(ref).getAsString("name"));
		p.put("services", services.toArray(new String[0]));
	}
}
