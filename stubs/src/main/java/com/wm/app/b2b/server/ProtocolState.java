// Stand-in for the webMethods Integration Server API (com.wm.app.b2b.server.ProtocolState): the reply of a request.
package com.wm.app.b2b.server;

import java.util.LinkedHashMap;
import java.util.Map;

public class ProtocolState {
	final Map<String, String> responseFields = new LinkedHashMap<>();
	byte[] response;

	public void setResponseFieldValue(String name, String value) {
		responseFields.put(name, value);
	}
}
