package iw.test;

import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.UserManager;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.lang.ns.NSName;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.BeforeAll;

/**
 * Starts the server once in the working directory (a scratch server root under target/),
 * with a fresh copy of the repository's packages/, and invokes services as the server does.
 */
public abstract class ServerTest {
	/**
	 * Shared by all subclasses, so the server starts once per JVM. startServer is synchronized in
	 * case test classes start together.
	 */
	private static boolean started;
	protected static int port;

	@BeforeAll
	static synchronized void startServer() throws Exception {
		if (started)
			return;
		// Leftovers from earlier runs in the working directory are deleted before the server
		// starts.
		for (String dir : new String[] { "config", "logs", "packages", "replicate" })
			FileUtils.deleteDirectory(new File(dir));
		FileUtils.copyDirectory(new File(System.getProperty("project.basedir"), "packages"), new File("packages"));
		// Port 0 picks a free port. The socket is closed before the server binds the port, so
		// another process could take it in between.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		// This must be set before Server.start, which reads the primary listener.
		System.setProperty("watt.net.primaryListener", "HTTPListener@" + port);
		Server.start();
		started = true;
	}

	/** Invokes the service as user Administrator on the given pipeline, which it changes in place. */
	protected static IData invoke(String service, IData pipeline) {
		// Each call gets a fresh state as Administrator. The finally block clears it so the thread
		// does not keep that user.
		InvokeState state = new InvokeState();
		state.setUser(UserManager.getUser("Administrator"));
		InvokeState.setCurrentState(state);
		try {
			return Service.doInvoke(NSName.create(service), pipeline);
		} finally {
			InvokeState.setCurrentState(null);
		}
	}

	protected static IData invoke(String service, Object[][] input) {
		return invoke(service, IDataFactory.create(input));
	}

	/** POSTs the JSON body to /invoke/folder/service; returns "status body". */
	protected static String post(String service, String json) throws Exception {
		// "folder.sub:service" becomes "folder.sub/service".
		String path = service.replace(':', '/');
		HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + port + "/invoke/" + path).openConnection();
		c.setRequestMethod("POST");
		c.setRequestProperty("Content-Type", "application/json");
		c.setDoOutput(true);
		c.getOutputStream().write(json.getBytes(StandardCharsets.UTF_8));
		int status = c.getResponseCode();
		// For status 400 and above, getInputStream throws, so the body comes from the error
		// stream.
		byte[] body = (status < 400 ? c.getInputStream() : c.getErrorStream()).readAllBytes();
		return status + " " + new String(body, StandardCharsets.UTF_8);
	}
}
