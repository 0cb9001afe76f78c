// Stand-in for the map maker's online services (API key checker, tile server, tag cluster service,
// camera and event feeds, address service, icon images), which cannot be had here. One HTTP server
// on 127.0.0.1 answers them from stubs/services-data.json; start() points the JVM's HTTP proxy at
// it, so the hosts that the SDK names reach it without any address in the SDK changing.
package stubs;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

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

	private static final DateTimeFormatter HTTP_DATE = DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.ENGLISH).withZone(ZoneOffset.UTC);

	private static ServerSocket server;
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
			server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
			Thread accept = new Thread(OnlineServices::serve, "online-services");
			accept.setDaemon(true);
			accept.start();
		}
		int port = server.getLocalPort();
		// Only the plain-HTTP proxy properties are set, so HTTPS URLs, which Java routes by
		// https.proxyHost, never reach this server.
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

	private static void serve() {
		while (true) {
			try {
				final Socket socket = server.accept();
				Thread t = new Thread(() -> handle(socket), "online-services-request");
				t.setDaemon(true);
				t.start();
			} catch (IOException e) {
				return;
			}
		}
	}

	/** One request: its line and headers are read, and one answer is sent before the socket closes. */
	private static void handle(Socket socket) {
		try (Socket s = socket) {
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
			String target = in.readLine().split(" ")[1];
			java.util.Map<String, String> headers = new LinkedHashMap<String, String>();
			// Each connection serves one request: any body is never read and the socket closes
			// after the answer, where HTTP/1.1 keeps connections open by default.
			for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine())
				headers.put(line.substring(0, line.indexOf(':')).trim().toLowerCase(), line.substring(line.indexOf(':') + 1).trim());
			if (target.startsWith("/"))
				target = "http://" + headers.get("host") + target;
			requests.add(target);
			answer(s.getOutputStream(), URI.create(target.replace("[", "%5B").replace("]", "%5D")), headers);
		} catch (Exception e) {
			// the client went away
		}
	}

	private static void answer(OutputStream out, URI uri, java.util.Map<String, String> headers) throws IOException {
		String path = uri.getRawPath();
		String query = uri.getRawQuery();
		try {
			if (path.endsWith("/map/services/checkkey")) {
				// A licence check: this stand-in never accepts a key.
				send(out, 200, "application/json", new JSONObject().put("error", "The key is not accepted here.").toString().getBytes(StandardCharsets.UTF_8), "");
			} else if (path.contains("/ClusterService/json/cluster/")) {
				send(out, 200, "application/json", cluster(path, query).getBytes(StandardCharsets.UTF_8), "");
			} else if (path.equals("/feed/") && "command=json".equals(query)) {
				send(out, 200, "application/json", data.getJSONArray("cameras").toString().getBytes(StandardCharsets.UTF_8), "");
			} else if (path.equals("/feed/json")) {
				send(out, 200, "application/json", data.getJSONArray("events").toString().getBytes(StandardCharsets.UTF_8), "");
			} else if (path.endsWith("/map/services/address")) {
				send(out, 200, "application/json", nearestPlace(query).toString().getBytes(StandardCharsets.UTF_8), "");
			} else if (path.contains("/icons_")) {
				send(out, 200, "image/png", png(32, 48, new Color(path.hashCode() | 0xff000000, true)), "");
			} else {
				// Every path not matched above gets a tile, so this server never answers 404.
				tile(out, path, headers.get("if-modified-since"));
			}
		} catch (Exception e) {
			send(out, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8), "");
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
	private static void tile(OutputStream out, String path, String since) throws IOException {
		ZonedDateTime date = httpDate(since);
		if (date != null && !tileLastModified.isAfter(date)) {
			// This 304 carries no Cache-Control or Expires, though HTTP requires a 304 to repeat
			// those that a 200 would have sent.
			send(out, 304, null, new byte[0], "");
			return;
		}
		String headers = "Last-Modified: " + DateTimeFormatter.RFC_1123_DATE_TIME.format(tileLastModified) + "\r\n";
		if (tileCacheControl != null)
			headers += "Cache-Control: " + tileCacheControl + "\r\n";
		if (tileExpires != null)
			headers += "Expires: " + tileExpires + "\r\n";
		String layer = path.length() > 1 ? path.substring(1).split("/")[0] : "";
		send(out, 200, "image/png", png(256, 256, new Color(layer.hashCode() | 0xff000000, true)), headers);
	}

	/** An HTTP date (IMF-fixdate), or null for anything else, which a server ignores. */
	private static ZonedDateTime httpDate(String since) {
		try {
			// Only IMF-fixdate parses here, while HTTP/1.1 recipients must also accept the RFC 850
			// and asctime forms; any other form counts as no date and so gets a full 200.
			return ZonedDateTime.parse(since, HTTP_DATE);
		} catch (Exception e) {
			return null;
		}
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

	private static void send(OutputStream out, int status, String type, byte[] body, String headers) throws IOException {
		String head = "HTTP/1.1 " + status + (status == 200 ? " OK" : status == 304 ? " Not Modified" : " Error") + "\r\n"
				+ (type == null ? "" : "Content-Type: " + type + "\r\n") + headers
				+ "Content-Length: " + body.length + "\r\nConnection: close\r\n\r\n";
		out.write(head.getBytes(StandardCharsets.ISO_8859_1));
		out.write(body);
		out.flush();
	}
}
