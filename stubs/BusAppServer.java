/*
 * Stand-in for the USIBus app server (the app maker's, which cannot be had here): plain JDK, no
 * dependencies. It serves what Manager asks for:
 *   GET /appstatus                    {"databaseversion": VERSION}
 *   GET /database/usibus.sqlite.zip   the SQLite file given, zipped as "usibus.sqlite"
 * Start: java stubs/BusAppServer.java PORT SQLITE_FILE VERSION
 * and run the app with -Dusibus.server=http://localhost:PORT/
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class BusAppServer {

	public static HttpServer start(int port, File database, int version) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/appstatus", exchange -> send(exchange, "application/json",
				("{\"databaseversion\": " + version + "}").getBytes(StandardCharsets.UTF_8)));
		server.createContext("/database/usibus.sqlite.zip", exchange -> {
			ByteArrayOutputStream zipped = new ByteArrayOutputStream();
			try (ZipOutputStream zip = new ZipOutputStream(zipped)) {
				zip.putNextEntry(new ZipEntry("usibus.sqlite"));
				Files.copy(database.toPath(), zip);
			}
			send(exchange, "application/zip", zipped.toByteArray());
		});
		server.start();
		return server;
	}

	private static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	public static void main(String[] args) throws IOException {
		start(Integer.parseInt(args[0]), new File(args[1]), Integer.parseInt(args[2]));
		System.out.println("Bus app stand-in on http://localhost:" + args[0] + "/");
	}
}
