// Stand-in for the webMethods Integration Server API (com.wm.app.b2b.server.JavaService): a public static
// method m(IData) of class a.b.c is the service a.b.c:m.
package com.wm.app.b2b.server;

import com.wm.data.IData;
import com.wm.lang.ns.NSName;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

public class JavaService extends BaseService {
	private final Method method;

	private JavaService(NSName name, Method method, Package pkg) {
		super(name, "java", pkg);
		this.method = method;
	}

	/** The Java service of that name, or null if there is no such class and method. */
	public static JavaService lookup(NSName name) {
		String full = name.getFullName();
		int colon = full.indexOf(':');
		if (colon < 0)
			return null;
		try {
			// Java allows no class named record: folder a.record is class a.record_
			Method m = Class.forName(full.substring(0, colon).replaceAll("\\.record$", ".record_")).getMethod(full.substring(colon + 1), IData.class);
			if (!Modifier.isStatic(m.getModifiers()))
				return null;
			return new JavaService(name, m, PackageManager.getPackage(packageOf(full)));
		} catch (ClassNotFoundException | NoSuchMethodException | LinkageError e) {
			return null;
		}
	}

	/** The package that holds the class: iw.test.agent.* IwTestAgent, iw.test.* IwTest, pub.* WmPublic, wm.* WmRoot. */
	static String packageOf(String serviceName) {
		if (serviceName.startsWith("iw.test.agent."))
			return "IwTestAgent";
		if (serviceName.startsWith("iw.test."))
			return "IwTest";
		return serviceName.startsWith("pub.") ? "WmPublic" : "WmRoot";
	}

	@Override
	public void invoke(IData pipeline) {
		try {
			method.invoke(null, pipeline);
		} catch (InvocationTargetException e) {
			throw JavaService.<RuntimeException>rethrow(e.getCause());
		} catch (IllegalAccessException e) {
			throw new ServiceException(e);
		}
	}

	// IS lets a service throw any exception, checked ones too (a client ServiceException of pub.remote:invoke)
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> T rethrow(Throwable t) throws T {
		throw (T) t;
	}
}
