// Stand-in for the webMethods Integration Server API (com.wm.app.b2b.server.ContentManager): content handlers by type.
package com.wm.app.b2b.server;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ContentManager {
	static final Map<String, ContentHandler> HANDLERS = new ConcurrentHashMap<>();

	public static ContentHandler getHandler(String contentType, boolean useDefault) {
		// useDefault is ignored: an unregistered type gives null.
		return contentType == null ? null : HANDLERS.get(contentType);
	}
}
