/*
 * Accepts only directories whose name starts with the case-sensitive prefix stub-, such as
 * stub-login.
 */
package iw.test.generate;

import java.io.File;
import java.io.FileFilter;

final class StubDirFilter implements FileFilter {

	public final boolean accept(File f) {
		if (f.isDirectory() && f.getName().startsWith("stub-")) {
			return true;
		} else {
			return false;
		}
	}
}
