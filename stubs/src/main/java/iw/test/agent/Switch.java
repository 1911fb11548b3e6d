// Stand-in for what IwTestAgent's recorder, stubber and watcher share: started or not, on or off, the enabled services.
package iw.test.agent;

import com.softwareag.util.IDataMap;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.data.IData;
import com.wm.lang.ns.NSName;

import java.util.Set;
import java.util.concurrent.ConcurrentSkipListSet;

class Switch {
	private final String name;
	private final Set<String> services = new ConcurrentSkipListSet<>();
	private volatile boolean started, on;

	Switch(String name) {
		this.name = name;
	}

	/** Whether it is on for this service. */
	boolean covers(String service) {
		return on && services.contains(service);
	}

	void startup(IData pipeline) {
		started = true;
		answer(pipeline, true, "The " + name + " is started");
	}

	void shutdown(IData pipeline) {
		started = on = false;
		answer(pipeline, true, "The " + name + " is shut down");
	}

	void on(IData pipeline) {
		if (started)
			on = true;
		answer(pipeline, started, started ? "The " + name + " is on" : "The " + name + " is not started");
	}

	void off(IData pipeline) {
		on = false;
		answer(pipeline, true, "The " + name + " is off");
	}

	void status(IData pipeline) {
		new IDataMap(pipeline).put("status", !started ? "shutdown" : on ? "on" : "off");
		answer(pipeline, true, null);
	}

	void enable(IData pipeline) {
		String service = new IDataMap(pipeline).getAsNonEmptyString("service-name");
		boolean exists = service != null && Namespace.getService(NSName.create(service)) != null;
		if (exists)
			services.add(service);
		answer(pipeline, exists, exists ? "The " + name + " is enabled for service '" + service + "'" : "Service '" + service + "' does not exist");
	}

	void disable(IData pipeline) {
		String service = new IDataMap(pipeline).getAsNonEmptyString("service-name");
		boolean removed = service != null && services.remove(service);
		answer(pipeline, removed, "The " + name + (removed ? " is disabled for" : " is not enabled for") + " service '" + service + "'");
	}

	void list(IData pipeline) {
		new IDataMap(pipeline).put("services", services.toArray(new String[0]));
		answer(pipeline, true, null);
	}

	void removeAll(IData pipeline) {
		services.clear();
		answer(pipeline, true, "The " + name + " is enabled for no service");
	}

	/** Puts $success and, if given, $message; a refusal throws, as a failing IS service does. */
	static void answer(IData pipeline, boolean success, String message) {
		if (!success)
			throw new ServiceException(message);
		IDataMap p = new IDataMap(pipeline);
		p.put("$success", "true");
		if (message != null)
			p.put("$message", message);
	}
}
