/*
 * Keeps the directories whose metadata names one of the given runs. For each directory,
 * service.readMetaXml reads its metadata, and the directory is accepted when the metadata's id
 * equals the id of any run. Plain files, directories with no metadata and directories whose read
 * fails are rejected. Every decision is logged at trace level.
 */
package iw.test.generate;

import ch.qos.logback.classic.Level;

import com.softwareag.util.IDataMap;
import com.wm.data.IData;

import iw.test.logging;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;

final class IdMatchFilter implements FileFilter {
	private IData[] runs;

	IdMatchFilter(IData[] runs) {
		this.runs = runs;
	}

	public final boolean accept(File f) {

		boolean result = false;

		if (f.isDirectory()) {

			try {

				IData metaXml = null;

				// A null result means the directory has no metadata, so it is rejected without
				// checking any run.
				if ((metaXml = service.readMetaXml(f)) != null) {

					IDataMap metaMap = new IDataMap(metaXml);
					String metaId = metaMap.getAsNonEmptyString("id");

					for (IData run : runs) {

						IDataMap map = new IDataMap(run);
						String id = null;

						// A run without a non-empty id is skipped. If the metadata has no id,
						// metaId is null and equals never matches, so the directory is rejected.
						if ((id = map.getAsNonEmptyString("id")) != null
								&& id.equals(metaId)) {
							result = true;
						}
					}
				}

			} catch (IOException e) {

				// A read failure is logged at warn level and leaves result false, so this
				// directory is rejected while the listing goes on.
				service.log(
						Level.WARN,
						String.format(logging.getMessage("gn34"), f.getPath(),
								service.fileSeparator, f.getName()));
			}
		}

		service.log(Level.TRACE,
				String.format(logging.getMessage("gn35"), f.getName(), result));

		return result;
	}
}
