// Stand-in for the webMethods Integration Server API (com.wm.app.b2b.server.InvokeState): a thread's user,
// call stack and protocol state.
package com.wm.app.b2b.server;

import java.util.Vector;

public class InvokeState {
	private static final ThreadLocal<InvokeState> CURRENT = new ThreadLocal<>();

	private User user;
	private final Vector callStack = new Vector();
	private final ProtocolState protocolState = new ProtocolState();

	public static InvokeState getCurrentState() {
		return CURRENT.get();
	}

	public static void setCurrentState(InvokeState state) {
		CURRENT.set(state);
	}

	public static User getCurrentUser() {
		InvokeState state = CURRENT.get();
		return state == null ? null : state.user;
	}

	public void setUser(User user) {
		this.user = user;
	}

	public Vector getCallStack() {
		return callStack;
	}

	public ProtocolState getProtocolInfoIf() {
		return protocolState;
	}

	/** A new state of the given user, made current on this thread. */
	static InvokeState begin(User user) {
		InvokeState state = new InvokeState();
		state.setUser(user);
		setCurrentState(state);
		return state;
	}
}
