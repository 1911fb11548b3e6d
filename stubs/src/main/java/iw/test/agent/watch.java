// Stand-in for IwTestAgent's watcher (iw.test.agent.watch:*): switched on and off, with the services it is enabled for.
package iw.test.agent;

import com.wm.data.IData;

public class watch {
	private static final Switch WATCHER = new Switch("watcher");

	public static void startup(IData pipeline) {
		WATCHER.startup(pipeline);
	}

	public static void shutdown(IData pipeline) {
		WATCHER.shutdown(pipeline);
	}

	public static void on(IData pipeline) {
		WATCHER.on(pipeline);
	}

	public static void off(IData pipeline) {
		WATCHER.off(pipeline);
	}

	public static void status(IData pipeline) {
		WATCHER.status(pipeline);
	}

	public static void enable(IData pipeline) {
		WATCHER.enable(pipeline);
	}

	public static void disable(IData pipeline) {
		WATCHER.disable(pipeline);
	}

	public static void list(IData pipeline) {
		WATCHER.list(pipeline);
	}

	public static void removeAll(IData pipeline) {
		WATCHER.removeAll(pipeline);
	}
}
