// A small replacement of the platform's attachment server, which can't be had: an HTTP server on this machine, on a
// free port, holding the files uploaded to it by name. preview.do?path=NAME answers success with the address that
// serves the file (download.do?path=NAME, which answers its content), or error when it holds no such file.
package kd.bos.fileservice;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class AttachmentServer {

	private static final Map<String, byte[]> FILES = new ConcurrentHashMap<>();
	private static String address;

	/** Starts the server once; its address, as http://localhost:PORT/attachment. */
	public static synchronized String start() {
		if (address == null) {
			HttpServer server;
			try {
				server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
			server.createContext("/attachment/preview.do", AttachmentServer::preview);
			server.createContext("/attachment/download.do", AttachmentServer::download);
			server.start();
			address = "http://localhost:" + server.getAddress().getPort() + "/attachment";
		}
		return address;
	}

	/** Keeps the file under its name, as the platform's upload does. */
	public static void upload(String name, byte[] content) {
		FILES.put(name, content);
	}

	private static void preview(HttpExchange exchange) throws IOException {
		String name = path(exchange);
		Map<String, String> answer = FILES.containsKey(name)
				? Map.of("status", "success", "url",
						address + "/download.do?path=" + URLEncoder.encode(name, StandardCharsets.UTF_8))
				: Map.of("status", "error", "description", "附件服务器上没有文件：" + name);
		send(exchange, 200, JSON.toJSONString(answer).getBytes(StandardCharsets.UTF_8));
	}

	private static void download(HttpExchange exchange) throws IOException {
		byte[] content = FILES.get(path(exchange));
		send(exchange, content == null ? 404 : 200, content == null ? new byte[0] : content);
	}

	/** The request's parameter path, decoded. */
	private static String path(HttpExchange exchange) {
		String query = exchange.getRequestURI().getRawQuery();
		for (String parameter : query == null ? new String[0] : query.split("&")) {
			if (parameter.startsWith("path=")) {
				return URLDecoder.decode(parameter.substring(5), StandardCharsets.UTF_8);
			}
		}
		return "";
	}

	private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
