/*
 * Stand-in for the PrilaTix store-map service (an ad service that cannot be had here): plain JDK,
 * no dependencies. Started with the AES key and IV (Base64) that the host passes to
 * PrilaTix.initialize, it decrypts the "key" parameter and answers from the stores of a data file
 * (stubs/stores.tsv; an empty cell leaves that field out):
 *   GET /api/public/GetStoresNearbyApp?appId=&key=   JSON array of the stores near the sent position
 *   GET /webview/GetStoreSwiperApp?appId=&key=       HTML page with a link per near store
 *   GET /images/ID.png                               the store's image, a small solid PNG
 *   GET /stores/ID                                   the store's details page, naming it
 * Start: java stubs/StoreMapServer.java PORT AES_KEY AES_IV [STORES_FILE]
 * and run the host with -Dprilatix.server=http://localhost:PORT/
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

public class StoreMapServer {
	/** How far, in degrees of latitude and longitude, a store may be from the sent position. */
	private static final double NEAR = 0.1;

	private final HttpServer server;
	private final String base;
	private final byte[] aesKey;
	private final byte[] aesIv;
	private final List<Map<String, String>> stores = new ArrayList<>();

	private StoreMapServer(int port, String aesKey, String aesIv, File storesFile) throws IOException {
		this.aesKey = Base64.getDecoder().decode(aesKey);
		this.aesIv = Base64.getDecoder().decode(aesIv);
		base = "http://localhost:" + port;
		List<String> lines = Files.readAllLines(storesFile.toPath(), StandardCharsets.UTF_8);
		String[] columns = lines.get(0).split("\t");
		for (String line : lines.subList(1, lines.size())) {
			String[] cells = line.split("\t", -1);
			Map<String, String> store = new HashMap<>();
			for (int i = 0; i < columns.length; i++) {
				if (!cells[i].isEmpty()) {
					store.put(columns[i], cells[i]);
				}
			}
			stores.add(store);
		}
		server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/api/public/GetStoresNearbyApp", exchange -> {
			StringBuilder json = new StringBuilder("[");
			for (Map<String, String> store : near(exchange)) {
				json.append(json.length() > 1 ? "," : "").append(toJson(store));
			}
			send(exchange, "application/json", json.append("]").toString().getBytes(StandardCharsets.UTF_8));
		});
		server.createContext("/webview/GetStoreSwiperApp", exchange -> {
			StringBuilder html = new StringBuilder("<html><body>\n");
			for (Map<String, String> store : near(exchange)) {
				if (store.containsKey("detailsURL")) {
					html.append("<a href=\"").append(base).append(store.get("detailsURL")).append("\">")
							.append(store.get("name")).append("</a>\n");
				}
			}
			send(exchange, "text/html; charset=utf-8", html.append("</body></html>\n").toString().getBytes(StandardCharsets.UTF_8));
		});
		server.createContext("/images/", exchange -> {
			Map<String, String> store = store(exchange, "/images/", ".png");
			BufferedImage image = new BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB);
			Color colour = Color.getHSBColor(Integer.parseInt(store.get("storeId")) * 0.17f, 0.8f, 0.9f);
			for (int x = 0; x < 32; x++) {
				for (int y = 0; y < 32; y++) {
					image.setRGB(x, y, colour.getRGB());
				}
			}
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			ImageIO.write(image, "png", png);
			send(exchange, "image/png", png.toByteArray());
		});
		server.createContext("/stores/", exchange -> {
			Map<String, String> store = store(exchange, "/stores/", "");
			send(exchange, "text/html; charset=utf-8", ("<html><body><h1>" + store.get("name")
					+ "</h1></body></html>\n").getBytes(StandardCharsets.UTF_8));
		});
	}

	public static StoreMapServer start(int port, String aesKey, String aesIv, File storesFile) throws IOException {
		StoreMapServer stub = new StoreMapServer(port, aesKey, aesIv, storesFile);
		stub.server.start();
		return stub;
	}

	public void stop() {
		server.stop(0);
	}

	/**
	 * The parameters of a request URL's query: appId as sent, the rest decrypted from "key".
	 */
	public Map<String, String> parameters(String query) {
		Map<String, String> sent = split(query, true);
		try {
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(aesKey, "AES"), new IvParameterSpec(aesIv));
			byte[] plain = cipher.doFinal(Base64.getDecoder().decode(sent.get("key")));
			Map<String, String> parameters = split(new String(plain, StandardCharsets.UTF_8), false);
			parameters.put("appId", sent.get("appId"));
			return parameters;
		} catch (Exception e) {
			throw new IllegalArgumentException("Cannot decrypt the key parameter", e);
		}
	}

	private static Map<String, String> split(String query, boolean urlEncoded) {
		Map<String, String> values = new HashMap<>();
		for (String pair : query.split("&")) {
			int equals = pair.indexOf('=');
			if (equals > 0) {
				String value = pair.substring(equals + 1);
				values.put(pair.substring(0, equals), urlEncoded ? URLDecoder.decode(value, StandardCharsets.UTF_8) : value);
			}
		}
		return values;
	}

	private List<Map<String, String>> near(HttpExchange exchange) {
		Map<String, String> parameters = parameters(exchange.getRequestURI().getRawQuery());
		double latitude = Double.parseDouble(parameters.get("latitude"));
		double longitude = Double.parseDouble(parameters.get("longitude"));
		List<Map<String, String>> near = new ArrayList<>();
		for (Map<String, String> store : stores) {
			if (store.containsKey("latitude") && store.containsKey("longitude")
					&& Math.abs(Double.parseDouble(store.get("latitude")) - latitude) < NEAR
					&& Math.abs(Double.parseDouble(store.get("longitude")) - longitude) < NEAR) {
				near.add(store);
			}
		}
		return near;
	}

	private Map<String, String> store(HttpExchange exchange, String prefix, String suffix) {
		String path = exchange.getRequestURI().getPath();
		String id = path.substring(prefix.length(), path.length() - suffix.length());
		for (Map<String, String> store : stores) {
			if (id.equals(store.get("storeId"))) {
				return store;
			}
		}
		throw new IllegalArgumentException("No store " + id);
	}

	private String toJson(Map<String, String> store) {
		StringBuilder json = new StringBuilder("{\"storeId\":").append(store.get("storeId"));
		json.append(",\"name\":\"").append(store.get("name").replace("\\", "\\\\").replace("\"", "\\\"")).append('"');
		for (String url : new String[] {"detailsURL", "storeImage"}) {
			if (store.containsKey(url)) {
				json.append(",\"").append(url).append("\":\"").append(base).append(store.get(url)).append('"');
			}
		}
		for (String size : new String[] {"storeImageWidth", "storeImageHeight"}) {
			if (store.containsKey(size)) {
				json.append(",\"").append(size).append("\":").append(store.get(size));
			}
		}
		return json.append(",\"address\":{\"latitude\":").append(store.get("latitude"))
				.append(",\"longitude\":").append(store.get("longitude")).append("}}").toString();
	}

	private static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	public static void main(String[] args) throws IOException {
		start(Integer.parseInt(args[0]), args[1], args[2], new File(args.length > 3 ? args[3] : "stubs/stores.tsv"));
		System.out.println("Store-map stand-in on http://localhost:" + args[0] + "/");
	}
}
