package com.velvalio.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Stand-in for the maker's plugin-list web site: serves the files of a folder (the plugin list,
 * icons and apk files of stubs/server) over HTTP on this machine. In .xml files, "{base}" becomes
 * the server's own address, so the list can name its icons and apks.
 * PluginManager reads the list at the URL of the system property velvalio.pluginListUrl.
 */
public class PluginListServer {
	private final HttpServer server;
	private final File root;

	public PluginListServer(File root) throws IOException {
		this.root = root;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", this::serve);
		server.start();
	}

	/** The stand-in plugins of stubs/server. */
	public static PluginListServer standIn() throws IOException {
		return new PluginListServer(new File(System.getProperty("stubs.dir", "stubs"), "server"));
	}

	public String getBase() {
		return "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getAddress().getPort();
	}

	public String url(String file) {
		return getBase() + "/" + file;
	}

	public void stop() {
		server.stop(0);
	}

	private void serve(HttpExchange exchange) throws IOException {
		File file = new File(root, exchange.getRequestURI().getPath());
		if (!file.isFile()) {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		byte[] body = Files.readAllBytes(file.toPath());
		if (file.getName().endsWith(".xml")) {
			body = new String(body, StandardCharsets.UTF_8).replace("{base}", getBase()).getBytes(StandardCharsets.UTF_8);
		}
		exchange.sendResponseHeaders(200, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}
}
