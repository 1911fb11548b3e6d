/*
 * Selects directory entries whose names begin with iwtest.log, ignoring the directory.
 */
package iw.test;

import java.io.File;
import java.io.FilenameFilter;

final class LogFileFilter implements FilenameFilter {
	public final boolean accept(File dir, String name) {
		// Prefix match, so iwtest.log.1 passes too; case-sensitive.
		return name.startsWith("iwtest.log");
	}
}
