// Stand-in for the webMethods Integration Server API (com.wm.app.b2b.server.UserManager): the server's built-in users.
package com.wm.app.b2b.server;

import java.util.Set;

public class UserManager {
	private static final Set<String> USERS = Set.of("Administrator", "Default");

	public static User getUser(String name) {
		// Any other name gives null in this stub, even one that a real server has as an added
		// user.
		return USERS.contains(name) ? new User(name) : null;
	}
}
