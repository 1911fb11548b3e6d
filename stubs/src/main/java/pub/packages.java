// Stand-in for the IS built-in service pub.packages:installPackage (package WmPublic): installs a package zip of
// replicate/inbound into packages/<name> (the file name less .zip and a trailing _<version>), loads it and archives the file.
package pub;

import com.softwareag.util.IDataMap;
import com.wm.app.b2b.server.PackageManager;
import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class packages {
	public static void installPackage(IData pipeline) {
		IDataMap p = new IDataMap(pipeline);
		String file = p.getAsNonEmptyString("packageFile");
		File zip = new File("replicate/inbound", String.valueOf(file));
		if (file == null || !zip.isFile())
			throw new ServiceException("Package file " + file + " not found in replicate/inbound");
		String name = file.replaceFirst("(_\\d[^_]*)?\\.zip$", "");
		PackageManager.unloadPackage(name);
		Path dir = new File("packages", name).toPath().toAbsolutePath().normalize();
		try {
			try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
				for (ZipEntry entry; (entry = in.getNextEntry()) != null;) {
					Path target = dir.resolve(entry.getName()).normalize();
					if (!target.startsWith(dir))
						throw new ServiceException("Invalid zip entry " + entry.getName() + " in " + file);
					Files.createDirectories(entry.isDirectory() ? target : target.getParent());
					if (!entry.isDirectory())
						Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
				}
			}
			if (!"no".equals(p.getAsNonEmptyString("activateOnInstall")) && !PackageManager.loadPackage(name))
				throw new ServiceException("Cannot activate package " + name);
			if ("yes".equals(p.getAsNonEmptyString("archiveOnInstall"))) {
				new File("replicate/archive").mkdirs();
				Files.move(zip.toPath(), new File("replicate/archive", file).toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
		} catch (IOException e) {
			throw new ServiceException(e);
		}
		p.put("message", "Package " + name + " installed");
	}
}
