// Stand-in for IwTestAgent's notifiers (iw.test.agent.notifier:*): each keeps the settings it was created with for a
// service, in memory.
package iw.test.agent;

import com.softwareag.util.IDataMap;
import com.wm.data.IData;
import com.wm.data.IDataUtil;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class notifier {
	private static final Map<String, IData> NOTIFIERS = new ConcurrentHashMap<>();

	public static void create(IData pipeline) {
		IDataMap p = new IDataMap(pipeline);
		String service = p.getAsNonEmptyString("service-name");
		if (service == null) {
			Switch.answer(pipeline, false, "A notifier needs a service-name");
			return;
		}
		String id = UUID.randomUUID().toString();
		NOTIFIERS.put(id, IDataUtil.deepClone(pipeline));
		p.put("id", id);
		Switch.answer(pipeline, true, "Notifier " + id + " created for service '" + service + "'");
	}

	public static void removeAll(IData pipeline) {
		int count = NOTIFIERS.size();
		NOTIFIERS.clear();
		new IDataMap(pipeline).put("removed", String.valueOf(count));
		Switch.answer(pipeline, true, count + " notifiers removed");
	}
}
