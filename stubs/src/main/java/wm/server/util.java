// Stand-in for the IS built-in service wm.server.util:putPackageFile (package WmRoot): writes a package file
// into replicate/inbound.
package wm.server;

import com.softwareag.util.IDataMap;
import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class util {
	public static void putPackageFile(IData pipeline) {
		IDataMap p = new IDataMap(pipeline);
		File file = new File("replicate/inbound", new File(String.valueOf(p.getAsNonEmptyString("outfile"))).getName());
		try {
			file.getParentFile().mkdirs();
			Files.write(file.toPath(), (byte[]) p.get("$filedata"));
		} catch (IOException e) {
			throw new ServiceException(e);
		}
		p.put("$result", "OK");
	}
}
