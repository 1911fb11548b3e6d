// Stand-in for the IS built-in services wm.server.packages:* (package WmRoot).
package wm.server;

import com.softwareag.util.IDataMap;
import com.wm.app.b2b.server.PackageManager;
import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.util.coder.IDataXMLCoder;

import java.io.File;
import java.io.IOException;

public class packages {
	/** Creates packages/<package> with its manifest.v3. */
	public static void packageCreate(IData pipeline) {
		String name = new IDataMap(pipeline).getAsNonEmptyString("package");
		File dir = new File("packages", name);
		if (dir.exists())
			throw new ServiceException("Package " + name + " already exists");
		IDataMap manifest = new IDataMap();
		manifest.put("version", "1.0");
		manifest.put("build", "1");
		try {
			dir.mkdirs();
			new IDataXMLCoder().writeToFile(new File(dir, "manifest.v3"), manifest.getIData());
		} catch (IOException e) {
			throw new ServiceException(e);
		}
	}

	/** Loads the package and tells the package listeners. */
	public static void packageActivate(IData pipeline) {
		String name = new IDataMap(pipeline).getAsNonEmptyString("package");
		if (!PackageManager.loadPackage(name))
			throw new ServiceException("Cannot activate package " + name);
	}
}
