// Stand-in for the webMethods Integration Server API (com.wm.app.b2b.client.ServiceException): a failed remote call.
package com.wm.app.b2b.client;

public class ServiceException extends Exception {
	private final String errorType;

	public ServiceException(String errorType, String message) {
		super(message);
		this.errorType = errorType;
	}

	public String getErrorType() {
		return errorType;
	}
}
