/*
 * Accepts only regular files named test-input.xml, test-output.xml or test-error.xml; directories
 * with those names are rejected.
 */
package iw.test.generate;

import java.io.File;
import java.io.FileFilter;

final class ResultFileFilter implements FileFilter {

	public final boolean accept(File f) {
		if (f.isFile() && f.getName().matches("^test-(input|output|error).xml$")) {
			return true;
		} else {
			return false;
		}
	}
}
