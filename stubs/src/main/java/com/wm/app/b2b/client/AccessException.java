// Stand-in for the webMethods Integration Server API (com.wm.app.b2b.client.AccessException): access denied remotely.
package com.wm.app.b2b.client;

public class AccessException extends ServiceException {
	public AccessException(String message) {
		super(AccessException.class.getName(), message);
	}
}
