package iw.test.generate;

import ch.qos.logback.classic.Level;

import com.softwareag.util.IDataMap;
import com.wm.data.IData;

import iw.test.logging;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;

final class IdMatchFilter implements FileFilter {
	private IData[] datas;

	IdMatchFilter(IData[] datas) {
		this.datas = datas;
	}

	public final boolean accept(File f) {

		boolean result = false;

		if (f.isDirectory()) {

			try {

				IData meta_xml = null;

				if ((meta_xml = service.readMetaXml(f)) != null) {

					IDataMap xmap = new IDataMap(meta_xml);
					String p_id = xmap.getAsNonEmptyString("id");

					for (IData data : datas) {

						IDataMap map = new IDataMap(data);
						String id = null;

						if ((id = map.getAsNonEmptyString("id")) != null
								&& id.equals(p_id)) {
							result = true;
						}
					}
				}

			} catch (IOException e) {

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
