// Stand-in for IwTestAgent's configuration (iw.test.agent.config:get|set): the settings it was given, in memory, with
// its central alias, its version (that of package IwTestAgent, if installed) and its host.
package iw.test.agent;

import com.softwareag.util.IDataMap;
import com.wm.app.b2b.server.Package;
import com.wm.app.b2b.server.PackageManager;
import com.wm.data.IData;
import com.wm.data.IDataCursor;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class config {
	private static final Map<String, Object> SETTINGS = new ConcurrentHashMap<>();

	public static void get(IData pipeline) {
		IDataMap p = new IDataMap(pipeline);
		p.putAll(SETTINGS);
		Package pkg = PackageManager.getPackage("IwTestAgent");
		if (pkg != null)
			p.put("agent.version", pkg.getVersion());
		IDataMap host = new IDataMap();
		host.put("server", "localhost");
		host.put("port", System.getProperty("watt.net.primaryListener").split("@")[1]);
		host.put("protocol", "http");
		p.put("host", host.getIData());
		Switch.answer(pipeline, true, null);
	}

	/** Keeps each setting given, but the $ ones. */
	public static void set(IData pipeline) {
		for (IDataCursor c = pipeline.getCursor(); c.next();)
			if (!c.getKey().startsWith("$") && c.getValue() != null)
				SETTINGS.put(c.getKey(), c.getValue());
		Switch.answer(pipeline, true, "Configuration saved");
	}
}
