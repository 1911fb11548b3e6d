// Stand-in for the IS built-in service pub.client:http (package WmPublic): an HTTP(S) GET of url, with the JVM's
// default trust store.
package pub;

import com.softwareag.util.IDataMap;
import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class client {
	public static void http(IData pipeline) {
		IDataMap p = new IDataMap(pipeline);
		try {
			// Reads only url and connectTimeout and always sends a GET, whereas pub.client:http
			// also takes method, headers and data.
			HttpURLConnection c = (HttpURLConnection) new URL(p.getAsNonEmptyString("url")).openConnection();
			c.setConnectTimeout(Integer.parseInt(p.getAsNonEmptyString("connectTimeout", "0")));
			int status = c.getResponseCode();
			IDataMap header = new IDataMap();
			header.put("status", String.valueOf(status));
			header.put("statusMessage", c.getResponseMessage());
			IDataMap body = new IDataMap();
			try (InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream()) {
				body.put("bytes", in == null ? new byte[0] : in.readAllBytes());
			}
			p.put("header", header.getIData());
			p.put("body", body.getIData());
		} catch (IOException e) {
			throw new ServiceException(e);
		}
	}
}
