/*
 * Accepts only directories whose whole name is decimal digits, such as '42'.
 */
package iw.test.generate;

import java.io.File;
import java.io.FileFilter;

final class RunDirFilter implements FileFilter {

	public final boolean accept(File f) {
		return f.isDirectory() && f.getName().matches("^\\d+$");
	}
}
