/*
 * Accepts only directories, for use with File.listFiles or any FileFilter caller.
 */
package iw.test.generate;

import java.io.File;
import java.io.FileFilter;

final class FolderFilter implements FileFilter {

	public final boolean accept(File f) {
		return f.isDirectory();
	}
}
