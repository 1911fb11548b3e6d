// Stand-in for the maker's update server (https://updates.example): serves the files of a folder over HTTPS with a
// self-signed certificate that the JDK's keytool makes at first start; truststore.jks beside it holds the certificate.
package example.updates;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class UpdateServer {
	private static final char[] PASSWORD = "update-server".toCharArray();

	/** Arguments: the folder to serve, the port (443), the folder of the key and trust stores (target/update-server). */
	public static void main(String[] args) throws Exception {
		start(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 443,
				new File(args.length > 2 ? args[2] : "target/update-server"));
	}

	/** Serves the folder on the loopback address at the port; makes the stores in the stores folder if missing. */
	public static HttpsServer start(File folder, int port, File stores) throws Exception {
		File keyStore = new File(stores, "update-server.p12");
		if (!keyStore.exists()) {
			stores.mkdirs();
			Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
					"-alias", "updates.example", "-keyalg", "RSA", "-dname", "CN=updates.example",
					"-ext", "SAN=dns:updates.example", "-validity", "3650", "-storetype", "PKCS12",
					"-keystore", keyStore.getPath(), "-storepass", new String(PASSWORD)).inheritIO().start();
			if (keytool.waitFor() != 0)
				throw new IOException("keytool failed to make " + keyStore);
			KeyStore trust = KeyStore.getInstance("JKS");
			trust.load(null, null);
			trust.setCertificateEntry("updates.example", KeyStore.getInstance(keyStore, PASSWORD).getCertificate("updates.example"));
			try (OutputStream out = new FileOutputStream(new File(stores, "truststore.jks"))) {
				trust.store(out, PASSWORD);
			}
		}
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(KeyStore.getInstance(keyStore, PASSWORD), PASSWORD);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(keys.getKeyManagers(), null, null);

		Path root = folder.toPath().toAbsolutePath().normalize();
		HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext("/", exchange -> {
			Path file = root.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
			boolean found = file.startsWith(root) && Files.isRegularFile(file);
			byte[] body = found ? Files.readAllBytes(file) : "Not found".getBytes(StandardCharsets.UTF_8);
			System.err.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + (found ? 200 : 404));
			exchange.sendResponseHeaders(found ? 200 : 404, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		System.err.println("Update server serving " + root + " at https://updates.example:" + port);
		return server;
	}
}
