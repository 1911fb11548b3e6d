// Stand-in for the webMethods Integration Server API (com.wm.app.b2b.server.Service): invokes services by name.
package com.wm.app.b2b.server;

import com.wm.app.b2b.server.ns.Namespace;
import com.wm.data.IData;
import com.wm.lang.ns.NSName;

import java.util.function.BiConsumer;

public class Service {
	/** Runs each service; IwTestAgent's recorder puts itself in front of it. */
	public static volatile BiConsumer<BaseService, IData> invoker = BaseService::invoke;

	/** Runs the named service on the given pipeline (changed in place) and returns it. */
	public static IData doInvoke(NSName name, IData pipeline) {
		BaseService service = Namespace.getService(name);
		if (service == null)
			throw new ServiceException("[ISS.0049.9001] com.wm.app.b2b.server.UnknownServiceException: Service " + name + " not found");
		InvokeState state = InvokeState.getCurrentState();
		if (state == null)
			state = InvokeState.begin(null);
		state.getCallStack().add(service);
		try {
			invoker.accept(service, pipeline);
		} finally {
			state.getCallStack().remove(state.getCallStack().size() - 1);
		}
		return pipeline;
	}

	/** Runs the named service on another thread, as the current user. */
	public static void doThreadInvoke(NSName name, IData pipeline) {
		User user = InvokeState.getCurrentUser();
		Thread t = new Thread(() -> {
			InvokeState.begin(user);
			doInvoke(name, pipeline);
		}, "ServiceThread " + name);
		t.start();
	}

	public static void setResponse(byte[] response) {
		InvokeState.getCurrentState().getProtocolInfoIf().response = response;
	}

	/** The package of the service that is running now. */
	public static String getPackageName() {
		InvokeState state = InvokeState.getCurrentState();
		if (state == null || state.getCallStack().isEmpty())
			return null;
		return ((BaseService) state.getCallStack().lastElement()).getPackageName();
	}
}
