// Stand-in for IwTestAgent's stubber (iw.test.agent.stub:*): switched on and off, with the services it is enabled for.
package iw.test.agent;

import com.wm.data.IData;

public class stub {
	private static final Switch STUBBER = new Switch("stubber");

	public static void startup(IData pipeline) {
		STUBBER.startup(pipeline);
	}

	public static void shutdown(IData pipeline) {
		STUBBER.shutdown(pipeline);
	}

	public static void on(IData pipeline) {
		STUBBER.on(pipeline);
	}

	public static void off(IData pipeline) {
		STUBBER.off(pipeline);
	}

	public static void status(IData pipeline) {
		STUBBER.status(pipeline);
	}

	public static void enable(IData pipeline) {
		STUBBER.enable(pipeline);
	}

	public static void disable(IData pipeline) {
		STUBBER.disable(pipeline);
	}

	public static void list(IData pipeline) {
		STUBBER.list(pipeline);
	}

	public static void removeAll(IData pipeline) {
		STUBBER.removeAll(pipeline);
	}
}
