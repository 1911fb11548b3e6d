// Stand-in for IwTestAgent's recorder (iw.test.agent.record:*; Java allows no class named record): while it is on,
// each invocation of a service it is enabled for is kept as a test run of iw.test.agent.manage.testrun.
package iw.test.agent;

import com.wm.app.b2b.server.BaseService;
import com.wm.app.b2b.server.Service;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

import iw.test.agent.manage.testrun;

public class record_ {
	private static final Switch RECORDER = new Switch("recorder");

	public static void startup(IData pipeline) {
		Service.invoker = record_::invoke;
		RECORDER.startup(pipeline);
	}

	public static void shutdown(IData pipeline) {
		Service.invoker = BaseService::invoke;
		RECORDER.shutdown(pipeline);
	}

	public static void on(IData pipeline) {
		RECORDER.on(pipeline);
	}

	public static void off(IData pipeline) {
		RECORDER.off(pipeline);
	}

	public static void status(IData pipeline) {
		RECORDER.status(pipeline);
	}

	public static void enable(IData pipeline) {
		RECORDER.enable(pipeline);
	}

	public static void disable(IData pipeline) {
		RECORDER.disable(pipeline);
	}

	public static void list(IData pipeline) {
		RECORDER.list(pipeline);
	}

	public static void removeAll(IData pipeline) {
		RECORDER.removeAll(pipeline);
	}

	private static void invoke(BaseService service, IData pipeline) {
		String name = service.getNSName().getFullName();
		if (!RECORDER.covers(name)) {
			service.invoke(pipeline);
			return;
		}
		IData input = IDataUtil.deepClone(pipeline);
		try {
			service.invoke(pipeline);
			testrun.keep(name, input, IDataUtil.deepClone(pipeline), null);
		} catch (Throwable t) {
			testrun.keep(name, input, null, IDataFactory.create(new Object[][] { { "error", String.valueOf(t.getMessage()) },
					{ "errorType", t.getClass().getName() }, { "service", name } }));
			throw t;
		}
	}
}
