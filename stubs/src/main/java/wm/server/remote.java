// Stand-in for the IS built-in services wm.server.remote:* (package WmRoot): the remote server aliases, read from
// config/remote.cnf, where each alias has the lines <alias>.host, <alias>.port and <alias>.ssl (yes|no).
package wm.server;

import com.softwareag.util.IDataMap;
import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.TreeSet;

public class remote {
	public static void getServerAliases(IData pipeline) {
		TreeSet<String> names = new TreeSet<>();
		for (String key : aliases().stringPropertyNames())
			if (key.endsWith(".host"))
				names.add(key.substring(0, key.length() - ".host".length()));
		new IDataMap(pipeline).put("servers", names.toArray(new String[0]));
	}

	public static void getAliasValues(IData pipeline) {
		IDataMap p = new IDataMap(pipeline);
		String alias = p.getAsNonEmptyString("alias");
		Properties aliases = aliases();
		if (aliases.getProperty(alias + ".host") == null)
			throw new ServiceException("Remote server alias " + alias + " does not exist");
		IDataMap values = new IDataMap();
		values.put("alias", alias);
		values.put("host", aliases.getProperty(alias + ".host"));
		values.put("port", aliases.getProperty(alias + ".port", "5555"));
		values.put("ssl", aliases.getProperty(alias + ".ssl", "no"));
		p.put("aliasValues", values.getIData());
	}

	public static Properties aliases() {
		Properties aliases = new Properties();
		File file = new File("config", "remote.cnf");
		if (file.exists())
			try (InputStream in = new FileInputStream(file)) {
				aliases.load(in);
			} catch (IOException e) {
				throw new ServiceException(e);
			}
		return aliases;
	}
}
