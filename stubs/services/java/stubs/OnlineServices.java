// Stand-in for the map maker's online services (API key checker, tile server, tag cluster service,
// camera and event feeds, address service, icon images), which cannot be had here. One HTTP server
// on 127.0.0.1 answers them from stubs/services-data.json; start() points the JVM's HTTP proxy at
// it, so the hosts that the SDK names reach it without any address in the SDK changing.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The online services' stand-in: one HTTP server that answers each service by its path.
 */
public final class OnlineServices {
	/** Every request's URI (absolute, as the proxy gets it), in order. */
	public static final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
	/** Cache-Control of tiles; null sends none. */
	public static volatile String tileCacheControl = "max-age=600";
	/** Expires of tiles, an HTTP date; null sends none. */
	public static volatile String tileExpires;
	/** Last-Modified of every tile, whole seconds. */
	public static volatile ZonedDateTime tileLastModified = ZonedDateTime.now(ZoneOffset.UTC).withNano(0).minusHours(1);

	private static HttpServer server;
	private static JSONObject data;

	private OnlineServices() {
	}

	/**
	 * Starts the server once, points http.proxyHost and http.proxyPort at it and returns its port.
	 */
	public static synchronized int start() throws IOException {
		if (server == null) {
			try (InputStream in = OnlineServices.class.getResourceAsStream("services-data.json")) {
				data = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
			} catch (Exception e) {
				throw new IOException("Can not read services-data.json", e);
			}
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			server.createContext("/", OnlineServices::handle);
			server.setExecutor(Executors.newFixedThreadPool(4, r -> {
				Thread t = new Thread(r, "online-services");
				t.setDaemon(true);
				return t;
			}));
			server.start();
		}
		int port = server.getAddress().getPort();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(port));
		return port;
	}

	/** The requests whose URI contains part. */
	public static List<String> requestsTo(String part) {
		List<String> found = new ArrayList<String>();
		synchronized (requests) {
			for (String r : requests)
				if (r.contains(part))
					found.add(r);
		}
		return found;
	}

	private static void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getRawPath();
		String query = exchange.getRequestURI().getRawQuery();
		requests.add(exchange.getRequestURI().toString());
		try {
			if (path.endsWith("/map/services/checkkey")) {
				// A licence check: this stand-in never accepts a key.
				send(exchange, 200, "application/json", new JSONObject().put("error", "The key is not accepted here.").toString().getBytes(StandardCharsets.UTF_8));
			} else if (path.contains("/ClusterService/json/cluster/")) {
				send(exchange, 200, "application/json", cluster(path, query).getBytes(StandardCharsets.UTF_8));
			} else if (path.equals("/feed/") && "command=json".equals(query)) {
				send(exchange, 200, "application/json", data.getJSONArray("cameras").toString().getBytes(StandardCharsets.UTF_8));
			} else if (path.equals("/feed/json")) {
				send(exchange, 200, "application/json", data.getJSONArray("events").toString().getBytes(StandardCharsets.UTF_8));
			} else if (path.endsWith("/map/services/address")) {
				send(exchange, 200, "application/json", nearestPlace(query).toString().getBytes(StandardCharsets.UTF_8));
			} else if (path.contains("/icons_")) {
				send(exchange, 200, "image/png", png(32, 48, new Color(path.hashCode() | 0xff000000, true)));
			} else {
				tile(exchange, path);
			}
		} catch (Exception e) {
			send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
	}

	/**
	 * The points carrying an asked tag inside tile number row * 2^zoom + column at that zoom.
	 */
	private static String cluster(String path, String query) throws Exception {
		String[] parts = path.split("/");
		int zoom = Integer.parseInt(parts[parts.length - 3]);
		long tile = Long.parseLong(parts[parts.length - 2]);
		List<String> tags = new ArrayList<String>();
		for (String pair : query.split("&")) {
			String key = URLDecoder.decode(pair.substring(0, pair.indexOf('=')), "UTF-8");
			if (key.startsWith("tag["))
				tags.add(URLDecoder.decode(pair.substring(pair.indexOf('=') + 1), "UTF-8"));
		}
		JSONArray found = new JSONArray();
		JSONArray points = data.getJSONArray("points");
		long n = 1L << zoom;
		for (int i = 0; i < points.length(); i++) {
			JSONObject p = points.getJSONObject(i);
			double x = (p.getDouble("lon") + 180) / 360;
			double y = 0.5 - Math.log(Math.tan(Math.PI / 4 + Math.toRadians(p.getDouble("lat")) / 2)) / (2 * Math.PI);
			long number = (long) (y * n) * n + (long) (x * n);
			if (number == tile && tags.contains(p.getString("tag")))
				found.put(new JSONObject().put("lon", p.getDouble("lon")).put("lat", p.getDouble("lat")).put("icon", p.getString("icon")));
		}
		return new JSONObject().put("data", found).toString();
	}

	private static JSONObject nearestPlace(String query) throws Exception {
		double lon = 0, lat = 0;
		for (String pair : query.split("&")) {
			if (pair.startsWith("lon="))
				lon = Double.parseDouble(pair.substring(4));
			else if (pair.startsWith("lat="))
				lat = Double.parseDouble(pair.substring(4));
		}
		JSONArray places = data.getJSONArray("places");
		JSONObject best = null;
		double bestDistance = Double.MAX_VALUE;
		for (int i = 0; i < places.length(); i++) {
			JSONObject p = places.getJSONObject(i);
			double d = Math.hypot(p.getDouble("lon") - lon, p.getDouble("lat") - lat);
			if (d < bestDistance) {
				bestDistance = d;
				best = p;
			}
		}
		return best;
	}

	/**
	 * A 256x256 tile of one colour per layer path, with cache headers and 304 when not modified.
	 */
	private static void tile(HttpExchange exchange, String path) throws IOException {
		String since = exchange.getRequestHeaders().getFirst("If-Modified-Since");
		if (since != null) {
			ZonedDateTime sinceDate = ZonedDateTime.parse(since, DateTimeFormatter.RFC_1123_DATE_TIME);
			if (!tileLastModified.isAfter(sinceDate)) {
				exchange.sendResponseHeaders(304, -1);
				exchange.close();
				return;
			}
		}
		if (tileCacheControl != null)
			exchange.getResponseHeaders().set("Cache-Control", tileCacheControl);
		if (tileExpires != null)
			exchange.getResponseHeaders().set("Expires", tileExpires);
		exchange.getResponseHeaders().set("Last-Modified", DateTimeFormatter.RFC_1123_DATE_TIME.format(tileLastModified));
		String layer = path.length() > 1 ? path.substring(1).split("/")[0] : "";
		send(exchange, 200, "image/png", png(256, 256, new Color(layer.hashCode() | 0xff000000, true)));
	}

	/**
	 * A PNG of width x height holding one filled circle on white.
	 */
	private static byte[] png(int width, int height, Color color) throws IOException {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, width, height);
		g.setColor(color);
		g.fillOval(width / 8, height / 8, width * 3 / 4, height * 3 / 4);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
