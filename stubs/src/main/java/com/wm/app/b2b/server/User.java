// Stand-in for the webMethods Integration Server API (com.wm.app.b2b.server.User).
package com.wm.app.b2b.server;

public class User {
	private final String name;

	public User(String name) {
		this.name = name;
	}
}
