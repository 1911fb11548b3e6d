// Stand-in for the webMethods Integration Server API (com.wm.app.b2b.server.JavaService): a public static
// method m(IData) of class a.b.c is the service a.b.c:m.
package com.wm.app.b2b.server;

import com.wm.data.IData;
import com.wm.lang.ns.NSName;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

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

	/** The services (public static void m(IData)) of the compiled classes beside this one that belong to the package. */
	static List<JavaService> servicesOf(Package pkg) throws IOException, URISyntaxException, ClassNotFoundException {
		Path root = Path.of(JavaService.class.getProtectionDomain().getCodeSource().getLocation().toURI());
		List<String> classes;
		try (Stream<Path> files = Files.walk(root)) {
			classes = files.map(f -> root.relativize(f).toString()).filter(f -> f.endsWith(".class") && !f.contains("$"))
					.map(f -> f.substring(0, f.length() - 6).replace(File.separatorChar, '.')).collect(Collectors.toList());
		}
		List<JavaService> services = new ArrayList<>();
		for (String className : classes) {
			String folder = className.replaceAll("\\.record_$", ".record");
			if (packageOf(folder + ":").equals(pkg.getName()))
				for (Method m : Class.forName(className, false, JavaService.class.getClassLoader()).getMethods())
					if (Modifier.isStatic(m.getModifiers()) && m.getReturnType() == void.class && m.getParameterCount() == 1 && m.getParameterTypes()[0] == IData.class)
						services.add(new JavaService(NSName.create(folder + ":" + m.getName()), m, pkg));
		}
		return services;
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
