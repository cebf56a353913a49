/*
 * Stand-in for the quake feed host and the cloud map host, which can't be reached here. An HTTP
 * server on 127.0.0.1 that the JVM reaches as its proxy (-Dhttp.proxyHost=127.0.0.1
 * -Dhttp.proxyPort=N), so the URLs in the code stay as written. A GET is answered with the file of
 * the data folder named as the URL's last path segment, or 404.
 */
package ksm.plylab.stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public final class StubServer {
	/**
	 * Serves stubs/data on the port of http.proxyPort; a port already bound is taken as this server
	 * running.
	 */
	public static void start() throws IOException {
		File data = new File(System.getProperty("stub.data", "stubs/data"));
		HttpServer server;
		try {
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.getInteger("http.proxyPort")), 0);
		} catch (BindException running) {
			return;
		}
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			File file = new File(data, path.substring(path.lastIndexOf('/') + 1));
			if (!"GET".equals(exchange.getRequestMethod()) || !file.isFile()) {
				exchange.sendResponseHeaders(404, -1);
			} else {
				byte[] body = Files.readAllBytes(file.toPath());
				exchange.sendResponseHeaders(200, body.length);
				try (OutputStream out = exchange.getResponseBody()) {
					out.write(body);
				}
			}
			exchange.close();
		});
		server.setExecutor(null);
		server.start();
	}

	public static void main(String[] args) throws IOException {
		start();
	}
}
