// Stand-in for the webMethods Integration Server API (com.wm.lang.ns.DependencyManager).
package com.wm.lang.ns;

import com.wm.app.b2b.server.ns.NSDependencyManager;
import com.wm.data.IData;

public interface DependencyManager {
	/** 'reference': one IData per referenced service, 'name' = "Package/folder:service"; null for no flow service. */
	IData getReferenced(NSName name, NSDependencyManager.NSFilter filter);
}
