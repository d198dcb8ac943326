package com.solledor.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

import org.json.JSONObject;

/**
 * The stand-in server of the web services the app talks to (tests and the start use it): one HTTP
 * server on 127.0.0.1 on a free port. The app sends a request for http(s)://HOST/PATH to
 * SERVER/HOST/PATH (system property solledor.server), so the first path segment is the real host
 * and picks the stand-in registered for it. /images/NAME.png answers a small solid picture: the
 * image URLs the stand-ins hand out point there.
 */
public final class StubServer {
	private static HttpServer server;
	private static String base;
	private static final Map<String,Service> by_host = new HashMap<String,Service>();
	/** Every request that reached the server since the last start(). */
	public static final List<Request> requests = Collections.synchronizedList(new ArrayList<Request>());

	/** Every stand-in; created fresh, and so seeded again, by each start(). */
	private static Service[] services() {
		return new Service[] {
			new TwitterStub(),
			new FacebookStub(),
			new BuzzStub(),
			new FoursquareStub(),
			new TwitpicStub(),
			new YfrogStub(),
			new FlickrStub(),
			new BitlyStub(),
			new SolleDorStub(),
			new TrackingStub(),
		};
	}

	/**
	 * Starts the server (once), gives every stand-in fresh state from stubs/server/seed.json,
	 * points the app at it (solledor.server) and returns its URL.
	 */
	public static synchronized String start() {
		try {
			if (server == null) {
				server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
				server.createContext("/", StubServer::exchange);
				server.setExecutor(Executors.newFixedThreadPool(4, r -> {
					Thread t = new Thread(r, "stub-server");
					t.setDaemon(true);
					return t;
				}));
				server.start();
				base = "http://127.0.0.1:" + server.getAddress().getPort();
			}
			File f = new File(System.getProperty("basedir", "."), "stubs/server/seed.json");
			JSONObject seed = new JSONObject(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
			by_host.clear();
			requests.clear();
			for (Service s : services()) {
				JSONObject section = seed.optJSONObject(s.section);
				s.seed(section == null ? new JSONObject() : section);
				for (String host : s.hosts) by_host.put(host, s);
			}
			System.setProperty("solledor.server", base);
			return base;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public static String url() {
		return base;
	}

	/** The running stand-in of that class, to look at what reached it. */
	public static synchronized <T extends Service> T get(Class<T> c) {
		for (Service s : by_host.values())
			if (c.isInstance(s)) return c.cast(s);
		return null;
	}

	/** The URL of a small picture on this server, its colour taken from the name. */
	public static String image(String name) {
		return base + "/images/" + name + ".png";
	}

	private static void exchange(HttpExchange ex) {
		Response res;
		try {
			String raw = ex.getRequestURI().getRawPath();
			int i = raw.indexOf('/', 1);
			String host = decode(i < 0 ? raw.substring(1) : raw.substring(1, i));
			String path = i < 0 ? "/" : decode(raw.substring(i));
			Map<String,String> params = new LinkedHashMap<String,String>();
			parse(ex.getRequestURI().getRawQuery(), params);
			Map<String,String> headers = new HashMap<String,String>();
			for (Map.Entry<String,List<String>> h : ex.getRequestHeaders().entrySet())
				headers.put(h.getKey().toLowerCase(), h.getValue().get(0));
			byte[] body = read(ex.getRequestBody());
			String type = headers.get("content-type");
			if (type != null && type.startsWith("application/x-www-form-urlencoded"))
				parse(new String(body, StandardCharsets.UTF_8), params);
			Request req = new Request(ex.getRequestMethod(), host, path, params, headers, body);
			requests.add(req);
			res = answer(req);
		} catch (Exception e) {
			res = Response.error(500, String.valueOf(e));
		}
		try {
			ex.getResponseHeaders().set("Content-Type", res.type);
			ex.sendResponseHeaders(res.status, res.body.length == 0 ? -1 : res.body.length);
			OutputStream out = ex.getResponseBody();
			out.write(res.body);
			out.close();
		} catch (Exception e) {
			// the client went away
		}
		ex.close();
	}

	private static Response answer(Request req) throws Exception {
		if (req.host.equals("images")) {
			// Every picture here is a plain 48 by 48 PNG of one colour, whatever size or picture
			// the real service's path asks for.
			BufferedImage img = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
			int rgb = Color.HSBtoRGB((req.path.hashCode() & 0xff) / 255f, 0.5f, 0.8f);
			for (int y = 0; y < 48; y++)
				for (int x = 0; x < 48; x++) img.setRGB(x, y, rgb);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(img, "png", out);
			return new Response(200, "image/png", out.toByteArray());
		}
		Service s;
		synchronized (StubServer.class) {
			s = by_host.get(req.host);
		}
		if (s == null) return Response.error(404, "no stand-in for " + req.host);
		synchronized (s) {
			return s.handle(req);
		}
	}

	private static void parse(String query, Map<String,String> into) {
		if (query == null || query.length() == 0) return;
		for (String pair : query.split("&")) {
			int i = pair.indexOf('=');
			if (i < 0) into.put(decode(pair), "");
			else into.put(decode(pair.substring(0, i)), decode(pair.substring(i + 1)));
		}
	}

	static String decode(String s) {
		return URLDecoder.decode(s, StandardCharsets.UTF_8);
	}

	private static byte[] read(InputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
		return out.toByteArray();
	}
}
