/*
 * A stand-in for the app's backend (CommonUtilities.LOGIN_API_URL, PAYMENT_URL, GET_IMAGE_API and APK_DOWNLOAD_URL),
 * for the tests and the start. An HTTP server on 127.0.0.1 (a free port) that serves every request the app makes, with
 * the app's paths, fields, status codes and reply shapes, working on its own state in memory, seeded at each start from
 * data.json in the directory named by the system property backend.dir (default "stubs/backend"), which also holds the
 * product image (product.png) and the update APK (app.apk).
 *
 * Data users (user_id / subscriber_id): alice / secret1 (1001 / 2001, active, numbers in HK and China, no member
 * profile yet), bob / secret2 (1002 / 2002, active, member profile filled, one number in Singapore, no free slot),
 * carol / secret3 (1003 / 2003, suspended). Billing is not rebuilt: card payments are answered unpaid unless test code
 * sets cardPaymentsPaid. A reset password is "mailed" by printing it on standard output.
 *
 * Run it alone (org.json comes from the android-all jar):
 *   javac -d /tmp/be -cp <android-all.jar> stubs/backend/*.java
 *   java -cp /tmp/be:<android-all.jar> backend.BackendServer
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BackendServer {

	static final int LOGIN_LIMIT = 5;	// failed logins before 423
	static final int RESET_LIMIT = 3;	// password resets before 401
	static final String COOKIE = "sessionid";
	static final String NOT_FOUND = "User not found.", WRONG = "Incorrect username or password!",
			LOCKED = "Login failed too many attempts, please try it tomorrow.",
			SUSPENDED = "This User is suspend. Please contact Administrator to active this account again.";

	/** Billing: false answers every card payment unpaid; only test code sets it true. */
	public volatile boolean cardPaymentsPaid = false;
	/** The last pay request's method and URI. */
	public volatile String payRequest;
	/** The version the version check offers; 1 is the app's own versionCode (up to date). */
	public volatile int appVersion;
	/** Test hook: the next request whose path contains this text gets an HTML page (status 200) in place of its JSON. */
	public volatile String htmlOnce;

	private final HttpServer server;
	private final ExecutorService pool;
	private final Path dir;
	private final JSONObject data;
	private final Map<String, JSONObject> sessions = new HashMap<String, JSONObject>();
	private final Map<String, JSONObject> orders = new HashMap<String, JSONObject>();
	private final SecureRandom random = new SecureRandom();
	private int serial = 100000;
	private String[] g;	// groups of the last path match

	private BackendServer(Path dir, int port) throws IOException {
		this.dir = dir;
		try {
			data = new JSONObject(new String(Files.readAllBytes(dir.resolve("data.json")), StandardCharsets.UTF_8));
			appVersion = data.getInt("app_version");
		} catch (JSONException e) {
			throw new IOException("bad data.json: " + e.getMessage(), e);
		}
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		pool = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "backend");
			t.setDaemon(true);
			return t;
		});
		server.setExecutor(pool);
		server.createContext("/", this::handle);
	}

	public static BackendServer start() throws IOException {
		return start(0);
	}

	/** Starts with fresh state on the given port (0: a free one). */
	public static BackendServer start(int port) throws IOException {
		BackendServer b = new BackendServer(Paths.get(System.getProperty("backend.dir", "stubs/backend")), port);
		b.server.start();
		return b;
	}

	public String baseUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
		pool.shutdownNow();
	}

	public static void main(String[] args) throws Exception {
		BackendServer b = start();
		System.out.println(b.baseUrl());
		Thread.currentThread().join();
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			synchronized (this) {
				route(ex);
			}
		} catch (JSONException | IllegalArgumentException e) {
			send(ex, 400, "application/json", "{\"error\":" + JSONObject.quote(String.valueOf(e.getMessage())) + "}");
		} catch (Exception e) {
			e.printStackTrace();
			send(ex, 500, "text/plain", "server error");
		} finally {
			ex.close();
		}
	}

	private void route(HttpExchange ex) throws Exception {
		boolean post = ex.getRequestMethod().equals("POST");
		String path = ex.getRequestURI().getRawPath(), query = ex.getRequestURI().getRawQuery();
		if (path.length() > 1 && path.endsWith("/")) path = path.substring(0, path.length() - 1);
		String lang = param(query, "lang");
		if (htmlOnce != null && path.contains(htmlOnce)) {
			htmlOnce = null;
			send(ex, 200, "text/html", "<html><body>Service unavailable</body></html>");
			return;
		}

		// Requests sent without the session cookie
		if (!post && at(path, "/api/support/android")) {
			json(ex, 200, new JSONObject().put("version", appVersion).put("url", data.getString("apk_url")));
			return;
		}
		if (post && at(path, "/api/login")) {
			login(ex, form(ex));
			return;
		}
		if (post && at(path, "/api/reset_password")) {
			resetPassword(ex, form(ex).get("username"));
			return;
		}
		if (!path.startsWith("/api/") && !path.startsWith("/webService/")) {
			file(ex, path);
			return;
		}

		JSONObject user = sessions.get(cookie(ex));
		if (user == null) {
			json(ex, 401, new JSONObject().put("error", "no session"));
			return;
		}
		String sid = user.getString("subscriber_id"), uid = user.getString("user_id");

		if (post && at(path, "/api/change_password")) {
			JSONObject b = new JSONObject(body(ex, StandardCharsets.ISO_8859_1));
			String np = b.optString("new_password");
			int code = !user.getString("password").equals(b.optString("old_password")) ? 406 : np.length() < 6 ? 400 : 202;
			if (code == 202) user.put("password", np);
			json(ex, code, new JSONObject().put("status", String.valueOf(code)));
		} else if (at(path, "/api/lanbemex/MAQ/ssd/user/([^/]+)/subscriber_data/(query|create|update)")) {
			if (!g[1].equals(uid)) json(ex, 404, new JSONObject().put("error", "no such user"));
			else if (g[2].equals("query") && !post) maqQuery(ex, user.optJSONObject("profile"));
			else if (!g[2].equals("query") && post) maqSave(ex, user, g[2].equals("create"), form(ex).get("user_data"));
			else json(ex, 405, new JSONObject().put("error", "method"));
		} else if (post && at(path, "/api/user/([^/]+)/resend_active/([^/]+)")) {
			boolean known = g[1].equals(uid) && g[2].equals(sid);
			if (known) System.out.println("backend: activation mail sent to " + user.optString("email"));
			json(ex, known ? 200 : 404, new JSONObject().put("status", known ? "sent" : "no such user"));
		} else if (at(path, "/webService/lanbemex/ssd/payment/pay")) {
			payRequest = ex.getRequestMethod() + " " + ex.getRequestURI();
			// The card forms POST the field a (card data), UnionPay's request GETs it in the query, whose raw form keeps its "+"
			String a = post ? "a=" + form(ex).get("a") : query;
			if (a == null || !a.startsWith("a=f")) throw new IllegalArgumentException("no a=f parameter");
			pay(ex, user, new JSONObject(new String(Base64.getDecoder().decode(a.substring(3)), StandardCharsets.UTF_8)));
		} else if (post) {
			json(ex, 404, new JSONObject().put("error", "no such request"));
		} else if (at(path, "/api/lanbemex/queryCustomerInfo/ssd/subscriber/([^/]*)/(IMSI|CCA)")
				|| at(path, "/api/ssd/subscriber/([^/]*)/(nation|check_slot|previous_download_status)")
				|| at(path, "/api/ssd/subscriber/([^/]*)/nation/([^/]+)/(product)")) {
			if (!g[1].equals(sid)) json(ex, 404, new JSONObject().put("error", "no such subscriber"));
			else subscriberList(ex, user, g[g.length - 1], g[2], lang);
		} else if (at(path, "/api/ssd/product/([^/]+)/(topup|package)")) {
			JSONObject p = product(g[1]);
			if (p == null) json(ex, 404, new JSONObject().put("error", "no such product"));
			else if (g[2].equals("topup")) json(ex, 200, objects(p.getJSONArray("topups"), lang, p.getString("product_image"),
					"topup_id", "topup_name", "usd_price", "local_price", "local_currency", "rmb_price", "discount_message"));
			else json(ex, 200, objects(p.getJSONArray("packages"), lang, null,
					"package_name", "package_description", "mno_product_url"));
		} else if (at(path, "/api/queryCustomerInfo/ssd/product/([^/]+)/msisdn/inventory")) {
			JSONObject p = product(g[1]);
			if (p == null) json(ex, 404, new JSONObject().put("error", "no such product"));
			else json(ex, 200, new JSONObject().put("amount", String.valueOf(p.getJSONArray("inventory").length())));
		} else if (at(path, "/api/lanbemex/queryCustomerInfo/ssd/MNO/([^/]+)")) {
			JSONObject o = find(data.getJSONArray("operators"), "mno_id", g[1]);
			if (o == null) json(ex, 404, new JSONObject().put("error", "no such operator"));
			else json(ex, 200, new JSONObject().put("objects", new JSONObject()
					.put("short_codes", o.getJSONArray("short_codes")).put("apn", o.getJSONArray("apn"))));
		} else if (at(path, "/api/ssd/faq")) {
			JSONObject faq = data.getJSONObject("faq");
			send(ex, 200, "application/json", faq.has(lang) ? faq.getJSONArray(lang) : faq.getJSONArray("en_US"));
		} else if (at(path, "/webService/lanbemex/ssd/([^/]+)/payment/([^/]+)/([^/]+)/result/([^/]+)")) {
			result(ex, user, g[1], g[2], g[3], g[4]);
		} else {
			json(ex, 404, new JSONObject().put("error", "no such request"));
		}
	}

	// ---- login and account ----

	private void login(HttpExchange ex, Map<String, String> f) throws IOException, JSONException {
		JSONObject u = find(data.getJSONArray("users"), "username", f.get("username"));
		if (u == null) {
			text(ex, 404, NOT_FOUND);
		} else if (!u.getString("status").equals("active")) {
			text(ex, 403, SUSPENDED);
		} else if (u.optInt("fails") >= LOGIN_LIMIT) {
			text(ex, 423, LOCKED);
		} else if (!u.getString("password").equals(f.get("password"))) {
			u.put("fails", u.optInt("fails") + 1);
			text(ex, 401, WRONG);
		} else {
			u.put("fails", 0);
			String token = Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong());
			sessions.put(token, u);
			ex.getResponseHeaders().add("Set-Cookie", COOKIE + "=" + token + "; Path=/; HttpOnly");
			text(ex, 200, "user_id=" + u.getString("user_id") + "&subscriber_id=" + u.getString("subscriber_id"));
		}
	}

	private void resetPassword(HttpExchange ex, String username) throws IOException, JSONException {
		JSONObject u = find(data.getJSONArray("users"), "username", username);
		int code = u == null ? 404 : !u.getString("status").equals("active") ? 403 : u.optInt("resets") >= RESET_LIMIT ? 401 : 200;
		if (code == 200) {
			String pw = String.valueOf(10000000 + random.nextInt(90000000));
			u.put("password", pw).put("fails", 0).put("resets", u.optInt("resets") + 1);
			System.out.println("backend: new password for " + username + " mailed to " + u.optString("email") + ": " + pw);
		}
		json(ex, code, new JSONObject().put("status", String.valueOf(code)));
	}

	private void maqQuery(HttpExchange ex, JSONObject p) throws IOException, JSONException {
		if (p == null) {
			json(ex, 200, new JSONObject().put("status", "400"));
			return;
		}
		JSONObject r = new JSONObject().put("status", "200");
		for (String k : new String[] { "first_name", "last_name", "email", "birthday", "gender", "nationality" }) r.put(k, p.optString(k));
		r.put("primary_id", p.has("primary_id_serial_number") ? p.get("primary_id_serial_number") : JSONObject.NULL);
		r.put("primary_eff_date", p.has("primary_serial_number_eff_date") ? p.get("primary_serial_number_eff_date") : JSONObject.NULL);
		json(ex, 200, r);
	}

	private void maqSave(HttpExchange ex, JSONObject user, boolean create, String userData) throws IOException, JSONException {
		JSONObject d = new JSONObject(userData == null ? "" : userData);
		int code = create == user.has("profile") ? (create ? 409 : 404)
				: d.optString("first_name").isEmpty() || d.optString("last_name").isEmpty() || d.optString("email").isEmpty() ? 400 : 200;
		if (code == 200) user.put("profile", d);
		json(ex, code, new JSONObject().put("status", String.valueOf(code)));
	}

	// ---- lists ----

	private void subscriberList(HttpExchange ex, JSONObject user, String what, String mcc, String lang) throws IOException, JSONException {
		JSONArray numbers = user.getJSONArray("numbers"), out = new JSONArray();
		if (what.equals("check_slot")) {
			// SlotDetector reads "full" "true" as leave to buy: it is "true" while a slot is free
			json(ex, 200, new JSONObject().put("full", String.valueOf(numbers.length() < user.getInt("slots"))));
		} else if (what.equals("previous_download_status")) {
			json(ex, 200, new JSONObject().put("status", user.optString("last_download", "Complete")));
		} else if (what.equals("IMSI")) {
			for (int i = 0; i < numbers.length(); i++) {
				JSONObject n = numbers.getJSONObject(i), p = product(n.getString("product_id"));
				JSONObject o = find(data.getJSONArray("operators"), "mno_id", p.getString("mno_id"));
				out.put(new JSONObject().put("msisdn", n.getString("msisdn")).put("mno_id", o.getString("mno_id"))
						.put("mcc", p.getString("mcc")).put("country_name", tr(country(p.getString("mcc")).get("country_name"), lang))
						.put("product_name", tr(p.get("product_name"), lang)).put("msisdn_expire_date", n.getString("msisdn_expire_date"))
						.put("mno_name", o.getString("mno_name")).put("product_id", p.getString("product_id")));
			}
			json(ex, 200, new JSONObject().put("objects", out));
		} else if (what.equals("CCA")) {
			// The service numbers of the operators of the subscriber's numbers
			JSONArray ops = data.getJSONArray("operators");
			for (int i = 0; i < ops.length(); i++) {
				JSONObject o = ops.getJSONObject(i);
				if (hasNumber(user, "mno_id", o.getString("mno_id")))
					out.put(new JSONObject().put("cca_code", o.getString("cca_code")).put("mno_name", o.getString("mno_name")));
			}
			json(ex, 200, new JSONObject().put("cca_codes", out));
		} else if (what.equals("nation")) {
			JSONArray cs = data.getJSONArray("countries");
			for (int i = 0; i < cs.length(); i++) {
				JSONObject c = cs.getJSONObject(i);
				out.put(new JSONObject().put("country_name", tr(c.get("country_name"), lang)).put("mcc", c.getString("mcc"))
						.put("downloaded", String.valueOf(hasNumber(user, "mcc", c.getString("mcc")))));
			}
			json(ex, 200, new JSONObject().put("objects", out));
		} else if (country(mcc) == null) {
			json(ex, 404, new JSONObject().put("error", "no such country"));
		} else {
			// buyable for a product that needs an id: "1" without a member profile, "2" when the profile has no id
			JSONObject profile = user.optJSONObject("profile");
			String buyable = profile == null ? "1" : profile.optString("primary_id_serial_number").isEmpty() ? "2" : "0";
			JSONArray ps = data.getJSONArray("products");
			for (int i = 0; i < ps.length(); i++) {
				JSONObject p = ps.getJSONObject(i);
				if (p.getString("mcc").equals(mcc))
					out.put(copy(p, lang, "product_name", "product_id", "usd_price", "local_price", "mno_id", "rmb_price", "local_currency",
							"promotion_message", "product_url", "product_image").put("buyable", p.getBoolean("needs_id") ? buyable : "0"));
			}
			json(ex, 200, new JSONObject().put("objects", out));
		}
	}

	private JSONObject objects(JSONArray items, String lang, String image, String... keys) throws JSONException {
		JSONArray out = new JSONArray();
		for (int i = 0; i < items.length(); i++) {
			JSONObject o = copy(items.getJSONObject(i), lang, keys);
			if (image != null) o.put("product_image", image);
			out.put(o);
		}
		return new JSONObject().put("objects", out);
	}

	// ---- payments ----

	private void pay(HttpExchange ex, JSONObject user, JSONObject r) throws IOException, JSONException {
		String sid = user.getString("subscriber_id"), type = r.getString("transactionType"), pid = r.getString("productId");
		String msisdn = r.optString("msisdn", "null"), card = r.getString("card");
		boolean download = type.equals("Download");
		JSONObject item = download ? product(pid) : topup(pid);
		JSONObject number = download ? null : find(user.getJSONArray("numbers"), "msisdn", msisdn);
		if (!r.getString("subscriberId").equals(sid) || item == null || (!download && !type.equals("Topup"))
				|| (!download && (number == null || !number.getString("product_id").equals(item.getString("product_id"))))) {
			json(ex, 404, new JSONObject().put("status", "Fail").put("error", "no such subscriber, product or number"));
			return;
		}
		boolean upmp = card.equals("UPMP"), paid = !upmp && cardPaymentsPaid;
		String id = (upmp ? "UP" : "TX") + (++serial);
		orders.put(id, new JSONObject().put("id", id).put("type", type).put("card", card).put("productId", pid).put("msisdn", msisdn)
				.put("subscriberId", sid).put("amount", r.optString("transactionAmount")).put("paid", paid));
		if (upmp) json(ex, 200, new JSONObject().put("status", "Success").put("tn", id));
		else json(ex, 200, new JSONObject().put("status", paid ? "Success" : "Fail").put("txId", id)
				.put("message", paid ? "paid" : "card payment declined"));
	}

	private void result(HttpExchange ex, JSONObject user, String msisdn, String pid, String id, String status) throws IOException, JSONException {
		JSONObject o = orders.get(id);
		if (o == null || !o.getString("productId").equals(pid) || !o.getString("msisdn").equals(msisdn)
				|| !o.getString("subscriberId").equals(user.getString("subscriber_id"))) {
			json(ex, 404, new JSONObject().put("status", "Fail").put("error", "no such order"));
			return;
		}
		if (!o.has("outcome")) {
			// UnionPay's plugin reports its own result; a card order is paid only if billing said so
			boolean ok = status.equals("Success") && (o.getString("card").equals("UPMP") || o.getBoolean("paid")) && grant(user, o);
			o.put("outcome", ok ? "Success" : "Fail");
			if (o.getString("type").equals("Download")) user.put("last_download", ok ? "Complete" : "Payment Fail");
		}
		json(ex, 200, new JSONObject().put("status", o.getString("outcome")).put("txId", id));
	}

	private boolean grant(JSONObject user, JSONObject o) throws JSONException {
		LocalDate today = LocalDate.now();
		if (o.getString("type").equals("Download")) {
			JSONObject p = product(o.getString("productId"));
			JSONArray inv = p.getJSONArray("inventory");
			if (inv.length() == 0) return false;
			String msisdn = (String) inv.remove(0);
			user.getJSONArray("numbers").put(new JSONObject().put("msisdn", msisdn).put("product_id", p.getString("product_id"))
					.put("msisdn_expire_date", today.plusDays(p.getInt("days")).toString()));
			System.out.println("backend: subscriber " + user.getString("subscriber_id") + " got number " + msisdn);
		} else {
			JSONObject n = find(user.getJSONArray("numbers"), "msisdn", o.getString("msisdn"));
			LocalDate exp = LocalDate.parse(n.getString("msisdn_expire_date"));
			n.put("msisdn_expire_date", (exp.isBefore(today) ? today : exp).plusDays(topup(o.getString("productId")).getInt("days")).toString());
		}
		return true;
	}

	// ---- data ----

	private JSONObject product(String id) throws JSONException {
		return find(data.getJSONArray("products"), "product_id", id);
	}

	private JSONObject topup(String id) throws JSONException {
		JSONArray ps = data.getJSONArray("products");
		for (int i = 0; i < ps.length(); i++) {
			JSONObject t = find(ps.getJSONObject(i).getJSONArray("topups"), "topup_id", id);
			if (t != null) return new JSONObject(t.toString()).put("product_id", ps.getJSONObject(i).getString("product_id"));
		}
		return null;
	}

	private JSONObject country(String mcc) throws JSONException {
		return find(data.getJSONArray("countries"), "mcc", mcc);
	}

	/** Whether one of the user's numbers belongs to a product with the given mcc or mno_id. */
	private boolean hasNumber(JSONObject user, String key, String value) throws JSONException {
		JSONArray ns = user.getJSONArray("numbers");
		for (int i = 0; i < ns.length(); i++)
			if (product(ns.getJSONObject(i).getString("product_id")).getString(key).equals(value)) return true;
		return false;
	}

	private static JSONObject find(JSONArray a, String key, String value) throws JSONException {
		for (int i = 0; i < a.length(); i++)
			if (a.getJSONObject(i).optString(key).equals(value)) return a.getJSONObject(i);
		return null;
	}

	private static JSONObject copy(JSONObject src, String lang, String... keys) throws JSONException {
		JSONObject o = new JSONObject();
		for (String k : keys) o.put(k, tr(src.opt(k), lang));
		return o;
	}

	/** A text of the data, which is either plain or an object by language (en_US when the language is missing). */
	private static String tr(Object v, String lang) throws JSONException {
		if (v instanceof JSONObject) return ((JSONObject) v).has(lang) ? ((JSONObject) v).getString(lang) : ((JSONObject) v).getString("en_US");
		return v == null ? "" : String.valueOf(v);
	}

	// ---- HTTP ----

	private boolean at(String path, String regex) {
		Matcher m = Pattern.compile(regex).matcher(path);
		if (!m.matches()) return false;
		g = new String[m.groupCount() + 1];
		for (int i = 0; i < g.length; i++) g[i] = m.group(i);
		return true;
	}

	private static String param(String query, String name) {
		if (query != null)
			for (String kv : query.split("&"))
				if (kv.startsWith(name + "=")) return kv.substring(name.length() + 1);
		return "en_US";
	}

	private static String cookie(HttpExchange ex) {
		for (String h : ex.getRequestHeaders().getOrDefault("Cookie", java.util.Collections.<String>emptyList()))
			for (String c : h.split(";"))
				if (c.trim().startsWith(COOKIE + "=")) return c.trim().substring(COOKIE.length() + 1);
		return "";
	}

	private static String body(HttpExchange ex, Charset cs) throws IOException {
		InputStream in = ex.getRequestBody();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for (int n; (n = in.read(buf)) > 0;) out.write(buf, 0, n);
		return new String(out.toByteArray(), cs);
	}

	/** A form body, its escapes read as UTF-8. */
	private static Map<String, String> form(HttpExchange ex) throws IOException {
		Map<String, String> f = new HashMap<String, String>();
		for (String kv : body(ex, StandardCharsets.ISO_8859_1).split("&")) {
			int i = kv.indexOf('=');
			if (i > 0) f.put(URLDecoder.decode(kv.substring(0, i), "UTF-8"), URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
		}
		return f;
	}

	private void file(HttpExchange ex, String path) throws IOException, JSONException {
		// Only the files the data names: the product images and the APK
		boolean named = path.equals(data.getString("apk_url"));
		JSONArray ps = data.getJSONArray("products");
		for (int i = 0; i < ps.length(); i++) named |= path.equals(ps.getJSONObject(i).getString("product_image"));
		Path f = dir.resolve(path.substring(1)).normalize();
		if (!named || !Files.isRegularFile(f)) {
			send(ex, 404, "text/plain", "not found");
			return;
		}
		String type = path.endsWith(".apk") ? "application/vnd.android.package-archive" : path.endsWith(".png") ? "image/png" : "image/jpeg";
		send(ex, 200, type, Files.readAllBytes(f));
	}

	private static void text(HttpExchange ex, int code, String s) throws IOException {
		send(ex, code, "text/plain", s);
	}

	private static void json(HttpExchange ex, int code, JSONObject o) throws IOException {
		send(ex, code, "application/json", o);
	}

	private static void send(HttpExchange ex, int code, String type, Object body) throws IOException {
		byte[] b = body instanceof byte[] ? (byte[]) body : body.toString().getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", body instanceof byte[] ? type : type + "; charset=utf-8");
		ex.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(b);
		}
	}
}
