// Stand-in for the webMethods Integration Server API (com.wm.app.b2b.server.ServiceException); unchecked here,
// as the code throws it from methods with no throws clause.
package com.wm.app.b2b.server;

public class ServiceException extends RuntimeException {
	public ServiceException(String message) {
		super(message);
	}

	public ServiceException(Throwable cause) {
		super(cause.getClass().getName() + ": " + cause.getMessage(), cause);
	}
}
