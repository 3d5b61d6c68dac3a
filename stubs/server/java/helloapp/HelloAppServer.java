// Stand-in for the app's helloapp server (NOT the real one): a small working replacement for tests.
// It binds 127.0.0.1 only and is reached as an HTTP proxy (requests come in proxy form, e.g.
// "POST http://203.0.113.10:8080/helloapp/login"); it never opens a connection anywhere itself.
package helloapp;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** In-memory stand-in for the helloapp server. State lives in this object; uploads in a temp folder. */
public class HelloAppServer {
	/** A comment/private message as stored. */
	public static class Message {
		public final String fromId, toId, fromNick, contentBody, sendTime;
		Message(String fromId, String toId, String fromNick, String contentBody, String sendTime) {
			this.fromId = fromId; this.toId = toId; this.fromNick = fromNick;
			this.contentBody = contentBody; this.sendTime = sendTime;
		}
	}

	/** A hall talk as stored. */
	public static class Talk {
		public final String assetId, nick, content;
		Talk(String assetId, String nick, String content) { this.assetId = assetId; this.nick = nick; this.content = content; }
	}

	private static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
	private static final int PAGE = 10;
	private static final String BASE = "/helloapp/";

	private final HttpServer http;
	private final Path storeDir;
	private final Map<String, Person> persons = new LinkedHashMap<>();
	private final List<Message> messages = new ArrayList<>();
	private final List<Talk> talks = new ArrayList<>();
	private final List<String[]> ipRanges = loadIpRanges();
	private int newestCode = 2, oldestSupported = 0;
	private String newestName = "1.1";

	private HelloAppServer(int port) throws IOException {
		storeDir = Files.createTempDirectory("helloapp-store");
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		http.createContext(BASE, this::handle);
		http.setExecutor(Executors.newFixedThreadPool(4, r -> { Thread t = new Thread(r, "helloapp-stub"); t.setDaemon(true); return t; }));
		http.start();
	}

	// ---------------------------------------------------------------- public API for tests

	/** Starts the stand-in on 127.0.0.1:port (0 = any free port). */
	public static HelloAppServer start(int port) {
		try { return new HelloAppServer(port); } catch (IOException e) { throw new IllegalStateException(e); }
	}

	public int port() { return http.getAddress().getPort(); }

	/** Stops the server and deletes the uploaded files. */
	public void stop() {
		http.stop(0);
		((java.util.concurrent.ExecutorService) http.getExecutor()).shutdownNow();
		try (var files = Files.list(storeDir)) {
			for (Path p : (Iterable<Path>) files::iterator) Files.deleteIfExists(p);
			Files.deleteIfExists(storeDir);
		} catch (IOException ignored) { }
	}

	/** The live record of a person, null if unknown. */
	public synchronized Person person(String assetId) { return persons.get(assetId); }

	/** A copy of the person's uploaded locations, oldest first (empty if unknown). */
	public synchronized List<Location> track(String assetId) {
		Person p = persons.get(assetId);
		return p == null ? new ArrayList<>() : new ArrayList<>(p.track);
	}

	public synchronized List<Message> messages() { return new ArrayList<>(messages); }

	public synchronized List<Talk> talks() { return new ArrayList<>(talks); }

	/** Sets what appversion compares against (defaults 2, "1.1", 0). */
	public synchronized void setVersions(int newestCode, String newestName, int oldestSupported) {
		this.newestCode = newestCode; this.newestName = newestName; this.oldestSupported = oldestSupported;
	}

	// ---------------------------------------------------------------- dispatch

	private void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			String op = path.substring(BASE.length());
			if (op.startsWith("store/")) { serveFile(ex, op.substring("store/".length())); return; }
			if (op.equals("download")) { serveFile(ex, queryParam(ex, "filename")); return; }
			if (op.equals("upload")) { upload(ex); return; }
			if (!KNOWN.contains(op)) { send(ex, 404, reply(404, "not found", null, null)); return; }
			if (!"POST".equalsIgnoreCase(ex.getRequestMethod())) { send(ex, 405, reply(405, "POST only", null, null)); return; }
			JsonObject req;
			try {
				JsonElement el = JsonParser.parseString(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
				if (!el.isJsonObject()) throw new IllegalArgumentException();
				req = el.getAsJsonObject();
			} catch (RuntimeException e) {
				send(ex, 400, reply(400, "malformed json", null, null));
				return;
			}
			Map<String, Object> out;
			try {
				synchronized (this) { out = api(op, req, host(ex)); }
			} catch (BadRequest e) {
				out = bad(e.getMessage());
			}
			int st = (Integer) out.get("status");
			send(ex, st == 400 ? 400 : 200, out);
		} catch (RuntimeException e) {
			send(ex, 500, reply(500, String.valueOf(e), null, null));
		} finally {
			ex.close();
		}
	}

	private static final java.util.Set<String> KNOWN = java.util.Set.of("login", "listanyone", "search", "friend",
			"addtofriend", "deletefriend", "praise", "adder3", "updatearchive", "hideState", "sendcomment",
			"listmessage", "listcomment", "sendtalk", "listtalk", "sendnvi", "getnvidata", "appversion",
			"ipsearch", "wxupdateinfo");

	/** The JSON operations; called with the monitor held. */
	private Map<String, Object> api(String op, JsonObject r, String host) {
		String id = str(r, "assetId");
		switch (op) {
			case "login": {
				Person me = get(id);
				if (me != null && str(r, "lineNumber") != null) me.lineNumber = str(r, "lineNumber");
				int pageNo = 1;
				try { pageNo = Math.max(1, Integer.parseInt(str(r, "pageNo").trim())); } catch (RuntimeException ignored) { }
				return personPage(nearest(me), pageNo, "1");
			}
			case "listanyone": return personPage(nearest(get(id)), 1, "1");
			case "search": {
				List<Person> hits = new ArrayList<>();
				for (Person p : persons.values())
					if (!p.hidden && has(p.name, r, "name") && has(p.nick, r, "nickName") && has(p.province, r, "province")
							&& has(p.city, r, "city") && has(p.county, r, "county") && has(p.lineNumber, r, "lineNumber"))
						hits.add(p);
				return personList(hits, "1");
			}
			case "friend": {
				Person me = require(id);
				List<Person> fs = new ArrayList<>();
				for (String f : me.friends) fs.add(get(f));
				return personList(fs, "0");
			}
			case "addtofriend": {
				Person me = require(id);
				Person f = get(str(r, "friend"));
				if (f == null) return bad("friend required");
				if (!f.assetId.equals(me.assetId)) me.friends.add(f.assetId);
				return ok();
			}
			case "deletefriend": require(id).friends.remove(str(r, "traget")); return ok();
			case "praise": require(id).praise++; return ok();
			case "adder3": {
				get(str(r, "fromId"));
				Person to = get(str(r, "toId"));
				if (to == null) return bad("toId required");
				to.feature = str(r, "feature");
				return ok();
			}
			case "updatearchive": {
				Person p = require(id);
				if (str(r, "name") != null) p.name = str(r, "name");
				if (str(r, "nickName") != null) p.nick = str(r, "nickName");
				if (str(r, "province") != null) p.province = str(r, "province");
				if (str(r, "city") != null) p.city = str(r, "city");
				if (str(r, "county") != null) p.county = str(r, "county");
				if (str(r, "wantFind") != null) p.wantFind = str(r, "wantFind");
				if (str(r, "commentCounts") != null) p.commentCounts = str(r, "commentCounts");
				if ("1".equals(str(r, "sex"))) p.hidden = true;
				else if ("0".equals(str(r, "sex"))) p.hidden = false;
				return ok();
			}
			case "hideState": return reply(200, require(id).hidden ? "1" : "0", "0", null);
			case "sendcomment": {
				Person from = get(str(r, "fromId")), to = get(str(r, "toId"));
				if (from == null || to == null) return bad("fromId and toId required");
				String time = str(r, "sendTime") != null ? str(r, "sendTime") : new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
				messages.add(new Message(from.assetId, to.assetId, from.nick, str(r, "contentBody"), time));
				return ok();
			}
			case "listmessage": {
				Person me = require(id);
				List<Message> l = new ArrayList<>();
				for (Message m : messages) if (me.assetId.equals(m.fromId) || me.assetId.equals(m.toId)) l.add(m);
				return reply(200, "ok", "0", data(l));
			}
			case "listcomment": {
				Person me = require(id);
				List<Message> l = new ArrayList<>();
				for (Message m : messages) if (me.assetId.equals(m.toId)) l.add(m);
				return reply(200, "ok", "0", data(l));
			}
			case "sendtalk": {
				Person me = require(id);
				String c = str(r, "content");
				if (c == null || c.isEmpty()) return bad("content required");
				talks.add(new Talk(me.assetId, me.nick, c));
				return ok();
			}
			case "listtalk": get(id); return reply(200, "ok", "0", data(new ArrayList<>(talks)));
			case "sendnvi": {
				Person me = require(id);
				String lat = str(r, "latitude"), lng = str(r, "longtitude");
				try { Double.parseDouble(lat); Double.parseDouble(lng); } catch (RuntimeException e) { return bad("latitude/longtitude must be numbers"); }
				Location l = new Location(me.assetId, lat.trim(), lng.trim(), new SimpleDateFormat("yy-MM-dd HH:mm:ss").format(new Date()));
				me.track.add(l);
				me.last = l;
				return ok();
			}
			case "getnvidata": {
				Person p = require(id);
				if (!p.password.equals(str(r, "password"))) return reply(8886, "password", "0", null);
				if (p.hidden || p.track.isEmpty()) return ok();
				return reply(200, "ok", "0", data(new ArrayList<>(p.track)));
			}
			case "appversion": {
				int code;
				try { code = Integer.parseInt(id.trim()); } catch (RuntimeException e) { return bad("assetId must be a version code"); }
				if (code < oldestSupported) return reply(8887, newestName, String.valueOf(newestCode), null);
				if (code < newestCode) return reply(8888, newestName, String.valueOf(newestCode), null);
				return reply(3333, "ok", String.valueOf(newestCode), null);
			}
			case "ipsearch": {
				get(id);
				long ip = ipv4(str(r, "nickName"));
				if (ip >= 0)
					for (String[] row : ipRanges)
						if (ipv4(row[0]) <= ip && ip <= ipv4(row[1]))
							return reply(200, "ok", "0", data(List.of(new Location(row[4], row[2], row[3], row[5]))));
				return ok();
			}
			case "wxupdateinfo": {
				List<String> l = new ArrayList<>();
				if ("get-ipurl".equals(id)) { l.add("http://" + host + "/helloapp/ipsearch"); l.add(host); }
				else if ("get-thumbUrl".equals(id)) {
					Person p = persons.get(str(r, "dbZhiduanValue"));
					if (p != null && p.imgeUrl != null) l.add(p.imgeUrl);
				}
				return reply(200, "ok", "0", data(l));
			}
			default: return reply(404, "not found", null, null);
		}
	}

	// ---------------------------------------------------------------- persons and lists

	/** The person with that id, made on first contact; null for a missing/blank id. */
	private Person get(String id) {
		if (id == null || id.trim().isEmpty()) return null;
		return persons.computeIfAbsent(id.trim(), Person::new);
	}

	private Person require(String id) {
		Person p = get(id);
		if (p == null) throw new BadRequest("assetId required");
		return p;
	}

	private static class BadRequest extends RuntimeException {
		private static final long serialVersionUID = 1L;
		BadRequest(String m) { super(m); }
	}

	/** Everyone but me that is not hidden, nearest to my last location first; persons without one last. */
	private List<Person> nearest(Person me) {
		List<Person> l = new ArrayList<>();
		for (Person p : persons.values()) if (p != me && !p.hidden) l.add(p);
		if (me != null && me.last != null) {
			double lat = Double.parseDouble(me.last.latitude), lng = Double.parseDouble(me.last.longtitude);
			double k = Math.cos(Math.toRadians(lat));
			l.sort(Comparator.comparingDouble(p -> {
				if (p.last == null) return Double.MAX_VALUE;
				double dy = Double.parseDouble(p.last.latitude) - lat, dx = (Double.parseDouble(p.last.longtitude) - lng) * k;
				return dx * dx + dy * dy;
			}));
		}
		return l;
	}

	private static Map<String, Object> personPage(List<Person> all, int pageNo, String version) {
		int from = Math.min(all.size(), (pageNo - 1) * PAGE);
		Map<String, Object> out = personList(all.subList(from, Math.min(all.size(), from + PAGE)), version);
		pageCount(out, all.size());
		return out;
	}

	private static Map<String, Object> personList(List<Person> ps, String version) {
		List<Map<String, Object>> beans = new ArrayList<>();
		for (Person p : ps) {
			Map<String, Object> b = new LinkedHashMap<>();
			b.put("assetId", p.assetId); b.put("nick", p.nick); b.put("videoUrl", p.videoUrl);
			b.put("imgeUrl", p.imgeUrl); b.put("feature", p.feature);
			beans.add(b);
		}
		Map<String, Object> out = reply(200, "ok", version, data(beans));
		pageCount(out, ps.size());
		return out;
	}

	@SuppressWarnings("unchecked")
	private static void pageCount(Map<String, Object> out, int n) {
		((Map<String, Object>) out.get("data")).put("page", Map.of("pagecount", Math.max(1, (n + PAGE - 1) / PAGE)));
	}

	private static boolean has(String value, JsonObject r, String key) {
		String want = str(r, key);
		return want == null || want.isEmpty() || (value != null && value.contains(want));
	}

	// ---------------------------------------------------------------- files

	private void upload(HttpExchange ex) throws IOException {
		String ct = ex.getRequestHeaders().getFirst("Content-Type");
		Matcher bm = ct == null ? null : Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(ct);
		if (!"POST".equalsIgnoreCase(ex.getRequestMethod()) || bm == null || !bm.find()) {
			send(ex, 400, reply(400, "multipart/form-data POST expected", null, null));
			return;
		}
		byte[] body = ex.getRequestBody().readAllBytes();
		byte[] delim = ("--" + bm.group(1)).getBytes(StandardCharsets.ISO_8859_1);
		int pos = indexOf(body, delim, 0);
		while (pos >= 0) {
			int headStart = pos + delim.length + 2; // skip CRLF (or "--" at the end)
			int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headStart);
			if (headEnd < 0) break;
			int next = indexOf(body, ("\r\n--" + bm.group(1)).getBytes(StandardCharsets.ISO_8859_1), headEnd + 4);
			if (next < 0) break;
			String head = new String(body, headStart, headEnd - headStart, StandardCharsets.UTF_8);
			Matcher nm = Pattern.compile("(?i)[; ]name=\"([^\"]*)\"").matcher(head);
			Matcher fm = Pattern.compile("(?i)filename=\"([^\"]*)\"").matcher(head);
			if (nm.find() && nm.group(1).equals("file") && fm.find()) {
				String name = fm.group(1).replaceAll(".*[\\\\/]", "");
				if (!safeName(name)) break;
				Files.write(storeDir.resolve(name), java.util.Arrays.copyOfRange(body, headEnd + 4, next));
				String url = "http://" + host(ex) + "/helloapp/store/" + name;
				synchronized (this) {
					if (name.endsWith(".mp4") && name.length() > 4) get(name.substring(0, name.length() - 4)).videoUrl = url;
					if (name.endsWith(".png") && name.length() > 4) get(name.substring(0, name.length() - 4)).imgeUrl = url;
				}
				send(ex, 200, reply(200, "ok", "0", null));
				return;
			}
			pos = next + 2;
		}
		send(ex, 400, reply(400, "no file part", null, null));
	}

	private void serveFile(HttpExchange ex, String name) throws IOException {
		byte[] bytes = null;
		if (safeName(name)) {
			Path p = storeDir.resolve(name);
			if (Files.isRegularFile(p)) bytes = Files.readAllBytes(p);
			else try (InputStream in = HelloAppServer.class.getResourceAsStream("/helloapp/store/" + name)) {
				if (in != null) bytes = in.readAllBytes();
			}
		}
		if (bytes == null) { send(ex, 404, reply(404, "not found", null, null)); return; }
		String lower = name.toLowerCase();
		String type = lower.endsWith(".jpg") || lower.endsWith(".jpeg") ? "image/jpeg" : lower.endsWith(".png") ? "image/png"
				: lower.endsWith(".mp3") ? "audio/mpeg" : lower.endsWith(".mp4") ? "video/mp4" : "application/octet-stream";
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(200, bytes.length);
		try (OutputStream os = ex.getResponseBody()) { os.write(bytes); }
	}

	private static boolean safeName(String n) {
		return n != null && !n.isEmpty() && !n.contains("/") && !n.contains("\\") && !n.contains("..");
	}

	private static int indexOf(byte[] hay, byte[] needle, int from) {
		outer:
		for (int i = Math.max(0, from); i <= hay.length - needle.length; i++) {
			for (int j = 0; j < needle.length; j++) if (hay[i + j] != needle[j]) continue outer;
			return i;
		}
		return -1;
	}

	// ---------------------------------------------------------------- ip table

	/** Rows of helloapp/ip_ranges.csv: first IP, last IP, lat, lng, radius, address ('#' lines and the header skipped). */
	private static List<String[]> loadIpRanges() {
		List<String[]> rows = new ArrayList<>();
		InputStream in = HelloAppServer.class.getResourceAsStream("/helloapp/ip_ranges.csv");
		if (in == null) return rows;
		try (BufferedReader br = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
			for (String line; (line = br.readLine()) != null; ) {
				String[] f = line.split(",", 6);
				if (line.startsWith("#") || f.length < 6 || ipv4(f[0].trim()) < 0) continue;
				for (int i = 0; i < 6; i++) f[i] = f[i].trim();
				rows.add(f);
			}
		} catch (IOException e) { throw new IllegalStateException(e); }
		return rows;
	}

	/** Dotted IPv4 to a number, -1 when malformed. */
	static long ipv4(String s) {
		if (s == null || !s.trim().matches("\\d{1,3}(\\.\\d{1,3}){3}")) return -1;
		long v = 0;
		for (String part : s.trim().split("\\.")) {
			int b = Integer.parseInt(part);
			if (b > 255) return -1;
			v = v * 256 + b;
		}
		return v;
	}

	// ---------------------------------------------------------------- http helpers

	private String host(HttpExchange ex) {
		String h = ex.getRequestHeaders().getFirst("Host");
		if (h == null || h.isEmpty()) h = ex.getRequestURI().getRawAuthority();
		return h == null || h.isEmpty() ? "127.0.0.1:" + port() : h;
	}

	private static String queryParam(HttpExchange ex, String key) {
		String q = ex.getRequestURI().getRawQuery();
		if (q != null)
			for (String kv : q.split("&")) {
				int eq = kv.indexOf('=');
				if (eq > 0 && kv.substring(0, eq).equals(key)) return URLDecoder.decode(kv.substring(eq + 1), StandardCharsets.UTF_8);
			}
		return null;
	}

	private static String str(JsonObject o, String key) {
		JsonElement e = o.get(key);
		return e == null || e.isJsonNull() ? null : e.isJsonPrimitive() ? e.getAsString() : e.toString();
	}

	private static Map<String, Object> reply(int status, String message, String version, Object data) {
		Map<String, Object> m = new LinkedHashMap<>();
		m.put("status", status); m.put("message", message); m.put("version", version); m.put("data", data);
		return m;
	}

	private static Map<String, Object> data(List<?> list) {
		Map<String, Object> d = new LinkedHashMap<>();
		d.put("list", list);
		return d;
	}

	private static Map<String, Object> ok() { return reply(200, "ok", "0", null); }

	private static Map<String, Object> bad(String why) { return reply(400, why, null, null); }

	private static void send(HttpExchange ex, int code, Map<String, Object> body) throws IOException {
		byte[] b = GSON.toJson(body).getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		ex.sendResponseHeaders(code, b.length);
		try (OutputStream os = ex.getResponseBody()) { os.write(b); }
	}
}
