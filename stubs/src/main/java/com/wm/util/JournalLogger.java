// Stand-in for the webMethods Integration Server API (com.wm.util.JournalLogger): the server log is standard error.
package com.wm.util;

public class JournalLogger {
	public static void log(int level, int facility, int severity, String message) {
		System.err.println("[ISS." + facility + "] " + message);
	}
}
