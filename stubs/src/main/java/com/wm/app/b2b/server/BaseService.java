// Stand-in for the webMethods Integration Server API (com.wm.app.b2b.server.BaseService): a service of a package.
package com.wm.app.b2b.server;

import com.wm.data.IData;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSService;

public abstract class BaseService extends NSService {
	protected BaseService(NSName name, String serviceType, Package pkg) {
		super(name, serviceType);
		setPackage(pkg);
	}

	public String getPackageName() {
		return getPackage() == null ? null : getPackage().getName();
	}

	/** Runs the service on the given pipeline, which it changes in place. */
	public abstract void invoke(IData pipeline);
}
