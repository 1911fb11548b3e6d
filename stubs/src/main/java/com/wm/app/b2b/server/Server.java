// Stand-in for webMethods Integration Server itself: loads the packages under packages/ of the folder it starts in,
// runs their startup services and serves their services over HTTP at /invoke/<folder>/<service>.
package com.wm.app.b2b.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSName;
import com.wm.util.Values;
import com.wm.util.coder.IDataXMLCoder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.Executors;

public class Server {
	private static HttpServer http;

	public static void main(String[] args) throws IOException {
		start();
		Runtime.getRuntime().addShutdownHook(new Thread(Server::stop));
	}

	public static synchronized void start() throws IOException {
		for (String dir : new String[] { "config", "logs", "replicate/inbound" })
			new File(dir).mkdirs();
		if (System.getProperty("watt.net.primaryListener") == null)
			System.setProperty("watt.net.primaryListener", "HTTPListener@5555");
		InvokeState.begin(UserManager.getUser("Administrator"));
		String[] names = new File("packages").list();
		Arrays.sort(names);
		for (String name : names)
			PackageManager.loadPackage(name);
		int port = Integer.parseInt(System.getProperty("watt.net.primaryListener").split("@")[1]);
		http = HttpServer.create(new InetSocketAddress(port), 0);
		http.createContext("/invoke/", Server::handle);
		http.setExecutor(Executors.newCachedThreadPool());
		http.start();
		System.err.println("Server started, listening on port " + port);
	}

	public static synchronized void stop() {
		if (http != null)
			http.stop(0);
		InvokeState.begin(UserManager.getUser("Administrator"));
		for (Package pkg : PackageManager.getAllPackages())
			PackageManager.unloadPackage(pkg.getName());
	}

	private static void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath().substring("/invoke/".length());
		String service = path.substring(0, path.lastIndexOf('/')).replace('/', '.') + ":" + path.substring(path.lastIndexOf('/') + 1);
		String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
		contentType = contentType == null ? null : contentType.split(";")[0].trim();
		ContentHandler handler = ContentManager.getHandler(contentType, true);
		// Every request runs as Administrator and no credentials are checked, unlike Integration
		// Server, which authenticates callers of /invoke.
		InvokeState state = InvokeState.begin(UserManager.getUser("Administrator"));
		int status = 200;
		String replyType;
		ByteArrayOutputStream reply = new ByteArrayOutputStream();
		try {
			Values pipeline = handler == null ? new Values() : handler.getInputValues(exchange.getRequestBody(), state);
			String query = exchange.getRequestURI().getRawQuery();
			if (query != null)
				for (String pair : query.split("&")) {
					String[] kv = pair.split("=", 2);
					IDataUtil.put(pipeline.getCursor(), URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
							kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
				}
			Service.doInvoke(NSName.create(service), pipeline);
			ProtocolState protocol = state.getProtocolInfoIf();
			if (protocol.response != null) {
				replyType = protocol.responseFields.getOrDefault("Content-Type", "application/octet-stream");
				reply.write(protocol.response);
			} else if (handler != null) {
				replyType = contentType;
				handler.putOutputValues(reply, pipeline, state);
			} else {
				replyType = "text/xml";
				new IDataXMLCoder().encode(reply, pipeline);
			}
		} catch (RuntimeException e) {
			status = 500;
			replyType = "text/plain";
			reply.reset();
			reply.write(String.valueOf(e.getMessage()).getBytes(StandardCharsets.UTF_8));
		} finally {
			InvokeState.setCurrentState(null);
		}
		exchange.getResponseHeaders().set("Content-Type", replyType);
		exchange.sendResponseHeaders(status, reply.size());
		try (OutputStream out = exchange.getResponseBody()) {
			reply.writeTo(out);
		}
	}
}
