// Stand-in for the webMethods Integration Server API (com.wm.app.b2b.server.Package): a folder under packages/
// with its manifest.v3.
package com.wm.app.b2b.server;

import com.wm.app.b2b.server.ns.Namespace;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSPackage;
import com.wm.util.coder.IDataXMLCoder;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

public class Package extends NSPackage {
	private final IData manifest;

	Package(String name) throws IOException {
		super(name);
		this.manifest = new IDataXMLCoder().readFromFile(new File(getStore().getPackageDir(), "manifest.v3"));
	}

	public Object getProperty(String key) {
		return IDataUtil.get(manifest.getCursor(), key);
	}

	public String getVersion() {
		return (String) getProperty("version");
	}

	public boolean isEnabled() {
		return PackageManager.getPackage(getName()) == this;
	}

	public Store getStore() {
		return new Store();
	}

	public Manifest getManifest() {
		return new Manifest();
	}

	public State getState() {
		return new State();
	}

	/** The service names of a manifest list (startup_services, shutdown_services), in order. */
	List<String> services(String list) {
		List<String> names = new ArrayList<>();
		Object services = getProperty(list);
		if (services instanceof IData)
			for (IDataCursor c = ((IData) services).getCursor(); c.next();)
				names.add(c.getKey());
		return names;
	}

	public class Store {
		public File getPackageDir() {
			// The folder is taken relative to the working directory here, not to the server's
			// install directory as in Integration Server.
			return new File("packages", getName());
		}

		public boolean descriptionPathExists(NSName name) {
			NSNode node = Namespace.current().getNode(name);
			return node != null && node.getPackage() == Package.this;
		}
	}

	public class Manifest {
		public boolean isSystemPkg() {
			return "true".equals(getProperty("system_package"));
		}
	}

	public class State {
		/** The names of the services of this package in the namespace. */
		public Enumeration getLoaded() {
			List<String> names = new ArrayList<>();
			for (NSNode node : Namespace.current().getNodes())
				if (node instanceof BaseService && node.getPackage() == Package.this)
					names.add(node.getNSName().getFullName());
			return Collections.enumeration(names);
		}
	}
}
