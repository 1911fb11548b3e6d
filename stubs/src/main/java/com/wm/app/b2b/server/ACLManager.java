// Stand-in for the webMethods Integration Server API (com.wm.app.b2b.server.ACLManager): records the ACL groups.
package com.wm.app.b2b.server;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ACLManager {
	static final Map<String, String> READ = new ConcurrentHashMap<>();
	static final Map<String, String> WRITE = new ConcurrentHashMap<>();

	public static void setReadAclGroup(String folder, String acl) {
		READ.put(folder, acl);
	}

	public static void setWriteAclGroup(String folder, String acl) {
		WRITE.put(folder, acl);
	}
}
