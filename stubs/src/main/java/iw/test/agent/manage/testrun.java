// Stand-in for IwTestAgent's recorded test runs (iw.test.agent.manage.testrun:*): kept in memory by service, in the
// order they were recorded.
package iw.test.agent.manage;

import com.softwareag.util.IDataMap;
import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class testrun {
	private static final Map<String, Map<String, IData>> RUNS = new LinkedHashMap<>();

	/** Keeps a run of the service: its input and its output or error. */
	public static synchronized void keep(String service, IData input, IData output, IData error) {
		IDataMap run = new IDataMap();
		run.put("id", UUID.randomUUID().toString());
		run.put("input", input);
		if (output != null)
			run.put("output", output);
		if (error != null)
			run.put("error", error);
		RUNS.computeIfAbsent(service, s -> new LinkedHashMap<>()).put((String) run.get("id"), run.getIData());
	}

	/** The services (all, or the one of service-name) with the ids of their runs. */
	public static synchronized void list(IData pipeline) {
		IDataMap p = new IDataMap(pipeline);
		String name = p.getAsNonEmptyString("service-name");
		List<IData> services = new ArrayList<>();
		for (Map.Entry<String, Map<String, IData>> e : RUNS.entrySet()) {
			if (name != null && !name.equals(e.getKey()))
				continue;
			List<IData> runs = new ArrayList<>();
			for (String id : e.getValue().keySet()) {
				IDataMap run = new IDataMap();
				run.put("id", id);
				runs.add(run.getIData());
			}
			IDataMap service = new IDataMap();
			service.put("service-name", e.getKey());
			service.put("runs", runs.toArray(new IData[0]));
			services.add(service.getIData());
		}
		p.put("services", services.toArray(new IData[0]));
		p.put("$success", "true");
	}

	public static synchronized void get(IData pipeline) {
		IDataMap p = new IDataMap(pipeline);
		p.put("service-run", find(p, false));
	}

	public static synchronized void remove(IData pipeline) {
		find(new IDataMap(pipeline), true);
	}

	private static IData find(IDataMap p, boolean remove) {
		String name = p.getAsNonEmptyString("service-name");
		String id = p.getAsNonEmptyString("service-run-id");
		Map<String, IData> runs = RUNS.get(name);
		IData run = runs == null ? null : remove ? runs.remove(id) : runs.get(id);
		if (runs != null && runs.isEmpty())
			RUNS.remove(name);
		if (run == null)
			throw new ServiceException("Service '" + name + "' has no run '" + id + "'");
		p.put("$success", "true");
		if (remove)
			p.put("$message", "Run '" + id + "' of service '" + name + "' removed");
		return run;
	}
}
